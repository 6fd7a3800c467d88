/*
 * Shows a form that creates a product for a store, or edits an existing one when the intent
 * carries a my_products_item JSON string, and sends it through EarnpenseApi.createProduct or
 * updateProduct. onCreate reads the ids from the intent, fills the form from the stored JSON,
 * loads the categories and wires the listeners. Selecting a category rebuilds the subcategory
 * list, and the updatingFromProductData flag carries the stored category and subcategory through
 * that chain once. Up to three image slots each hold a local compressed file path, which is set
 * from the ImagePicker result and deleted after a successful save. Clearing a slot that shows a
 * server image asks the server to delete that image by its index, and in edit mode the status
 * spinner sends its own status update, apart from the form submission.
 */
package com.obtavan.earnpense;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.api.EarnpenseVendorListener;
import com.obtavan.earnpense.utils.ScalingUtilities;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewProductSubmissionActivity extends AppCompatActivity {

	/**
	 * False until the status spinner's first selection callback, which comes from the initial
	 * selection rather than from the user; after that, every selection sends a status update.
	 */
	private boolean updatedVisibilityStatus;
	private String userId;
	private String vendorId;
	private String storeId;
	private String productId;
	/**
	 * Parsed product being edited; null means create mode, which makes images required and sends
	 * the form through createProduct.
	 */
	private JSONObject productData;
	/**
	 * Set by fillData so that initCategoryList and then onCategorySelected select the stored
	 * category and subcategory; cleared once a stored subcategory has been applied.
	 */
	private boolean updatingFromProductData = false;
	private Button submit;
	private EditText productTitleView;
	private EditText durabilityView;
	private EditText priceView;
	private EditText quantityView;
	private EditText despView;
	private EditText weightView;
	private EditText fssaiView;
	private TextView storeNameView;
	private Spinner categoryView, subCategoryView;
	private Spinner weightUnitView;
	private CheckBox vegView, nonVegView, otherView;
	private CheckBox exchangeableView, refundableView;
	private ImageView imageView1, imageView2, imageView3;
	private ImageView minus1, minus2, minus3;
	/**
	 * Local paths of newly picked, compressed images for slots one to three; null means the slot
	 * is empty or shows an image already on the server.
	 */
	private String path1, path2, path3;
	/**
	 * Image slot that the next picker result is written into.
	 */
	private ImageView current;
	private RelativeLayout productStatusView;
	private Spinner productStatusSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_product_submission);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		updatedVisibilityStatus = false;
		userId = EarnpenseApi.userData.optString("id");
		vendorId = getIntent().getStringExtra("vendorId");
		storeId = getIntent().getStringExtra("storeId");
		String storeName = getIntent().getStringExtra("storeName");
		productId = getIntent().getStringExtra("productId");

		// Views must be bound before the saved slot id is looked up and before fillData writes
		// into them.
		findAllViewsById();
		if (savedInstanceState != null) {
			// Restores the target slot after recreation; a missing key gives View.NO_ID, for which
			// findViewById returns null.
			current = findViewById(savedInstanceState.getInt("current", View.NO_ID));
		}
		storeNameView.setText(storeName);

		// Edit mode. If parsing fails, productData stays null, so validation and submit behave as
		// in create mode while the update title remains.
		String productDataString = getIntent().getStringExtra("my_products_item");
		if (productDataString != null) {
            setTitle(getString(R.string.update_product));
            submit.setText(getString(R.string.update));
            try {
                productData = new JSONObject(productDataString);
                fillData(productData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setTitle(getString(R.string.new_product_submission));
            submit.setText(getString(R.string.submit));
        }

		// Categories are cached in EarnpenseApi.catList; when the cache is empty they are fetched
		// first and the spinner is filled in the callback. fillData has already run by this point,
		// so the edit flag is set in both paths.
		if (EarnpenseApi.catList != null) {
			initCategoryList();
		} else {
			EarnpenseApi.getAllCategories(this, new EarnpenseListener() {
				@Override
				public void onSuccess() {
					initCategoryList();
				}
			});
		}

		categoryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes catList directly because the adapter is built from that same
				// list.
				onCategorySelected(EarnpenseApi.catList.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		handleCheckBoxes();

		minus1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no local path, the shown image is on the server, so it is deleted there by
				// index 0 and the slot is reset only on success; RESULT_OK tells the caller that
				// its data changed. With a local path, only the pending pick is dropped.
				if (path1 == null) {
					EarnpenseApi.deleteProductImage(NewProductSubmissionActivity.this, vendorId, storeId, productId, "0",
							new EarnpenseVendorListener() {
								@Override
								public void onSuccess(JSONObject vendorResponse) {
									imageView1.setImageResource(R.drawable.add_image);
									path1 = null;
									minus1.setVisibility(View.GONE);
									setResult(Activity.RESULT_OK);
								}
							});
				} else {
					imageView1.setImageResource(R.drawable.add_image);
					path1 = null;
					minus1.setVisibility(View.GONE);
				}
			}
		});

		minus2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as slot one, with server index 1.
				if (path2 == null) {
					EarnpenseApi.deleteProductImage(NewProductSubmissionActivity.this, vendorId, storeId, productId, "1",
							new EarnpenseVendorListener() {
								@Override
								public void onSuccess(JSONObject vendorResponse) {
									imageView2.setImageResource(R.drawable.add_image);
									path2 = null;
									minus2.setVisibility(View.GONE);
									setResult(Activity.RESULT_OK);
								}
							});
				} else {
					imageView2.setImageResource(R.drawable.add_image);
					path2 = null;
					minus2.setVisibility(View.GONE);
				}
			}
		});

		minus3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as slot one, with server index 2.
				if (path3 == null) {
					EarnpenseApi.deleteProductImage(NewProductSubmissionActivity.this, vendorId, storeId, productId, "2",
							new EarnpenseVendorListener() {
								@Override
								public void onSuccess(JSONObject vendorResponse) {
									imageView3.setImageResource(R.drawable.add_image);
									path3 = null;
									minus3.setVisibility(View.GONE);
									setResult(Activity.RESULT_OK);
								}
							});
				} else {
					imageView3.setImageResource(R.drawable.add_image);
					path3 = null;
					minus3.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Binds every form view and attaches the status spinner listener.
	 */
	private void findAllViewsById() {
		storeNameView = findViewById(R.id.ps_store_name);
		productTitleView = findViewById(R.id.ps_title_et);
		durabilityView = findViewById(R.id.ps_durability_et);
		priceView = findViewById(R.id.ps_price_et);
		weightView = findViewById(R.id.ps_weight_et);
		weightUnitView = findViewById(R.id.ps_unit);
		quantityView = findViewById(R.id.ps_quantity_et);
		despView = findViewById(R.id.ps_description);
		submit = findViewById(R.id.ps_submit);
		categoryView = findViewById(R.id.ps_product_category);
		subCategoryView = findViewById(R.id.ps_product_sub_category);
		vegView = findViewById(R.id.ps_veg_checkbox);
		nonVegView = findViewById(R.id.ps_nonveg_checkbox);
		otherView = findViewById(R.id.ps_other_checkbox);
		exchangeableView = findViewById(R.id.ps_exchange_checkbox);
		refundableView = findViewById(R.id.ps_refund_checkbox);
		imageView1 = findViewById(R.id.ps_product_picture1);
		imageView2 = findViewById(R.id.ps_product_picture2);
		imageView3 = findViewById(R.id.ps_product_picture3);
		minus1 = findViewById(R.id.ps_minus1);
		minus2 = findViewById(R.id.ps_minus2);
		minus3 = findViewById(R.id.ps_minus3);
		fssaiView = findViewById(R.id.fssai_view);
		productStatusView = findViewById(R.id.productStatusView);

		productStatusSpinner = findViewById(R.id.ps_product_status);
		productStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// The first callback, raised by the initial selection (for example fillData's
				// setSelection), only sets the flag, so it is never sent back to the server as a
				// change.
				if (updatedVisibilityStatus) {
					updateProductVisibilityStatus();
				} else {
					updatedVisibilityStatus = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	/**
	 * Makes the three type boxes act like radio buttons: a click always leaves the clicked box
	 * checked and unchecks whichever other box was checked, so a box cannot be cleared by clicking
	 * it again.
	 */
	private void handleCheckBoxes() {
		vegView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vegView.setChecked(true);
				if (nonVegView.isChecked()) {
					nonVegView.setChecked(false);
				} else if (otherView.isChecked()) {
					otherView.setChecked(false);
				}
			}
		});

		nonVegView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nonVegView.setChecked(true);
				if (vegView.isChecked()) {
					vegView.setChecked(false);
				} else if (otherView.isChecked()) {
					otherView.setChecked(false);
				}
			}
		});

		otherView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				otherView.setChecked(true);
				if (nonVegView.isChecked()) {
					nonVegView.setChecked(false);
				} else if (vegView.isChecked()) {
					vegView.setChecked(false);
				}
			}
		});
	}

	/**
	 * Copies the stored product into the form and shows the edit-only status row.
	 */
	private void fillData(JSONObject productData) {
		updatingFromProductData = true;
		otherView.setChecked(false);
		productStatusView.setVisibility(View.VISIBLE);
		String status = productData.optString("status");
		// Status "1" selects the first spinner entry; any other value, including a missing one,
		// selects the second.
		productStatusSpinner.setSelection(status.equals("1") ? 0 : 1);

		String productType = productData.optString("productType");
		// Any type other than Other or Veg, including an empty one, checks the non-veg box.
		if (productType.equals("Other")) {
			otherView.setChecked(true);
		} else if (productType.equals("Veg")) {
			vegView.setChecked(true);
		} else {
			nonVegView.setChecked(true);
		}

		productTitleView.setText(productData.optString("name"));

		String returnType = productData.optString("returnType");
		// Each return box is set when its word appears, so a product with both keeps both.
		if (returnType.contains("Exchangeable")) {
			exchangeableView.setChecked(true);
		}
		if (returnType.contains("Refundable")) {
			refundableView.setChecked(true);
		}

		fssaiView.setText(productData.optString("fssaiNo"));
		durabilityView.setText(productData.optString("durability"));
		priceView.setText(productData.optString("price"));
		weightView.setText(productData.optString("weight"));
		String weightUnit = productData.optString("weightUnit");
		// An unknown or missing unit selects the first entry, because getItemPos returns 0 when
		// nothing matches.
		int pos = getItemPos(getResources().getStringArray(R.array.units), weightUnit);
		weightUnitView.setSelection(pos);
		quantityView.setText(productData.optString("quantity"));
		despView.setText(productData.optString("description"));

		// Images fill the slots in order, and a later slot is tried only after the earlier one was
		// filled, so at most three are shown. Each shown server image makes its minus button
		// visible, which also stops uploadImage from re-picking that slot. thumbnail(0.2f) makes
		// Glide show a fifth-size preview first.
		JSONArray imagesArr = productData.optJSONArray("productImg");
		if (imagesArr != null && imagesArr.length() > 0) {
			String imagePath = imagesArr.optString(0);
			if (imagePath != null) {
				Glide.with(this).load("https://api.vendor-market.example/" + imagePath).thumbnail(0.2f).into(imageView1);
				minus1.setVisibility(View.VISIBLE);
				if (imagesArr.length() > 1) {
					imagePath = imagesArr.optString(1);
					if (imagePath != null) {
						Glide.with(this).load("https://api.vendor-market.example/" + imagePath).thumbnail(0.2f).into(imageView2);
						minus2.setVisibility(View.VISIBLE);
						if (imagesArr.length() > 2) {
							imagePath = imagesArr.optString(2);
							if (imagePath != null) {
								Glide.with(this).load("https://api.vendor-market.example/" + imagePath).thumbnail(0.2f).into(imageView3);
								minus3.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Linear search using equals; it returns 0, the first entry, when nothing matches, so a
	 * missing value quietly selects the first option.
	 */
	private int getItemPos(ArrayList<CharSequence> lst, String item) {
		for (int i = 0; i < lst.size(); i++) {
			if (lst.get(i).equals(item)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Same search over a plain array, used for the units resource.
	 */
	private int getItemPos(String[] lst, String item) {
		for (int i = 0; i < lst.length; i++) {
			if (lst[i].equals(item)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Same search over the category names.
	 */
	private int getItemPosition(ArrayList<String> lst, String str) {
		for (int i = 0; i < lst.size(); i++) {
			if (lst.get(i).equals(str)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Handles a picked image. The file path is passed to ScalingUtilities.decodeFile with 480, 800
	 * and PNG, and the returned path is shown in the current slot and stored as that slot's path.
	 * A null uri changes nothing.
	 */
	private void handleUCropResult(Uri uri) {
		if (uri != null) {
			File compressedImageFile = null;
			String compressedImagePath = ScalingUtilities.decodeFile(this, uri.getPath(), 480, 800, Bitmap.CompressFormat.PNG);
			compressedImageFile = new File(compressedImagePath);
			if (compressedImageFile.getPath() != null) {
				Glide.with(this).load(compressedImageFile.getPath()).into(current);
			}

			// current must be one of the three slots, set in uploadImage or restored in onCreate;
			// the matching slot's minus button is shown so that the slot counts as filled.
			if (current.getId() == imageView1.getId()) {
				path1 = compressedImageFile.getPath();
				minus1.setVisibility(View.VISIBLE);
			} else if (current.getId() == imageView2.getId()) {
				path2 = compressedImageFile.getPath();
				minus2.setVisibility(View.VISIBLE);
			} else if (current.getId() == imageView3.getId()) {
				path3 = compressedImageFile.getPath();
				minus3.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the category spinner from catList. In edit mode it selects the stored category, and
	 * the selection listener then rebuilds the subcategory list for it.
	 */
	private void initCategoryList() {
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(NewProductSubmissionActivity.this,
				R.layout.support_simple_spinner_dropdown_item, EarnpenseApi.catList);
		categoryView.setAdapter(categoryAdapter);

		if (updatingFromProductData) {
			int pos = getItemPosition(EarnpenseApi.catList, productData.optString("category"));
			categoryView.setSelection(pos);
		}
	}

	private void onCategorySelected(String category) {
		// Fills the subcategory spinner from categoryMap's array for this category. An empty array
		// gives a single grey Not available entry, which submit turns into a null subcategory.
		JSONArray subCat = EarnpenseApi.categoryMap.optJSONArray(category);
		ArrayList<CharSequence> lst = new ArrayList<>();
		for (int i = 0; i < subCat.length(); i++) {
			lst.add(subCat.optString(i));
		}
		if (lst.size() == 0) {
			lst.add(Html.fromHtml("<font size='1' color= '#858484'>Not available</font>"));
		}

		ArrayAdapter<CharSequence> subCategoryAdapter = new ArrayAdapter<>(this,
				R.layout.support_simple_spinner_dropdown_item, lst);
		subCategoryView.setAdapter(subCategoryAdapter);

		if (updatingFromProductData) {
			// The stored subcategory is applied only to a real list, and the flag is cleared only
			// then, so a placeholder list leaves the flag set for a later selection.
			if (!lst.get(0).toString().equals("Not available")) {
				int pos = getItemPos(lst, productData.optString("subCategory"));
				subCategoryView.setSelection(pos);
				updatingFromProductData = false;
			}
		}
	}

	/**
	 * Reads the display name column from the first row the resolver returns for the uri.
	 */
	private static String queryName(ContentResolver resolver, Uri uri) {
		Cursor returnCursor = resolver.query(uri, null, null, null, null);
		int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		returnCursor.moveToFirst();
		String name = returnCursor.getString(nameIndex);
		returnCursor.close();
		return name;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only ImagePicker results are handled; any result that is not OK, including a cancel,
		// shows a toast.
		if (ImagePicker.REQUEST_CODE == requestCode) {
			if (resultCode == RESULT_OK) {
				handleUCropResult(data.getData());
			} else {
				Toast.makeText(this, "Unable to read image file", Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Keeps the slot that the picker fills, as the screen may be recreated while it is open. */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (current != null) {
			outState.putInt("current", current.getId());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar up arrow behaves like the back button.
		if (id == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Click handler for the submit button. After validation, it reads the form into strings, maps
	 * the check boxes to codes, collects the newly picked image files and calls updateProduct or
	 * createProduct. On success, it deletes the local compressed files, sets RESULT_OK and closes.
	 */
	public void submitNewProduct(View view) {
		if (checkValidityOfData()) {
			String title = productTitleView.getText().toString();
			String category = categoryView.getSelectedItem().toString();
			String subCategory = subCategoryView.getSelectedItem().toString();
			if (subCategory.equals("Not available")) {
				subCategory = null;
			}

			// Type codes: veg is 1, non-veg is 2, and anything else is 0.
			String productType;
			if (vegView.isChecked()) {
				productType = "1";
			} else if (nonVegView.isChecked()) {
				productType = "2";
			} else {
				productType = "0";
			}

			// Return codes: both boxes give 2, exchange only gives 0, refund only gives 1, and
			// neither gives null.
			String returnType;
			if (exchangeableView.isChecked() && refundableView.isChecked()) {
				returnType = "2";
			} else if (exchangeableView.isChecked()) {
				returnType = "0";
			} else if (refundableView.isChecked()) {
				returnType = "1";
			} else {
				returnType = null;
			}

			String fssai = fssaiView.getText().toString();
			// Optional fields are sent as null when left empty.
			if (fssai.length() == 0) {
				fssai = null;
			}
			String durability = durabilityView.getText().toString();
			if (durability.length() == 0) {
				durability = null;
			}
			String price = priceView.getText().toString();
			String weight = weightView.getText().toString();
			String weightUnit = weightUnitView.getSelectedItem().toString();
			String qty = quantityView.getText().toString();
			String desc = despView.getText().toString();

			ArrayList<File> images = new ArrayList<>();

			if (path1 != null) {
				images.add(new File(path1));
			}

			if (path2 != null) {
				images.add(new File(path2));
			}

			if (path3 != null) {
				images.add(new File(path3));
			}

			// In edit mode, each text field equal to its stored value is sent as null, and images
			// are sent as null when none were picked; category, subcategory, type and return codes
			// are always sent. For example, changing only the price sends a non-null price and
			// null for the title, weight and the other unchanged fields.
			if (productData != null) {
				if (images.size() == 0) {
					images = null;
				}
				if (productData.optString("name").equals(title)) {
					title = null;
				}
				if (productData.optString("fssaiNo").equals(fssai)) {
					fssai = null;
				}
				if (productData.optString("durability").equals(durability)) {
					durability = null;
				}
				if (productData.optString("price").equals(price)) {
					price = null;
				}
				if (productData.optString("weight").equals(weight)) {
					weight = null;
				}
				if (productData.optString("weightUnit").equals(weightUnit)) {
					weightUnit = null;
				}
				if (productData.optString("quantity").equals(qty)) {
					qty = null;
				}
				if (productData.optString("description").equals(desc)) {
					desc = null;
				}
				EarnpenseApi.updateProduct(this, vendorId, storeId, productId, title, category, subCategory, productType,
						images, returnType, fssai, durability, price, weight, weightUnit, qty, desc, new EarnpenseListener() {
							@Override
							public void onSuccess() {
								// Local compressed copies are removed only after the server has
								// accepted the request.
								if (path1 != null) {
									File delImg1 = new File(path1);
									if (delImg1.exists()) {
										delImg1.delete();
									}
								}

								if (path2 != null) {
									File delImg2 = new File(path2);
									if (delImg2.exists()) {
										delImg2.delete();
									}
								}

								if (path3 != null) {
									File delImg3 = new File(path3);
									if (delImg3.exists()) {
										delImg3.delete();
									}
								}

								setResult(Activity.RESULT_OK);
								Toast.makeText(NewProductSubmissionActivity.this, getString(R.string.product_updated_success), Toast.LENGTH_SHORT).show();
								finish();
							}
						});
			} else {
				// createProduct takes no product id; images is never null here, and validation has
				// already required at least one.
				EarnpenseApi.createProduct(this, vendorId, storeId, title, category, subCategory, productType,
						images, returnType, fssai, durability, price, weight, weightUnit, qty, desc, new EarnpenseListener() {
							@Override
							public void onSuccess() {
								if (path1 != null) {
									File delImg1 = new File(path1);
									if (delImg1.exists()) {
										delImg1.delete();
									}
								}

								if (path2 != null) {
									File delImg2 = new File(path2);
									if (delImg2.exists()) {
										delImg2.delete();
									}
								}

								if (path3 != null) {
									File delImg3 = new File(path3);
									if (delImg3.exists()) {
										delImg3.delete();
									}
								}

								setResult(Activity.RESULT_OK);
								Toast.makeText(NewProductSubmissionActivity.this, getString(R.string.product_submitted_successfully), Toast.LENGTH_SHORT).show();
								finish();
							}
						});
			}
		}
	}

	/**
	 * Click handler for the three slots. A slot whose minus button is visible already holds an
	 * image and must be cleared first, so the tap is ignored.
	 */
	public void uploadImage(View view) {
		if (view.getId() == imageView1.getId() && minus1.getVisibility() == View.VISIBLE) {
			return;
		}

		if (view.getId() == imageView2.getId() && minus2.getVisibility() == View.VISIBLE) {
			return;
		}

		if (view.getId() == imageView3.getId() && minus3.getVisibility() == View.VISIBLE) {
			return;
		}

		// Stored before the picker starts so the result in onActivityResult knows its slot;
		// onSaveInstanceState keeps it across recreation.
		current = (ImageView) view;
		// The picker crops, compresses with a limit of 1024 and caps the result at 480 by 800; the
		// result arrives in onActivityResult.
		ImagePicker.with(this)
				.crop()
				.compress(1024)
				.maxResultSize(480, 800)
				.start();
	}

	/**
	 * Checks the fields in screen order. Every failing field gets an error, but focus goes only to
	 * the first one. Returns true only when no check failed.
	 */
	private boolean checkValidityOfData() {
		View focusView = null;
		boolean cancel = false;
		// Reset errors.
		productTitleView.setError(null);
		priceView.setError(null);
		weightView.setError(null);
		quantityView.setError(null);
		despView.setError(null);
		fssaiView.setError(null);

		if (productTitleView.getText().toString().length() == 0) {
			productTitleView.setError(getString(R.string.product_title_req));
			focusView = productTitleView;
			cancel = true;
		}

		// The number is optional, but when it is given it must be exactly 14 characters; for
		// example, 13 characters fails.
		if (fssaiView.getText().toString().length() > 0 && fssaiView.getText().toString().length() != 14) {
			fssaiView.setError(getString(R.string.invalid_fssai_license_no));
			if (focusView == null) {
				focusView = fssaiView;
			}
			cancel = true;
		}

		if (priceView.getText().toString().length() == 0) {
			priceView.setError(getString(R.string.product_price_req));
			if (focusView == null) {
				focusView = priceView;
			}
			cancel = true;
		}

		if (weightView.getText().toString().length() == 0) {
			weightView.setError(getString(R.string.product_weight_req));
			if (focusView == null) {
				focusView = weightView;
			}
			cancel = true;
		}

		if (quantityView.getText().toString().length() == 0) {
			quantityView.setError(getString(R.string.product_quantity_req));
			if (focusView == null) {
				focusView = quantityView;
			}
			cancel = true;
		}

		if (despView.getText().toString().length() == 0) {
			despView.setError(getString(R.string.product_desc_req));
			if (focusView == null) {
				focusView = despView;
			}
			cancel = true;
		}

		// Images are required only in create mode. The toast appears only when no field error took
		// focus, but the submit is blocked in both cases.
		if (path1 == null && path2 == null && path3 == null && productData == null) {
			if (focusView == null) {
				Toast.makeText(this, getString(R.string.product_images_req), Toast.LENGTH_SHORT).show();
			}
			cancel = true;
		}

		if (focusView != null) {
			// Focus on the first form field with an error.
			focusView.requestFocus();
		}

		return !cancel;
	}

	/**
	 * Sends the selected status label, lowercased, for this product; on success it sets
	 * MyProductsActivity.haveToFetchProducts.
	 */
	private void updateProductVisibilityStatus() {
		EarnpenseApi.updateProductStatus(this, vendorId, storeId, productId,
				productStatusSpinner.getSelectedItem().toString().toLowerCase(), new EarnpenseListener() {
			@Override
			public void onSuccess() {
				MyProductsActivity.haveToFetchProducts = true;
			}
		});
	}

}
