/*
 * Shows a vendor's order history in a RecyclerView, one card per order JSON object, and narrows
 * the list by store, order status, payment type or placed-date range. items holds the full list
 * and filteredItems the one shown; getFilter builds a new filteredItems from items and
 * publishResults swaps it in. The hosting Context must be a VendorHistoryActivity: the adapter
 * reads its vendorStores and filterBy, writes filterBy, toggles its defaultView and recyclerView,
 * and passes server replies to its showData. selectedStore persists between filter calls, so later
 * status, payment and date filters stay inside the last chosen store.
 */
package com.obtavan.earnpense.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.VendorHistoryActivity;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseArrayListener;
import com.obtavan.earnpense.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyVendorHistoryItemAdapter extends RecyclerView.Adapter<MyVendorHistoryItemAdapter.ViewHolder> implements Filterable {

    private Context context;
    /**
     * Full order list that every filter pass starts from; each entry is an order object with
     * fields such as storeName, status, orderType, orderPlacedTime, items and totalPrice.
     */
    private JSONArray items;
    /**
     * List actually bound to rows; getItemCount and onBindViewHolder index into it. It starts as
     * the same array as items, so an unfiltered adapter shows every order.
     */
    private JSONArray filteredItems;
    /**
     * Store picked by the last store-name constraint, with "All" meaning no store restriction.
     * Only a store-name constraint changes it, and the status, payment and date branches all test
     * against it.
     */
    private String selectedStore = "All";

    /**
     * Nothing is copied: the adapter keeps the caller's array, so flags written into its order
     * objects later, such as allItemsVisible, are seen through both items and filteredItems.
     */
    public MyVendorHistoryItemAdapter(Context context, JSONArray itemList) {
        this.context = context;
        this.items = itemList;
        this.filteredItems = items;
    }

    @Override
    public Filter getFilter() {
        // Builds a fresh Filter on each call. The constraint is one of: empty or "All", a store
        // name found in the activity's vendorStores, "No Filter", one of six category labels, or
        // text containing "SearchByDate" followed by two dd-MM-yyyy dates. A constraint matching
        // none of these falls through every branch and yields an empty list.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (TextUtils.isEmpty(constraint) || "All".equals(constraint)) {
                    // The items array itself is returned, so every order is shown.
                    results.values = items;
                } else {
                    JSONArray filtered = new JSONArray();
                    if (((VendorHistoryActivity) context).vendorStores.contains(constraint)) {
                        // A store name also resets the activity's filterBy to "No Filter", so
                        // choosing a store drops any category applied before and keeps only orders
                        // whose storeName equals the name.
                        selectedStore = constraint.toString();
                        ((VendorHistoryActivity) context).filterBy = "No Filter";
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item.optString("storeName").equals(constraint))
                                filtered.put(item);
                        }
                    } else if ("No Filter".equals(constraint)) {
                        // "No Filter" keeps every order of the selected store, or every order at
                        // all when selectedStore is "All".
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (selectedStore.equals("All") || item.optString("storeName").equals(selectedStore))
                                filtered.put(item);
                        }
                    } else if ("Dispatch Orders".equals(constraint)) {
                        // The six category branches share one shape: a per-order test on status or
                        // orderType, then the store test. Dispatch uses status "3", Delivered "4",
                        // Pending "0", Cancelled "-1"; Cash on Delivery needs orderType "COD", and
                        // Online/Debit/Credit takes any other orderType, including a missing one,
                        // which optString reads as an empty string.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item.optString("status").equals("3")) {
                                if (selectedStore.equals("All") || item.optString("storeName").equals(selectedStore))
                                    filtered.put(item);
                            }
                        }
                    } else if ("Delivered Orders".equals(constraint)) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item.optString("status").equals("4")) {
                                if (selectedStore.equals("All") || item.optString("storeName").equals(selectedStore))
                                    filtered.put(item);
                            }
                        }
                    } else if ("Pending Orders".equals(constraint)) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item.optString("status").equals("0")) {
                                if (selectedStore.equals("All") || item.optString("storeName").equals(selectedStore))
                                    filtered.put(item);
                            }
                        }
                    } else if ("Cancelled Orders".equals(constraint)) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item.optString("status").equals("-1")) {
                                if (selectedStore.equals("All") || item.optString("storeName").equals(selectedStore))
                                    filtered.put(item);
                            }
                        }
                    } else if ("Cash on Delivery Orders".equals(constraint)) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item.optString("orderType").equals("COD")) {
                                if (selectedStore.equals("All") || item.optString("storeName").equals(selectedStore))
                                    filtered.put(item);
                            }
                        }
                    } else if ("Online/Debit/Credit Orders".equals(constraint)) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (!item.optString("orderType").equals("COD")) {
                                if (selectedStore.equals("All") || item.optString("storeName").equals(selectedStore))
                                    filtered.put(item);
                            }
                        }
                    } else if (constraint.toString().contains("SearchByDate")) {
                        // Splits on single spaces, so s[1] and s[2] must be the start and end
                        // dates; too few parts or an unparsable date both land in the catch, which
                        // shows a toast and returns the full list.
                        String s[] = constraint.toString().split(" ");
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                        Date startDate, endDate;
                        try {
                            startDate = sdf.parse(s[1]);
                            endDate = sdf.parse(s[2]);
                        } catch (Exception e) {
                            Toast.makeText(context, "Unable to apply filter", Toast.LENGTH_SHORT).show();
                            results.values = items;
                            return results;
                        }
                        JSONArray dateFiltered = new JSONArray();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (selectedStore.equals("All") || item.optString("storeName").equals(selectedStore)) {
                                // Only the date part of orderPlacedTime, the text before the first
                                // space, is read, in yyyy-MM-dd form.
                                s = item.optString("orderPlacedTime").split(" ");
                                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                try {
                                    Date date = sdf2.parse(s[0]);
                                    // All three dates parse to midnight, so the range is inclusive
                                    // at both ends: an order placed at any hour on the end day has
                                    // a date equal to endDate, which is not after it, and passes.
                                    if (!date.before(startDate) && !date.after(endDate))
                                        dateFiltered.put(item);
                                } catch (ParseException e) {
                                    // An order whose date cannot be parsed is left out of the
                                    // results and the exception is logged.
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The date matches are then narrowed by the category held in the
                        // activity's filterBy, using the same status and orderType tests as the
                        // category branches; any other filterBy value, such as "No Filter", keeps
                        // every date match.
                        if ("Dispatch Orders".equals(((VendorHistoryActivity) context).filterBy)) {
                            for (int i = 0; i < dateFiltered.length(); i++) {
                                JSONObject item = dateFiltered.optJSONObject(i);
                                if (item.optString("status").equals("3"))
                                    filtered.put(item);
                            }
                        } else if ("Delivered Orders".equals(((VendorHistoryActivity) context).filterBy)) {
                            for (int i = 0; i < dateFiltered.length(); i++) {
                                JSONObject item = dateFiltered.optJSONObject(i);
                                if (item.optString("status").equals("4"))
                                    filtered.put(item);
                            }
                        } else if ("Pending Orders".equals(((VendorHistoryActivity) context).filterBy)) {
                            for (int i = 0; i < dateFiltered.length(); i++) {
                                JSONObject item = dateFiltered.optJSONObject(i);
                                if (item.optString("status").equals("0"))
                                    filtered.put(item);
                            }
                        } else if ("Cancelled Orders".equals(((VendorHistoryActivity) context).filterBy)) {
                            for (int i = 0; i < dateFiltered.length(); i++) {
                                JSONObject item = dateFiltered.optJSONObject(i);
                                if (item.optString("status").equals("-1"))
                                    filtered.put(item);
                            }
                        } else if ("Cash on Delivery Orders".equals(((VendorHistoryActivity) context).filterBy)) {
                            for (int i = 0; i < dateFiltered.length(); i++) {
                                JSONObject item = dateFiltered.optJSONObject(i);
                                if (item.optString("orderType").equals("COD"))
                                    filtered.put(item);
                            }
                        } else if ("Online/Debit/Credit Orders".equals(((VendorHistoryActivity) context).filterBy)) {
                            for (int i = 0; i < dateFiltered.length(); i++) {
                                JSONObject item = dateFiltered.optJSONObject(i);
                                if (!item.optString("orderType").equals("COD"))
                                    filtered.put(item);
                            }
                        } else {
                            for (int i = 0; i < dateFiltered.length(); i++) {
                                filtered.put(dateFiltered.optJSONObject(i));
                            }
                        }
                    }
                    results.values = filtered;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The whole shown array is replaced, so all rows are redrawn; when nothing
                // matched, the activity's empty-state view takes the list's place.
                filteredItems = (JSONArray) results.values;
                notifyDataSetChanged();

                if (filteredItems.length() > 0) {
                    ((VendorHistoryActivity) context).defaultView.setVisibility(View.GONE);
                    ((VendorHistoryActivity) context).recyclerView.setVisibility(View.VISIBLE);
                } else {
                    ((VendorHistoryActivity) context).defaultView.setVisibility(View.VISIBLE);
                    ((VendorHistoryActivity) context).recyclerView.setVisibility(View.GONE);
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return filteredItems.length();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vendor_history_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject item = filteredItems.optJSONObject(position);
        // Kept on the holder so its click listeners act on the order currently in this row.
        holder.item = item;

        holder.orderNoView.setText(context.getString(R.string.order_no) + item.optString("order_id"));

        // orderPlacedTime is expected as a date and a time separated by one space; with any other
        // number of parts the date view is not set and keeps the text it last had, which may come
        // from a recycled row.
        String s[] = item.optString("orderPlacedTime").split(" ");
        if (s != null && s.length == 2)
            holder.dateTimeView.setText(Util.getDate(s[0], "yyyy-MM-dd", "dd-MM-yyyy") + ", " + Util.getTimeIn12HrFormat(s[1]));

        holder.paymentMethodView.setText(item.optString("orderType"));
        holder.deliveryDetailsView.setText(item.optString("customerDeliveryAddress"));

        // All three status views are hidden first because holders are reused; each branch below
        // reveals only the one it needs.
        holder.readyToDispatchButton.setVisibility(View.GONE);
        holder.deliveredButton.setVisibility(View.GONE);
        holder.status.setVisibility(View.GONE);

        String status = item.optString("status");
        if (status.equals("0")) { // Pending
            holder.readyToDispatchButton.setVisibility(View.VISIBLE);
        } else if (status.equals("4")) { // Delivered
            holder.deliveredButton.setVisibility(View.VISIBLE);
        } else {
            // Any other status shows the last entry of tracking_details; setSelected(true) is what
            // lets a TextView marquee scroll a long line.
            holder.status.setVisibility(View.VISIBLE);
            JSONArray trackingDetails = item.optJSONArray("tracking_details");
            holder.status.setText(trackingDetails.optString(trackingDetails.length()-1));
            holder.status.setSelected(true);
            // Status "2" replaces that text with the last remarks detail when one exists, and
            // appends the pickup code to the address, passing the code and an orange colour to
            // Util.getSpannableString.
            if (status.equals("2")) {
                JSONArray details = item.optJSONObject("remarks").optJSONArray("details");
                if (details != null && details.length() > 0)
                    holder.status.setText(details.optString(details.length()-1));

                String pickupCode = item.optString("pickup_code");
                String description = String.format("%s\nPickup Code : %s", holder.deliveryDetailsView.getText().toString(), pickupCode);
                holder.deliveryDetailsView.setText(Util.getSpannableString(description, pickupCode, Color.parseColor("#FFA500")), TextView.BufferType.SPANNABLE);
            } else if (status.equals("3")) { // Dispatched
                holder.status.setText("In Transit");
            }
        }

        // This items is the order's product array, not the adapter field. updateItems rebuilds the
        // product rows from allItemsVisible, and the arrow is set to -90 when expanded and 90 when
        // collapsed, matching the toggle below.
        JSONArray items = item.optJSONArray("items");
        holder.updateItems();
        holder.more.setRotation(item.optBoolean("allItemsVisible") ? -90 : 90);
        // The expand control is INVISIBLE, so it keeps its space, when an order has one product.
        // The title reads "Items (3)" for three products and "Items " for one.
        holder.moreLayout.setVisibility(items.length() > 1 ? View.VISIBLE : View.INVISIBLE);
        holder.itemsTitle.setText(String.format("Items %s", items.length() > 1 ? String.format("(%d)", items.length()) : ""));

        // %.2f rounds to two decimals, e.g. a totalPrice of 1234.5 gives "Grand total ₹ 1234.50";
        // a missing totalPrice reads as NaN.
        holder.grandTotalView.setText(String.format("Grand total ₹ %.2f", item.optDouble("totalPrice")));
    }

    /**
     * Points both the full and the shown list at the same new array but does not notify the
     * RecyclerView, so the caller has to refresh or re-filter afterwards; selectedStore is kept.
     */
    public void updateItems(JSONArray itemList) {
        filteredItems = itemList;
        items = itemList;
    }

    /**
     * Holds one order card. item is reassigned on every bind, and the click listeners set once
     * here read it at click time, so they act on the order shown in the row when tapped.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView status;
        public JSONObject item;
        public TextView dateTimeView;
        public TextView paymentMethodView;
        public TextView deliveryDetailsView;
        public TextView orderNoView;
        public ImageView more;
        public Button readyToDispatchButton;
        public Button deliveredButton;
        public TextView itemsTitle;
        View moreLayout;
        LinearLayout itemList;
        private final TextView grandTotalView;

        public ViewHolder(View view) {
            super(view);
            status = view.findViewById(R.id.status);
            orderNoView = view.findViewById(R.id.orderNo);
            dateTimeView = view.findViewById(R.id.dateTime);
            paymentMethodView = view.findViewById(R.id.paymentMethod);
            grandTotalView = view.findViewById(R.id.grandTotal);
            deliveryDetailsView = view.findViewById(R.id.deliveryDetailsView);
            readyToDispatchButton = view.findViewById(R.id.readyToDispatch);
            deliveredButton = view.findViewById(R.id.delivered);
            itemList = view.findViewById(R.id.itemList);
            more = view.findViewById(R.id.more);
            moreLayout = view.findViewById(R.id.moreLayout);
            itemsTitle = view.findViewById(R.id.itemsTitle);

            readyToDispatchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collects the shipmentId of every product in the order into a JSON array,
                    // sent in string form together with the order_id; on success the returned
                    // array goes to the activity's showData to redraw the history.
                    JSONArray orderItems = item.optJSONArray("items");
                    JSONArray shipmentIds = new JSONArray();
                    for (int i = 0; i < orderItems.length(); i++) {
                        shipmentIds.put(orderItems.optJSONObject(i).optString("shipmentId"));
                    }

                    EarnpenseApi.markReadyToDispatch(context, shipmentIds.toString(), item.optString("order_id"), new EarnpenseArrayListener() {
                        @Override
                        public void onSuccess(JSONArray response) {
                            ((VendorHistoryActivity) context).showData(response);
                        }
                    });
                }
            });

            moreLayout.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // Rotation alternates between 90 and -90, with 90 meaning collapsed;
                           // each bind sets it from the order's flag.
                           more.setRotation(more.getRotation() == 90 ? -90 : 90);
                           try {
                               // Writing the flag back into the order object keeps the expanded
                               // state when the row is rebound, because filteredItems holds these
                               // same objects.
                               item.putOpt("allItemsVisible", more.getRotation() != 90);
                               updateItems();
                           } catch (Exception e) {
                           }
                       }
                   }
            );
        }

        /**
         * Clears and rebuilds the product rows: all products when allItemsVisible is true, else
         * only the first. A 1dp gray divider with 5dp margins above and below goes between rows
         * but not after the last, so three expanded products give three rows and two dividers.
         */
        public void updateItems() {
            JSONArray items = item.optJSONArray("items");
            itemList.removeAllViews();
            // A collapsed order always makes one pass; with an empty items array that entry is
            // null, the exception thrown while filling it is caught below and no row is added.
            int itemCount = item.optBoolean("allItemsVisible") ? items.length() : 1;
            for (int i = 0; i < itemCount; i++) {
                try {
                    View view = LayoutInflater.from(context).inflate(R.layout.vendor_history_item_details, null);
                    new ItemDetails(view).update(items.optJSONObject(i));
                    itemList.addView(view);
                    if (i + 1 < itemCount) {
                        View v = new View(context);
                        v.setBackgroundColor(context.getResources().getColor(R.color.gray_shade));
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
                        layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
                        layoutParams.bottomMargin = layoutParams.topMargin;
                        itemList.addView(v, layoutParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills one product row view; a new instance is made for each row in updateItems, so it holds
     * only the view lookups.
     */
    class ItemDetails {
        TextView pNameView, priceView, pQuantityView, totalPriceView;
        ImageView pImageView;

        public ItemDetails(View view) {
            pNameView = view.findViewById(R.id.nameView);
            pQuantityView = view.findViewById(R.id.quantityView);
            priceView = view.findViewById(R.id.priceView);
            pImageView = view.findViewById(R.id.imageView);
            totalPriceView = view.findViewById(R.id.totalPriceView);
        }

        public void update(JSONObject item) {
            pNameView.setText(item.optString("name"));
            pQuantityView.setText(context.getString(R.string.qty) + item.optString("ordered_quantity"));
            priceView.setText("₹" + item.optString("price"));
            // Line total is price × ordered_quantity as a money amount, e.g. 49.5 × 3 gives
            // "₹148.50". A quantity that is not an int counts as 0.
            totalPriceView.setText(Util.getPrice((float) (item.optDouble("price") * item.optInt("ordered_quantity"))));
            // Only the first product_images entry is used, as a path appended to a fixed base
            // address; Glide first shows a thumbnail at 0.2 of the full size. With no image the
            // view keeps its layout default.
            String imageUrl = null;
            JSONArray images = item.optJSONArray("product_images");
            if (images != null && images.length() > 0) {
                imageUrl = images.optString(0);
            }
            if (imageUrl != null && imageUrl.length() > 0) {
                Glide.with(context).load("https://api.shop.example/" + imageUrl).thumbnail(0.2f).into(pImageView);
            }
        }
    }
}
