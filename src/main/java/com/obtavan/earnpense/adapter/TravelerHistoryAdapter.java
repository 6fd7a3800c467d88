/*
 * Lists a traveler's trips in a RecyclerView, each row showing route, dates, travel mode and the
 * packages carried on that trip, from a JSONArray of trip objects. Each ViewHolder fills
 * lower_view with one sub-row per package by calling getViewFor. It shows only the first package
 * unless the trip's allItemsVisible flag is true, and that flag is stored in the trip JSON itself
 * and flipped by the more toggle. A sub-row that starts a new packageId and storeId group gets an
 * options menu from showMenu. The menu choices depend on the package status; they open dialogs or
 * call EarnpenseApi, then reload through updateItems or the activity's fetchData. The filter
 * ignores its constraint and always republishes the full list.
 */
package com.obtavan.earnpense.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.TravelerHistoryActivity;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseArrayListener;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.dialog.ConfirmationDailog;
import com.obtavan.earnpense.dialog.OtpSubmissionDialog;
import com.obtavan.earnpense.dialog.PickupDetailsDialog;
import com.obtavan.earnpense.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelerHistoryAdapter extends RecyclerView.Adapter<TravelerHistoryAdapter.ViewHolder> implements Filterable {
    /**
     * Used for inflating, resources, Glide and dialogs. The confirm callbacks in showMenu cast it
     * to TravelerHistoryActivity.
     */
    private Context context;
    private JSONArray filteredItems, items;

    public TravelerHistoryAdapter(Context context, JSONArray items) {
        this.context = context;
        filteredItems = items;
        this.items = items;
    }

    /**
     * traveler is the whole trip and object is one package from it. A new view is inflated on
     * every call, so no state from an earlier package can carry over into it.
     */
    private View getViewFor(final JSONObject traveler, final JSONObject object, boolean showMenu) {
        View view = LayoutInflater.from(context).inflate(R.layout.traveler_history_bottom_item, null);
        TextView status_text_view = view.findViewById(R.id.status);
        TextView packageIdView = view.findViewById(R.id.packageId);
        TextView item_title = view.findViewById(R.id.item_name);
        TextView item_subtitle = view.findViewById(R.id.item_category);
        TextView amount = view.findViewById(R.id.item_amount);
        ImageView item_image = view.findViewById(R.id.item_image);
        TextView quantity = view.findViewById(R.id.quantity);
        if (showMenu) {
            // Captured so the Confirm options can gather the other packages of the same group from
            // the whole trip.
            final JSONArray allPackages = traveler.optJSONArray("pickupPackage");
            view.findViewById(R.id.side_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // create popup for options
                    showMenu(v, traveler, object, allPackages);
                }
            });
        } else {
            view.findViewById(R.id.side_menu).setVisibility(View.GONE);
        }
        JSONObject status = object.optJSONObject("status");
        // A status value other than these three leaves the text as the inflated layout sets it.
        if (status != null) {
            if ("PICKUP_ASSIGNED".equals(status.optString("status"))) {
                status_text_view.setText(context.getString(R.string.pick_remaining));
            } else if ("PACKAGE_PICKEDUP".equals(status.optString("status"))) {
                status_text_view.setText(context.getString(R.string.pack_in_transit));
            } else if ("PACKAGE_DELIVERED".equals(status.optString("status"))) {
                status_text_view.setText(context.getString(R.string.pack_delivered));
            }
        }

        if (showMenu) {
            packageIdView.setText(String.format("Package id - %s", object.optString("packageId")));
        } else {
            packageIdView.setVisibility(View.GONE);
            // INVISIBLE, unlike GONE, keeps the status view's space in the layout for sub-rows
            // that carry no menu.
            status_text_view.setVisibility(View.INVISIBLE);
        }
        item_title.setText(object.optString("packageTitle"));
        item_subtitle.setText(object.optString("packageCategory"));
        amount.setText("₹" + object.optString("approxProductPrice"));
        // optInt gives 0 when the field is missing, so the row shows "Qty - 0". Locale.US keeps
        // the digits ASCII.
        quantity.setText(String.format(Locale.US, "Qty - %d", object.optInt("quantity")));

        // prefer the unboxed picture, then the boxed one, then the wide one
        String picture = object.optString("unboxedPic");
        // A candidate is skipped when it is empty or is the text "null". If none of the three
        // pictures is usable, no load is started and item_image keeps what the fresh layout shows.
        if (picture == null || picture.equals("null") || picture.length() <= 0) {
            picture = object.optString("boxedPic");
            if (picture == null || picture.equals("null") || picture.length() <= 0) {
                picture = object.optString("widePic");
                if (picture != null && !picture.equals("null") && picture.length() > 0) {
                    Glide.with(context).load("https://api.shop.example/" + picture).thumbnail(0.2f).into(item_image);
                }
            } else {
                Glide.with(context).load("https://api.shop.example/" + picture).thumbnail(0.2f).into(item_image);
            }
        } else {
            Glide.with(context).load("https://api.shop.example/" + picture).thumbnail(0.2f).into(item_image);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The constraint is ignored, so every filter run republishes items in full.
                results.values = items;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredItems = (JSONArray) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return filteredItems.length();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        JSONObject item = filteredItems.optJSONObject(position);
        holder.item = item;

        holder.dep_city.setText(item.optString("depLocation"));
        holder.arr_city.setText(item.optString("arrivalLocation"));
        // Both dates are reformatted from year-month-day to day-month-year by Util.getDate.
        holder.dep_date.setText(Util.getDate(item.optString("depDate"), "yyyy-MM-dd", "dd-MM-yyyy"));
        holder.arr_date.setText(Util.getDate(item.optString("arrivalDate"), "yyyy-MM-dd", "dd-MM-yyyy"));

        JSONObject travelingDetails = item.optJSONObject("travelingDetails");
        String travelMode = travelingDetails.optString("travelMode");
        // An unknown or missing travel mode falls through to the other_on icon.
        if (travelMode.equals("Flight")) holder.convyence_image.setImageResource(R.drawable.flight_on);
        else if (travelMode.equals("Bike")) holder.convyence_image.setImageResource(R.drawable.bike_on);
        else if (travelMode.equals("Car")) holder.convyence_image.setImageResource(R.drawable.car_on);
        else if (travelMode.equals("Train")) holder.convyence_image.setImageResource(R.drawable.train_on);
        else if (travelMode.equals("Bus")) holder.convyence_image.setImageResource(R.drawable.bus_on);
        else holder.convyence_image.setImageResource(R.drawable.other_on);

        JSONArray pickupPackage = item.optJSONArray("pickupPackage");
        // holder.updateItems rebuilds the sub-rows from holder.item, so this call has to come
        // after item is assigned above.
        holder.updateItems();
        // A rotation of -90 marks the expanded state and 90 the collapsed one, the same encoding
        // the toggle in ViewHolder uses.
        holder.more.setRotation(item.optBoolean("allItemsVisible") ? -90 : 90);
        // With one package or none there is nothing more to show, so the toggle is hidden but
        // keeps its space.
        holder.moreLayout.setVisibility(pickupPackage.length() > 1 ? View.VISIBLE : View.INVISIBLE);
        holder.totalPriceView.setText(String.format(Locale.US, "Total Product Price : ₹%s", item.optString("totalProductPrice")));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.my_traveler_history_layout, parent, false));
    }

    /**
     * Builds the menu entries as title and icon objects. Pickup Details and Delivery Details
     * always appear. PICKUP_ASSIGNED adds Cancel Package, only while canCancelPackage allows it,
     * and then Confirm Pickup. PACKAGE_PICKEDUP adds Confirm Delivery. The click handler picks the
     * action by reading the clicked row's text, so these titles must match the strings compared
     * there.
     */
    public void showMenu(View view, final JSONObject traveler, final JSONObject travelerItem, final JSONArray allPackages) {
        final ListPopupWindow popupWindow = new ListPopupWindow(context);
        ArrayList<JSONObject> items = new ArrayList<>();
        try {
            JSONObject object = new JSONObject();
            object.put("title", "Pickup Details");
            object.put("icon", R.drawable.package_details_icon);
            items.add(object);
            object = new JSONObject();
            object.put("title", "Delivery Details");
            object.put("icon", R.drawable.delivery_details);
            items.add(object);
            JSONObject status = travelerItem.optJSONObject("status");
            String statusString = status.optString("status");
            if (statusString.equals("PICKUP_ASSIGNED")) {
                boolean canCancel = canCancelPackage(traveler.optString("creationTime"));
                if (canCancel) {
                    object = new JSONObject();
                    object.put("title", "Cancel Package");
                    object.put("icon", R.drawable.cancel_package);
                    items.add(object);
                }
                object = new JSONObject();
                object.put("title", "Confirm Pickup");
                object.put("icon", R.drawable.cpickup);
                items.add(object);
            } else if (statusString.equals("PACKAGE_PICKEDUP")) {
                object = new JSONObject();
                object.put("title", "Confirm Delivery");
                object.put("icon", R.drawable.cdelivery);
                items.add(object);
            }
            popupWindow.setAdapter(new MyPopupOptionAdapter(context, items));
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setModal(false);
            // Converts 170dp to pixels, used both as the content width and to shift the popup left
            // by 90 percent of that width. For example, at a density of 2.0 this gives 340 pixels
            // and an offset of -306.
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, context.getResources().getDisplayMetrics());
            popupWindow.setAnchorView(view);
            popupWindow.setHorizontalOffset(-(int) (pixel * 0.9));
            popupWindow.setContentWidth(pixel);
            popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    popupWindow.dismiss();
                    String title = ((TextView) view.findViewById(R.id.text)).getText().toString();
                    if (title.equals("Pickup Details")) {
                        new PickupDetailsDialog(context, travelerItem, false, null).show();
                    } else if (title.equals("Delivery Details")) {
                        new PickupDetailsDialog(context, travelerItem, true, null).show();
                    } else if (title.equals("Cancel Package")) {
                        new ConfirmationDailog(context, context.getString(R.string.are_you_sure), context.getString(R.string.you_want_to_cancel_this_pack), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the trip id and the package id. On success, the returned
                                // array replaces both the full and the displayed lists, and then
                                // every row is redrawn.
                                EarnpenseApi.cancelPackage(context, traveler.optString("id"), travelerItem.optString("id"), new EarnpenseArrayListener() {
                                    @Override
                                    public void onSuccess(JSONArray items) {
                                        updateItems(items);
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }).show();
                    } else if (title.equals("Confirm Pickup")) {
                        // Gathers every package in the trip that shares this package's packageId
                        // and storeId, including the package itself. Their ids are sent as one
                        // JSON array string, for example ["a","b"].
                        JSONArray array = getAllItemsOfSameStore(travelerItem, allPackages);
                        JSONArray pId = new JSONArray();
                        for (int i = 0; i < array.length(); i++) pId.put(array.optJSONObject(i).optString("id"));
                        new OtpSubmissionDialog(context, "Confirm Pickup", true, pId.toString(), new EarnpenseListener() {
                            @Override
                            public void onSuccess() {
                                ((TravelerHistoryActivity) context).fetchData();
                            }
                        }).show();
                    } else if (title.equals("Confirm Delivery")) {
                        JSONArray array = getAllItemsOfSameStore(travelerItem, allPackages);
                        JSONArray pId = new JSONArray();
                        for (int i = 0; i < array.length(); i++) pId.put(array.optJSONObject(i).optString("id"));
                        new OtpSubmissionDialog(context, context.getString(R.string.confirm_delivery), false, pId.toString(), new EarnpenseListener() {
                            @Override
                            public void onSuccess() {
                                ((TravelerHistoryActivity) context).fetchData();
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

    /**
     * A package joins the result only when both packageId and storeId match, and packages keep
     * their order from the trip.
     */
    private JSONArray getAllItemsOfSameStore(JSONObject object, JSONArray items) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optString("packageId").equals(object.optString("packageId")) && item.optString("storeId").equals(object.optString("storeId"))) {
                array.put(item);
            }
        }
        return array;
    }

    /**
     * Does not notify. The cancel callback calls notifyDataSetChanged right after using this.
     */
    public void updateItems(JSONArray items) {
        this.items = items;
        this.filteredItems = items;
    }

    // a package may only be cancelled within the first hour after its creation
    private boolean canCancelPackage(String creationTime) {
        // No time zone is set on the format, so creationTime is read in the device's default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean canCancel = false;
        try {
            Date date = format.parse(creationTime);
            long diff = Calendar.getInstance().getTime().getTime() - date.getTime();
            // Splits the elapsed milliseconds into whole days and then whole hours. Cancelling is
            // allowed only when both are 0, that is, less than 3,600,000 ms have passed. For
            // example, 45 minutes (2,700,000 ms) gives 0 days and 0 hours, so the result is true.
            // 90 minutes gives 1 hour, so the result is false.
            int days = (int) (diff / 86400000L);
            long remainder = diff - 86400000 * days;
            int hours = (int) (remainder / 3600000L);
            if (days < 0 || hours < 0) {
                return false;
            }
            if (days == 0 && hours < 1) {
                canCancel = true;
            }
        } catch (ParseException e) {
        }
        // Text that cannot be parsed leaves canCancel false, so the Cancel Package option is not
        // offered.
        return canCancel;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The arrow's rotation doubles as the expanded or collapsed state and is compared with 90
         * when toggling.
         */
        private final View more;
        private final View moreLayout;
        public ImageView convyence_image;
        public TextView dep_city, arr_city, dep_date, arr_date;
        public LinearLayout lower_view;
        public JSONObject item;
        private final TextView totalPriceView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            convyence_image = itemView.findViewById(R.id.th_convyence_icon);
            dep_city = itemView.findViewById(R.id.th_dep_city);
            arr_city = itemView.findViewById(R.id.th_arr_city);
            dep_date = itemView.findViewById(R.id.th_dep_date);
            arr_date = itemView.findViewById(R.id.th_arr_date);
            lower_view = itemView.findViewById(R.id.lower_view);
            more = itemView.findViewById(R.id.more);
            moreLayout = itemView.findViewById(R.id.moreLayout);
            totalPriceView = itemView.findViewById(R.id.totalPriceView);
            moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrow flips between 90 and -90. The flag is set true when the arrow is
                    // no longer at 90, that is, when expanded. It is kept in the trip JSON, so the
                    // state survives when this row is rebound later.
                    more.setRotation(more.getRotation() == 90 ? -90 : 90);
                    try {
                        item.putOpt("allItemsVisible", more.getRotation() != 90);
                        updateItems();
                    } catch (Exception ex) {
                    }
                }
            });
        }

        private void updateItems() {
            lower_view.removeAllViews();
            JSONArray pickupPackage = item.optJSONArray("pickupPackage");
            // When collapsed, only index 0 is visited. An empty or null entry at that index is
            // skipped, which leaves lower_view empty.
            int length = item.optBoolean("allItemsVisible") ? pickupPackage.length() : 1;
            String lastKey = null;
            for (int i = 0; i < length; i++) {
                JSONObject object = pickupPackage.optJSONObject(i);
                if (object != null && object.length() > 0) {
                    String storeId = object.optString("storeId");
                    // Key "packageId->storeId". Only the first sub-row of a run of consecutive
                    // equal keys gets the menu and header.
                    String key = String.format("%s->%s", object.optString("packageId"), storeId);
                    // For example, keys A->s1, A->s1, B->s1 give the menu and package id to
                    // sub-rows 0 and 2 only.
                    View view = getViewFor(item, object, i == 0 || lastKey == null || !lastKey.equals(key));
                    // The divider is hidden on every sub-row.
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                    lower_view.addView(view);
                    // lastKey changes only when the group key changes, so each run of equal keys
                    // is compared against its first sub-row.
                    if (lastKey == null || !lastKey.equals(key)) {
                        lastKey = key;
                    }
                }
            }
        }
    }
}
