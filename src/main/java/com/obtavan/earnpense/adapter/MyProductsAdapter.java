/*
 * Shows a vendor's products as rows with image, name, type, category, durability, price and stock
 * status. Each row has a side menu offering Edit and Delete for the product stored in its view
 * holder at bind time. Edit starts NewProductSubmissionActivity with the vendor, store and product
 * ids and the product JSON. Delete first asks for confirmation, then calls
 * EarnpenseApi.deleteProduct and reloads the list through MyProductsActivity.fetchProducts on
 * success. Both actions cast the context to MyProductsActivity to read the vendor and store
 * fields, so the adapter must be created with that activity.
 */
package com.obtavan.earnpense.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtavan.earnpense.MyProductsActivity;
import com.obtavan.earnpense.NewProductSubmissionActivity;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseVendorListener;
import com.obtavan.earnpense.dialog.ConfirmationDailog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProductsAdapter extends RecyclerView.Adapter<MyProductsAdapter.ViewHolder> {

    private Context context;
    private JSONArray items;

    public MyProductsAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Does nothing when EarnpenseApi.userData is null. optString returns "" for a missing id, so
     * only vendorId and storeId can fail the null check.
     */
    private void deleteProduct(final Context context, JSONObject item) {
        if (EarnpenseApi.userData != null) {
            MyProductsActivity act = (MyProductsActivity) context;
            String vendorId = act.vendorId;
            String storeId = act.storeId;
            String productId = item.optString("id");

            if(vendorId != null && storeId != null && productId != null)
                EarnpenseApi.deleteProduct(context, vendorId, storeId, productId, new EarnpenseVendorListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        ((MyProductsActivity)context).fetchProducts();
                    }
                });
        }
    }

    /**
     * Passes the vendor, store and product ids and the product's JSON text to the submission
     * screen. It starts nothing when vendorId or storeId is null.
     */
    private void editProduct(Context context, JSONObject item) {

        MyProductsActivity act = (MyProductsActivity) context;
        String vendorId = act.vendorId;
        String storeId = act.storeId;
        String storeName = act.storeName;
       String productId = item.optString("id");

        if(vendorId != null && storeId != null && productId != null) {
            Intent i = new Intent(context, NewProductSubmissionActivity.class);
            i.putExtra("vendorId",vendorId);
            i.putExtra("storeId",storeId);
            i.putExtra("storeName",storeName);
            i.putExtra("productId", productId);
            i.putExtra("my_products_item", item.toString());
            // The result returns to MyProductsActivity under its REQ_PRODUCT.
            act.startActivityForResult(i, MyProductsActivity.REQ_PRODUCT);

        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        JSONObject item = items.optJSONObject(position);
        viewHolder.item = item;
        JSONArray images = item.optJSONArray("productImg");
        // Only the first entry of productImg is shown. A missing or empty array shows the default
        // product image.
        if(images != null && images.length() > 0) {
            String path=images.optString(0);
            if(path!=null) {
                Glide.with(context).load("https://api.host.example/"+path).thumbnail(0.2f).into(viewHolder.productImageView);
            }
        } else {
            viewHolder.productImageView.setImageResource(R.drawable.product_default_image);
        }

        viewHolder.titleView.setText(item.optString("name"));
        String productType = item.optString("productType");
        // The type label is hidden for "Other". It is green for "Veg" and red for any other value,
        // including an empty one.
        if(!productType.equals("Other")) {
            viewHolder.category2View.setVisibility(View.VISIBLE);
            viewHolder.category2View.setText(productType);
            if (item.optString("productType").equals("Veg"))
                viewHolder.category2View.setTextColor(context.getResources().getColor(R.color.green));
            else
                viewHolder.category2View.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            viewHolder.category2View.setVisibility(View.GONE);
        }
        viewHolder.category1View.setText(item.optString("category"));
        // With a durability of 7, this shows the durability label followed by " 7days".
        viewHolder.durabilityView.setText(context.getString(R.string.durability2)+" "+item.optString("durability")+"days");
        viewHolder.priceView.setText(context.getString(R.string.price)+" ₹"+item.optString("price"));
        viewHolder.stockView.setText(item.optString("inStock"));
        // Only the exact text "In Stock" is green. Every other stock value is red.
        if (item.optString("inStock").equals("In Stock"))
            viewHolder.stockView.setTextColor(context.getResources().getColor(R.color.green));
        else
            viewHolder.stockView.setTextColor(context.getResources().getColor(R.color.red));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.my_products_item_layout, viewGroup, false);

        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView productImageView;
        public ImageView sideMenuView;
        public TextView titleView;
        public TextView category1View;
        public TextView category2View;
        public TextView durabilityView;
        public TextView priceView;
        public TextView stockView;
        public JSONObject item;

        public ViewHolder(View view) {
            super(view);
            productImageView = view.findViewById(R.id.my_products_picture);
            sideMenuView = view.findViewById(R.id.my_products_side_menubar);
            titleView = view.findViewById(R.id.my_products_title);
            category1View = view.findViewById(R.id.my_products_category1);
            category2View = view.findViewById(R.id.my_products_category2);
            durabilityView = view.findViewById(R.id.my_products_durability);
            priceView = view.findViewById(R.id.my_products_price);
            stockView = view.findViewById(R.id.my_products_stock_status);

            sideMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is assigned only in onBindViewHolder, so clicks before the first bind
                    // are ignored.
                    if(item != null) {
                        showMenu(v, item);
                    }
                }
            });
        }


        /**
         * Builds a two-entry popup of title and icon objects for MyPopupOptionAdapter. The list
         * order defines the click positions: 0 is Edit and 1 is Delete.
         */
        private void showMenu(View v, final JSONObject item) {
            final ListPopupWindow popupWindow = new ListPopupWindow(context);

            ArrayList<JSONObject> items = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", "Edit");
                jsonObject.put("icon", R.drawable.edit);
                items.add(jsonObject);
                jsonObject = new JSONObject();
                jsonObject.put("title", "Delete");
                jsonObject.put("icon", R.drawable.delete_icon);
                items.add(jsonObject);

                popupWindow.setAdapter(new MyPopupOptionAdapter(context, items));
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setModal(false);
                // The popup content is 150dp wide, and the offset of -0.9 times that width shifts
                // it left of the anchor. At a density of 2 that is 300px wide with an offset of
                // -270px.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
                popupWindow.setAnchorView(v);
                popupWindow.setHorizontalOffset((int) -(width * 0.9));
                popupWindow.setContentWidth(width);
                popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // The popup is dismissed before acting, so it does not stay open behind
                        // the edit screen or the confirmation dialog.
                        popupWindow.dismiss();
                            if (pos == 0) {
                                editProduct(context, item);
                            } else if (pos == 1) {
                                // The product is deleted only from the dialog's positive click.
                                // Declining leaves it untouched.
                                new ConfirmationDailog(context,context.getString(R.string.are_you_sure),context.getString(R.string.deleted_product_cannot_be_recovered), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        deleteProduct(context, item);

                                    }
                                }).show();
                                }

                    }
                });
                popupWindow.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Only swaps the backing array. The list refreshes when the caller notifies the adapter.
     */
    public void updateItems(JSONArray items) {
        this.items = items;
    }
}
