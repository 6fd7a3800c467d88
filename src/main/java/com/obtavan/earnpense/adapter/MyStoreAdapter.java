/*
 * RecyclerView adapter that shows a vendor's stores, one card per JSON object in a JSONArray, with
 * image, name, contact, address and opening hours. Tapping the card's image or data area opens
 * MyProductsActivity for that store, while the menu icon opens a two-entry popup for editing or
 * deleting it. The context must be a VendorStoreListActivity, because the click handlers cast it
 * to read vendorDetails, start the edit screen for a result and receive the vendor object returned
 * after a deletion. Each holder keeps the store object it was last bound to, and its listeners
 * read that object at click time.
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
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.StoreCreationActivity;
import com.obtavan.earnpense.VendorStoreListActivity;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseVendorListener;
import com.obtavan.earnpense.dialog.ConfirmationDailog;
import com.obtavan.earnpense.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyStoreAdapter extends RecyclerView.Adapter<MyStoreAdapter.ViewHolder> {

    /**
     * Store objects in display order; the adapter position is the index into this array.
     */
    private JSONArray items;
    private Context context;

    public MyStoreAdapter(Context context,JSONArray items){
        this.context = context;
        this.items = items;
    }
    @Override
    public MyStoreAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyStoreAdapter.ViewHolder(
                LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.my_store_item_layout, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(MyStoreAdapter.ViewHolder holder, int position) {
        // Holders are recycled, so the bound store is saved on the holder for the click listeners
        // to use rather than captured when the holder is created.
        JSONObject item = items.optJSONObject(position);
        holder.item = item;
        JSONArray storeImages = item.optJSONArray("storeImages");
        // Only the first entry of storeImages is shown; a missing or empty array falls back to the
        // default store drawable.
        if(storeImages != null && storeImages.length() > 0){
            String storeImage = storeImages.optString(0);
            if(storeImage != null){
                // Glide first shows a thumbnail at 0.2 of full size, then the image loaded from
                // the service URL with the stored path appended.
                Glide
                    .with(context)
                    .load("https://api.store-service.example/"+storeImage)
                    .thumbnail(0.2f)
                    .into(holder.storeImage);
            }
        }
        else{
            holder.storeImage.setImageResource(R.drawable.default_store_image);
        }
        holder.storeName.setText(item.optString("name"));
        holder.storeContact.setText(item.optString("contact"));
        holder.storeAddress.setText(item.optString("address"));
        String openTime = item.optString("openTime");
        String closeTime = item.optString("closeTime");
        holder.storeTiming.setText(context.getString(R.string.store_timings) + " : " + Util.getTimeIn12HrFormat(openTime) + " to " + Util.getTimeIn12HrFormat(closeTime));
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Replaces the array without calling any notify method, so the list redraws only when the
     * caller notifies the adapter.
     */
    public void updateItems(JSONArray items){
        this.items = items;
    }

    /**
     * Does nothing unless user data is loaded and both arguments are non-null; on success the
     * vendor object returned by the API is passed to the host activity's updateVendorDetails.
     */
    private void deleteStore(final JSONObject storeObj, final String vendorID){
        if(EarnpenseApi.userData != null && vendorID != null && storeObj != null){
            String storeID = storeObj.optString("id");
            EarnpenseApi.deleteStore(context, vendorID, storeID, new EarnpenseVendorListener() {
                @Override
                public void onSuccess(JSONObject vendorObj) {
                    ((VendorStoreListActivity)context).updateVendorDetails(vendorObj);
                }
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView storeImage, menuIcon;
        public TextView storeName, storeContact, storeAddress, storeTiming;
        public JSONObject item;
        public ViewHolder(View view)
        {
            super(view);
            storeImage = view.findViewById(R.id.my_store_picture);
            menuIcon = view.findViewById(R.id.my_store_side_menubar);
            storeName = view.findViewById(R.id.my_store_name);
            storeContact = view.findViewById(R.id.my_store_contact);
            storeAddress = view.findViewById(R.id.my_store_address);
            storeTiming = view.findViewById(R.id.my_store_timing);
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is still null until the first bind, so a click before then is ignored.
                    if(item != null) {
                        showMenu(v, item);
                    }
                }
            });
            // One listener serves both the image and the data layout, sending the vendor id from
            // the activity, the store id from the bound item and the name as currently displayed.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent storeInventory = new Intent(context, MyProductsActivity.class);
                    storeInventory.putExtra("vendorId", ((VendorStoreListActivity)context).vendorDetails.optString("vendorId"));
                    storeInventory.putExtra("storeId",item.optString("id"));
                    storeInventory.putExtra("storeName", storeName.getText());
                    context.startActivity(storeInventory);
                }
            };
            //onClickListener for storedata
            storeImage.setOnClickListener(onClickListener);
            View storeDataLayout = view.findViewById(R.id.my_stores_data_layout);
            storeDataLayout.setOnClickListener(onClickListener);
        }

        /**
         * The options are added in a fixed order, so position 0 is Edit and position 1 is Delete,
         * which is what the item click handler below relies on.
         */
        private void showMenu(View anchor, final JSONObject storeObj) {
            final ListPopupWindow window = new ListPopupWindow(context);
            final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
            try {
                JSONObject editOption = new JSONObject();
                editOption.put("title","Edit");
                editOption.put("icon", R.drawable.edit);
                items.add(editOption);
                JSONObject deleteOption = new JSONObject();
                deleteOption.put("title", "Delete");
                deleteOption.put("icon", R.drawable.delete_icon);
                items.add(deleteOption);
                MyPopupOptionAdapter adapter = new MyPopupOptionAdapter(context,items);
                window.setAdapter(adapter);
                window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setModal(false);
                // Converts 150dp to pixels; at a density of 2.0 this is 300 px, giving a
                // horizontal offset of -270 px so the popup opens mostly to the left of the menu
                // icon.
                int popup_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
                window.setAnchorView(anchor);
                window.setHorizontalOffset(-(int)(popup_width*0.9));
                window.setContentWidth(popup_width);
                window.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The popup is closed before acting, so it is not left open behind the
                        // edit screen or the confirmation dialog.
                        window.dismiss();
                        // The vendor id is read from the activity when the option is picked, so it
                        // reflects the activity's current vendorDetails.
                        final String vendorID = ((VendorStoreListActivity)context).vendorDetails.optString("vendorId");
                        if(position == 0){
                            // Edit reuses the store creation screen with the store's JSON; the
                            // result returns under STORE_UPDATE_REQ.
                            Intent storeCreationIntent = new Intent(context, StoreCreationActivity.class);
                            storeCreationIntent.putExtra("vendorId",vendorID);
                            storeCreationIntent.putExtra("my_stores_item",storeObj.toString());
                            ((VendorStoreListActivity)context).startActivityForResult(storeCreationIntent,VendorStoreListActivity.STORE_UPDATE_REQ);
                        }
                        else if(position == 1){
                            // The listener given to the dialog calls deleteStore with the store
                            // and vendor id captured here.
                            ConfirmationDailog deleteConfirmation = new ConfirmationDailog
                                    (context,
                                            context.getString(R.string.are_you_sure),
                                            context.getString(R.string.deleted_store_cannot_be_recovered),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deleteStore(storeObj, vendorID);
                                                }
                                            }
                                            );
                            deleteConfirmation.show();
                        }
                    }
                });
                window.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
