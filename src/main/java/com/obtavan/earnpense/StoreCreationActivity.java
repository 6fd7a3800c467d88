/*
 * Drives a screen that either creates a new vendor store or edits one passed in as JSON text in
 * the "my_stores_item" extra; whether storeData is null decides which mode applies throughout.
 * onCreate binds the views and wires the listeners, then fillData copies a stored record into
 * them. Picking a country refills the state spinner from a string-array resource named after it,
 * which fires the state listener and refills the cities the same way. Each picture slot starts
 * ImagePicker and remembers itself in current, so the result can be stored as a local path.
 * Submitting validates the form, then calls createStore or updateStore; an update sends only the
 * fields that changed, while picture deletes and visibility changes go to the server at once.
 */
package com.obtavan.earnpense;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.api.EarnpenseVendorListener;
import com.obtavan.earnpense.utils.ScalingUtilities;
import com.obtavan.earnpense.utils.Util;
import com.obtavan.earnpense.view.CustomInputView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreCreationActivity extends AppCompatActivity {

    /**
     * Local file paths of pictures picked during this visit for slots 0 to 2. Null means the slot
     * has nothing new: it is empty or shows a stored server picture. On submit each non-null path
     * becomes an upload.
     */
    private String path1;
    private String path2;
    private String path3;
    /**
     * The picture slot the next picker result is written to; each slot's click listener sets it
     * before the picker opens.
     */
    private ImageView current;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView minus1;
    private ImageView minus2;
    private ImageView minus3;
    private EditText descriptionView;
    /**
     * The store being edited, or null when creating; after a server-side picture delete it is
     * replaced by the store the server returns.
     */
    private JSONObject storeData;
    /**
     * True from fillData until onStateSelected has restored the saved district, so the cascading
     * spinner listeners pick the saved state and city once instead of keeping their first entries.
     */
    private boolean updatingFromStoreData;
    /**
     * Taken once at creation, so both time pickers open at that hour and minute, not the time of
     * the click.
     */
    private Calendar calendar;
    private TextView openTimeView;
    private TextView closeTimeView;
    /**
     * Set only after a stored picture is deleted on the server; back navigation then reports
     * RESULT_OK.
     */
    private boolean haveChanges = false;
    private Button submit;
    private CustomInputView storeNameView;
    private CustomInputView storeAddView;
    private CustomInputView storeContactView;
    private CustomInputView storeVisibilityView;
    private CustomInputView countryView;
    private CustomInputView stateView;
    private CustomInputView cityView;
    private CustomInputView storeCategoryView;
    private CustomInputView weeklyOffView;
    /**
     * Stays false until the visibility spinner's first selection callback has been ignored.
     */
    private boolean updatedVisibilityStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_creation);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        updatedVisibilityStatus = false;
        calendar = Calendar.getInstance();

        // findAllViewsById sets current to null, so the restore just below must run after it.
        findAllViewsById();
        if (savedInstanceState != null) {
            current = findViewById(savedInstanceState.getInt("current", View.NO_ID));
        }

        Intent intent = getIntent();

        // The presence of this extra alone selects edit mode.
        String data = intent.getStringExtra("my_stores_item");
        if (data != null) {
            setTitle(getString(R.string.update_store));
            submit.setText(getString(R.string.update));
            try {
                storeData = new JSONObject(data);
                // fillData's setSelection calls run before the spinner listeners fire, so the flag
                // it sets is still true when the cascade restores the saved state and district.
                fillData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setTitle(getString(R.string.new_store_creation));
            submit.setText(getString(R.string.submit));
        }
    }

    /**
     * Binds every view, clears the slot state and registers all listeners; it also loads
     * categories from the shared cache or fetches them.
     */
    private void findAllViewsById() {
        storeNameView = findViewById(R.id.nsc_store_name_et);
        storeAddView = findViewById(R.id.nsc_store_address_et);
        storeContactView = findViewById(R.id.nsc_store_contact_et);
        storeVisibilityView = findViewById(R.id.nsc_activation_status);
        countryView = findViewById(R.id.nsc_country);
        stateView = findViewById(R.id.nsc_state);
        cityView = findViewById(R.id.nsc_city);
        storeCategoryView = findViewById(R.id.nsc_store_category);
        descriptionView = findViewById(R.id.nsc_description);
        imageView1 = findViewById(R.id.nsc_picture1);
        imageView2 = findViewById(R.id.nsc_picture2);
        imageView3 = findViewById(R.id.nsc_picture3);
        minus1 = findViewById(R.id.nsc_minus1);
        minus2 = findViewById(R.id.nsc_minus2);
        minus3 = findViewById(R.id.nsc_minus3);
        openTimeView = findViewById(R.id.nsc_open_time);
        closeTimeView = findViewById(R.id.nsc_close_time);
        weeklyOffView = findViewById(R.id.nsc_weekly_off);
        submit = findViewById(R.id.nsc_submit);

        current = null;
        path1 = null;
        path2 = null;
        path3 = null;

        //===== To show country specific states =====
        countryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Util.getSelectedCountry turns the position into a country name;
                // onCountrySelected then swaps the state list, which in turn fires the state
                // listener below.
                onCountrySelected(Util.getSelectedCountry(StoreCreationActivity.this, position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //===== To show state specific cities =====
        stateView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The country position is passed as well because the state list depends on the
                // chosen country.
                onStateSelected(Util.getSelectedState(StoreCreationActivity.this, position, countryView.getSelectedItemPosition()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // EarnpenseApi.catList is a shared static cache. When it is still null, the category
        // spinner gets no adapter until the fetch reports success and initCatList runs.
        if (EarnpenseApi.catList != null) {
            initCatList();
        } else {
            EarnpenseApi.getAllCategories(this, new EarnpenseListener() {
                @Override
                public void onSuccess() {
                    initCatList();
                }
            });
        }

        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // current must be set before the picker starts so onActivityResult knows which
                // slot to fill.
                current = imageView1;
                uploadImage(view);
            }
        });

        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                current = imageView2;
                uploadImage(view);
            }
        });

        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                current = imageView3;
                uploadImage(view);
            }
        });

        // In edit mode, slot 0's stored picture is deleted on the server and the returned store
        // replaces storeData. The slot is cleared only after that succeeds; a picture picked here
        // and not yet sent is just cleared. haveChanges makes back navigation report
        // RESULT_OK.
        minus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode a null path means the slot shows a stored picture, so the delete
                // goes to the server with the slot index; otherwise only the local pick is
                // dropped.
                if (storeData != null && path1 == null) {
                    String userId = EarnpenseApi.userData.optString("id");
                    String vendorId = getIntent().getStringExtra("vendorId");
                    String storeId = storeData.optString("id");
                    EarnpenseApi.deleteStoreImage(StoreCreationActivity.this, vendorId, storeId, "0", new EarnpenseVendorListener() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            storeData = data;
                            haveChanges = true;
                            imageView1.setImageResource(R.drawable.add_image);
                            path1 = null;
                            minus1.setVisibility(View.GONE);
                        }
                    });
                } else {
                    imageView1.setImageResource(R.drawable.add_image);
                    path1 = null;
                    minus1.setVisibility(View.GONE);
                }
            }
        });

        // Same flow as the first slot, using server index "1".
        minus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (storeData != null && path2 == null) {
                    String userId = EarnpenseApi.userData.optString("id");
                    String vendorId = getIntent().getStringExtra("vendorId");
                    String storeId = storeData.optString("id");
                    EarnpenseApi.deleteStoreImage(StoreCreationActivity.this, vendorId, storeId, "1", new EarnpenseVendorListener() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            storeData = data;
                            haveChanges = true;
                            imageView2.setImageResource(R.drawable.add_image);
                            path2 = null;
                            minus2.setVisibility(View.GONE);
                        }
                    });
                } else {
                    imageView2.setImageResource(R.drawable.add_image);
                    path2 = null;
                    minus2.setVisibility(View.GONE);
                }
            }
        });

        // Same flow as the first slot, using server index "2".
        minus3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (storeData != null && path3 == null) {
                    String userId = EarnpenseApi.userData.optString("id");
                    String vendorId = getIntent().getStringExtra("vendorId");
                    String storeId = storeData.optString("id");
                    EarnpenseApi.deleteStoreImage(StoreCreationActivity.this, vendorId, storeId, "2", new EarnpenseVendorListener() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            storeData = data;
                            haveChanges = true;
                            imageView3.setImageResource(R.drawable.add_image);
                            path3 = null;
                            minus3.setVisibility(View.GONE);
                        }
                    });
                } else {
                    imageView3.setImageResource(R.drawable.add_image);
                    path3 = null;
                    minus3.setVisibility(View.GONE);
                }
            }
        });

        openTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The final false asks for a 12-hour picker.
                TimePickerDialog tpd = new TimePickerDialog(StoreCreationActivity.this, android.R.style.Theme_Holo_Light_Dialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        // Each part is zero-padded to build "HH:mm:ss"; for example, 9 and 5 give
                        // "09:05:00", which Util.getTimeIn12HrFormat turns into display text.
                        // Submit converts that text back with getTimeIn24HrFormat.
                        String hour = "" + hourOfDay;
                        if (hour.length() == 1) {
                            hour = "0" + hour;
                        }
                        String min = "" + minute;
                        if (min.length() == 1) {
                            min = "0" + min;
                        }
                        String sec = "00";
                        String time = hour + ":" + min + ":" + sec;
                        String displayedTime = Util.getTimeIn12HrFormat(time);
                        openTimeView.setText(displayedTime);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                // A transparent window background lets only the Holo dialog's own content show.
                tpd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                tpd.show();
            }
        });

        // Same as the opening time, but writes to closeTimeView.
        closeTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog tpd = new TimePickerDialog(StoreCreationActivity.this, android.R.style.Theme_Holo_Light_Dialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        String hour = "" + hourOfDay;
                        if (hour.length() == 1) {
                            hour = "0" + hour;
                        }
                        String min = "" + minute;
                        if (min.length() == 1) {
                            min = "0" + min;
                        }
                        String sec = "00";
                        String time = hour + ":" + min + ":" + sec;
                        String displayedTime = Util.getTimeIn12HrFormat(time);
                        closeTimeView.setText(displayedTime);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                tpd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                tpd.show();
            }
        });

        storeVisibilityView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first selection comes from the initial setup, not from the user
                if (updatedVisibilityStatus) {
                    // The change is sent to the server right away and never waits for submit.
                    updateStoreVisibilityStatus();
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
     * Clears old errors, then checks each field in screen order, so every error is shown but focus
     * goes to the topmost one. The rules are: a name of at least 3 characters, an address of at
     * least 6, a contact of exactly 10 (so "98765" fails), and both times set. Description,
     * category and location are not checked.
     */
    private boolean checkDataValidity() {
        storeNameView.setError(null);
        storeAddView.setError(null);
        storeContactView.setError(null);
        descriptionView.setError(null);
        openTimeView.setError(null);
        closeTimeView.setError(null);

        View focusView = null;

        boolean valid = true;

        if (storeNameView.getText().length() == 0) {
            storeNameView.setError(getString(R.string.store_name_req));
            focusView = storeNameView;
            valid = false;
        } else if (storeNameView.getText().length() < 3) {
            storeNameView.setError(getString(R.string.invalid_name));
            focusView = storeNameView;
            valid = false;
        }

        if (storeAddView.getText().length() == 0) {
            storeAddView.setError(getString(R.string.store_add_req));
            // A field seen earlier keeps the focus; this field only takes it if nothing has failed
            // yet.
            focusView = focusView == null ? storeAddView : focusView;
            valid = false;
        } else if (storeAddView.getText().length() < 6) {
            storeAddView.setError(getString(R.string.invalid_address));
            focusView = focusView == null ? storeAddView : focusView;
            valid = false;
        }

        if (storeContactView.getText().length() == 0) {
            storeContactView.setError(getString(R.string.store_contact_req));
            focusView = focusView == null ? storeContactView : focusView;
            valid = false;
        } else if (storeContactView.getText().length() != 10) {
            storeContactView.setError(getString(R.string.invalid_contact));
            focusView = focusView == null ? storeContactView : focusView;
            valid = false;
        }

        if (openTimeView.getText().toString().length() == 0) {
            openTimeView.setError(getString(R.string.store_open_time_req));
            focusView = focusView == null ? openTimeView : focusView;
            valid = false;
        }

        if (closeTimeView.getText().toString().length() == 0) {
            closeTimeView.setError(getString(R.string.store_close_time_req));
            focusView = focusView == null ? closeTimeView : focusView;
            valid = false;
        }

        if (focusView != null) {
            focusView.requestFocus();
        }
        return valid;
    }

    /**
     * Copies storeData into the form; category, state and district are restored later, by the
     * spinner callbacks or by initCatList.
     */
    private void fillData() {
        updatingFromStoreData = true;

        storeNameView.setText(storeData.optString("name"));
        storeAddView.setText(storeData.optString("address"));
        storeContactView.setText(storeData.optString("contact"));
        storeVisibilityView.setVisibility(View.VISIBLE);
        int status = 0;
        // A status of "1" selects position 0; anything else, including a missing key, selects
        // position 1.
        if (!storeData.optString("status").equals("1")) {
            status = 1;
        }
        storeVisibilityView.setSelection(status);

        // The category is restored here if the list is already loaded, else by initCatList once it
        // arrives.
        if (EarnpenseApi.catList != null) {
            storeCategoryView.setSelection(getItemPosition(EarnpenseApi.catList, storeData.optString("category")));
        }
        descriptionView.setText(storeData.optString("description"));
        openTimeView.setText(Util.getTimeIn12HrFormat(storeData.optString("openTime")));
        closeTimeView.setText(Util.getTimeIn12HrFormat(storeData.optString("closeTime")));

        // Position 0 of the week-off list means no weekly off
        int weekOff = storeData.optInt("weekOff");
        // The server value is shifted by one past the "none" entry: weekOff 2 selects position 3.
        // A missing key reads as 0 and selects position 1.
        if (weekOff == -1) {
            weeklyOffView.setSelection(0);
        } else {
            weeklyOffView.setSelection(weekOff + 1);
        }

        // Slots are filled in order, and each later slot only when the earlier ones were present.
        // The stored values are relative paths that get the API host put in front, and
        // thumbnail(0.2f) shows a 20% preview while the full picture loads.
        JSONArray images = storeData.optJSONArray("storeImages");
        if (images != null && images.length() > 0) {
            String url1 = images.optString(0);
            if (url1 != null) {
                Glide.with(this)
                        .load("https://api.vendorshop.example/" + url1)
                        .thumbnail(0.2f)
                        .into(imageView1);
                // A visible minus with a null path marks a stored picture, so pressing it deletes
                // on the server.
                minus1.setVisibility(View.VISIBLE);
                if (images.length() > 1) {
                    String url2 = images.optString(1);
                    if (url2 != null) {
                        Glide.with(this)
                                .load("https://api.vendorshop.example/" + url2)
                                .thumbnail(0.2f)
                                .into(imageView2);
                        minus2.setVisibility(View.VISIBLE);
                        if (images.length() > 2) {
                            String url3 = images.optString(2);
                            if (url3 != null) {
                                Glide.with(this)
                                        .load("https://api.vendorshop.example/" + url3)
                                        .thumbnail(0.2f)
                                        .into(imageView3);
                                minus3.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A linear search by equals; when nothing matches it returns 0, so the spinner falls back to
     * its first entry.
     */
    private int getItemPosition(ArrayList<String> list, String data) {
        for (int i = 0; i < list.size(); i++) {
            String item = list.get(i);
            if (item.equals(data)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Same search over an array, again with 0 when nothing matches.
     */
    private int getItemPosition(String[] array, String data) {
        for (int i = 0; i < array.length; i++) {
            String item = array[i];
            if (item.equals(data)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * uri.getPath() is read as a file path. ScalingUtilities.decodeFile scales it within 480 by
     * 800, writes a PNG, and returns the path that becomes the slot's upload file.
     */
    private void handleUCropResult(Uri uri) {
        if (null == uri) return;

        File f = new File(ScalingUtilities.decodeFile(this, uri.getPath(), 480, 800, Bitmap.CompressFormat.PNG));

        if (f.getPath() != null) {
            Glide.with(this)
                    .load(f.getPath())
                    .into(current);

        }
        // The slot is found by comparing view ids. Setting its path makes submit upload it and
        // makes its minus button clear it locally only.
        if (current.getId() == imageView1.getId()) {
            path1 = f.getPath();
            minus1.setVisibility(View.VISIBLE);
        } else if (current.getId() == imageView2.getId()) {
            path2 = f.getPath();
            minus2.setVisibility(View.VISIBLE);
        } else if (current.getId() == imageView3.getId()) {
            path3 = f.getPath();
            minus3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This may run before or after fillData, so both restore the saved category and whichever runs
     * last applies it.
     */
    private void initCatList() {
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(StoreCreationActivity.this, R.layout.support_simple_spinner_dropdown_item,
                EarnpenseApi.catList);
        storeCategoryView.setAdapter(categoryAdapter);
        if (storeData != null) {
            storeCategoryView.setSelection(getItemPosition(EarnpenseApi.catList, storeData.optString("category")));
        }
    }

    private void onCountrySelected(String country) {
        String[] states = null;
        if (country != null && country.length() > 0) {
            // Spaces become underscores before brackets are dropped: "A (B)" gives "A_(B)" and
            // then "A_B", the resource name that is looked up.
            String arrayName = country.replace(" ", "_").replace("(", "").replace(")", "");
            states = Util.getStringArrayResourceByName(this, arrayName);
        }

        // The first call creates the adapter; later calls refill the same adapter in place.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) stateView.getAdapter();
        if (adapter == null) {
            ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(StoreCreationActivity.this, R.layout.support_simple_spinner_dropdown_item,
                    states);
            stateView.setAdapter(stateAdapter);
        } else {
            adapter.clear();
            adapter.addAll(states);
            adapter.notifyDataSetChanged();
        }

        // Only during the edit prefill is the saved state selected; after that the user's own
        // choice stands.
        if (updatingFromStoreData) {
            int position = getItemPosition(states, storeData.optString("state"));
            if (position != -1) {
                stateView.setSelection(position);
            }
        }
    }

    /**
     * Builds a fresh city adapter each time from the resource named after the state, using the
     * same name rule as for countries.
     */
    private void onStateSelected(String state) {
        String[] cities = null;
        if (state != null && state.length() > 0) {
            String arrayName = state.replace(" ", "_").replace("(", "").replace(")", "");
            cities = Util.getStringArrayResourceByName(this, arrayName);
        }

        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(StoreCreationActivity.this, R.layout.support_simple_spinner_dropdown_item,
                cities);
        cityView.setAdapter(cityAdapter);

        // Clearing the flag here ends the prefill, so later country or state changes by the user
        // do not bring back the saved values.
        if (updatingFromStoreData) {
            int position = getItemPosition(cities, storeData.optString("district"));
            cityView.setSelection(position);
            updatingFromStoreData = false;
        }
    }

    /**
     * Queries the content provider and reads the DISPLAY_NAME column from the first row, then
     * closes the cursor.
     */
    private static String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        /*
         * Get the column index of the display name,
         * move to the first row in the Cursor and read it.
         */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = (returnCursor.getString(nameIndex));
        returnCursor.close();
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result for the picker other than RESULT_OK, a user cancel included, shows the
        // toast.
        if (ImagePicker.REQUEST_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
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
            // Only the view id is stored; onCreate looks the view up again by that id.
            outState.putInt("current", current.getId());
        }
    }

    @Override
    public void onBackPressed() {
        // haveChanges is set only by server-side picture deletes; a visibility change instead sets
        // VendorStoreListActivity.haveToFetchStoreData.
        if (haveChanges) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar's up arrow goes through onBackPressed, so it sets the same result code.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs validation, collects the form, and sends either an update or a create; the screen
     * closes only from the success callback.
     */
    public void onSubmitNewStore(View view) {
        if (checkDataValidity()) {
            String userId = EarnpenseApi.userData.optString("id");
            String vendorId = getIntent().getStringExtra("vendorId");
            String name = storeNameView.getText();
            String address = storeAddView.getText();
            String contact = storeContactView.getText();
            String state = stateView.getSelectedItem().toString();
            String city = cityView.getSelectedItem().toString();
            String category = storeCategoryView.getSelectedItem().toString();
            String descr = descriptionView.getText().toString();
            // An empty description is sent as null for a new store; an update sends it empty, so a
            // cleared description is removed.
            if (descr.length() < 1 && storeData == null) {
                descr = null;
            }
            String openTime = openTimeView.getText().toString();
            // Converted back to 24-hour form so it can be compared below with the openTime value
            // held in storeData.
            openTime = Util.getTimeIn24HrFormat(openTime);
            String closeTime = closeTimeView.getText().toString();
            closeTime = Util.getTimeIn24HrFormat(closeTime);

            String weekOff = null;
            // The inverse of fillData's mapping: position 0 means no weekly off (null), and
            // position 3 sends "2". weekOff is sent on update even when it is unchanged.
            int selectedItem = weeklyOffView.getSelectedItemPosition();
            if (selectedItem == 0) {
                weekOff = null;
            } else {
                weekOff = "" + (selectedItem - 1);
            }

            // Uploads keep slot order and skip empty slots; an empty list is sent as null.
            ArrayList<File> images = new ArrayList<>();
            if (path1 != null) {
                File image1 = new File(path1);
                images.add(image1);
            }
            if (path2 != null) {
                File image2 = new File(path2);
                images.add(image2);
            }
            if (path3 != null) {
                File image3 = new File(path3);
                images.add(image3);
            }
            if (images.size() == 0) {
                images = null;
            }

            // Each field equal to its stored value becomes null. Images and weekOff are not
            // compared.
            if (storeData != null) {
                // Only changed fields are sent on update
                if (name != null && name.equals(storeData.optString("name"))) {
                    name = null;
                }
                if (address != null && address.equals(storeData.optString("address"))) {
                    address = null;
                }
                if (contact != null && contact.equals(storeData.optString("contact"))) {
                    contact = null;
                }
                if (state.equals(storeData.optString("state"))) {
                    state = null;
                }
                if (city.equals(storeData.optString("district"))) {
                    city = null;
                }
                if (category.equals(storeData.optString("category"))) {
                    category = null;
                }
                if (descr != null && descr.equals(storeData.optString("description"))) {
                    descr = null;
                }
                if (openTime.equals(storeData.optString("openTime"))) {
                    openTime = null;
                }
                if (closeTime.equals(storeData.optString("closeTime"))) {
                    closeTime = null;
                }

                // The argument order differs from createStore: here images come after weekOff, and
                // there they come before openTime.
                EarnpenseApi.updateStore(this, vendorId, storeData.optString("id"), name, address, contact, state, city, category, descr, openTime, closeTime, weekOff, images, new EarnpenseListener() {
                    @Override
                    public void onSuccess() {
                        setResult(Activity.RESULT_OK);
                        Toast.makeText(StoreCreationActivity.this, getString(R.string.store_updated_success), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                EarnpenseApi.createStore(this, vendorId, name, address, contact, state, city, category, descr, images, openTime, closeTime, weekOff, new EarnpenseListener() {
                    @Override
                    public void onSuccess() {
                        // After a successful create, the scaled files made for the upload are
                        // deleted.
                        if (path1 != null) {
                            File img1 = new File(path1);
                            if (img1.exists()) {
                                img1.delete();
                            }
                        }
                        if (path2 != null) {
                            File img2 = new File(path2);
                            if (img2.exists()) {
                                img2.delete();
                            }
                        }
                        if (path3 != null) {
                            File img3 = new File(path3);
                            if (img3.exists()) {
                                img3.delete();
                            }
                        }
                        setResult(Activity.RESULT_OK);
                        Toast.makeText(StoreCreationActivity.this, getString(R.string.store_created_success), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * The view argument is not used. The result comes back to onActivityResult under
     * ImagePicker.REQUEST_CODE.
     */
    public void uploadImage(View view) {
        ImagePicker.with(this)
                .crop()
                .compress(1024)			//Final image size will be less than 1 MB
                .maxResultSize(480, 800)	//Final image resolution will be at most 480 x 800
                .start();
    }

    /**
     * Needs storeData, so it only works in edit mode. It sends the selected entry's display text
     * in lower case as the status. Success only flags the store list for a refetch; storeData
     * itself is left unchanged.
     */
    private void updateStoreVisibilityStatus() {
        String userId = EarnpenseApi.userData.optString("id");
        String vendorId = getIntent().getStringExtra("vendorId");
        String storeId = storeData.optString("id");
        String status = storeVisibilityView.getSelectedItem().toString().toLowerCase();
        EarnpenseApi.updateStoreStatus(this, vendorId, storeId, status, new EarnpenseVendorListener() {
            @Override
            public void onSuccess(JSONObject res) {
                VendorStoreListActivity.haveToFetchStoreData = true;
            }
        });
    }
}
