/*
 * Binds a JSON array of orders to RecyclerView rows; each row shows the order number, date, total
 * and a nested list of item views built by ViewHolder.updateItems. A row shows only the first item
 * until the expand control is tapped. The expanded state is written into the order JSON itself
 * under "allItemsVisible", so it survives when holders are recycled and rebound. The cancel button
 * appears only when the order code and every item's shipment code are "0" or "1". Tapping it runs
 * a confirmation dialog, then a reason dialog, then asks the hosting MyOrdersActivity to refetch.
 * Tapping an item opens MyOrderItemActivity through ItemDetailsLayout.
 */
package com.obtavan.earnpense.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtavan.earnpense.MyOrderItemActivity;
import com.obtavan.earnpense.MyOrdersActivity;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.dialog.AskReasonToCancelOrderDialog;
import com.obtavan.earnpense.dialog.ConfirmationDailog;
import com.obtavan.earnpense.utils.Util;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderAdapter extends RecyclerView.Adapter<MyOrderAdapter.ViewHolder> {

    /**
     * Each element is read as an object with orderId, timestamp, totalAmount, items and
     * orderStatusCode; the adapter also writes "allItemsVisible" back into these same objects.
     */
    private JSONArray orders;
    /**
     * Used for inflation, dialogs and Glide, and cast to MyOrdersActivity for refreshing and item
     * navigation, so it has to be that activity.
     */
    private Context context;

    public MyOrderAdapter(Context context, JSONArray orders) {
        this.context = context;
        this.orders = orders;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The parent is passed so the row gets its layout params, but attachToRoot is false
        // because RecyclerView attaches rows itself.
        View orderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_order_layout, parent, false);

        return new ViewHolder(orderView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        JSONObject order = orders.optJSONObject(position);
        // Must be assigned before holder.updateItems() below, which reads holder.order rather than
        // taking a parameter.
        holder.order = order;
        holder.orderIdView.setText("Order no : " + order.optString("orderId"));
        // Expects exactly two space-separated parts: a yyyy-MM-dd date, reformatted to dd-MM-yyyy,
        // and a time given to Util.getTimeIn12HrFormat; any other shape leaves the date view
        // unchanged.
        String[] dateTime = order.optString("timestamp").split(" ");
        if (dateTime != null && dateTime.length == 2) {
            holder.orderDateView.setText(Util.getDate(dateTime[0], "yyyy-MM-dd", "dd-MM-yyyy") + ", " + Util.getTimeIn12HrFormat(dateTime[1]));
        }
        holder.totalPriceView.setText(String.format(Locale.US, "Total Price : ₹" + order.optString("totalAmount")));
        JSONArray items = order.optJSONArray("items");
        holder.updateItems();
        // The rotation encodes the expanded state: -90 means expanded and 90 means collapsed. The
        // click handler in ViewHolder reads it back to toggle.
        holder.more.setRotation(order.optBoolean("allItemsVisible") ? -90 : 90);
        // The toggle only makes sense with more than one item; INVISIBLE rather than GONE keeps
        // its space in the row.
        holder.moreLayout.setVisibility(items.length() > 1 ? View.VISIBLE : View.INVISIBLE);
        // order cancel option
        boolean shouldShowCancelButton = canCancelCompleteOrder(items);
        String orderStatusCode = order.optString("orderStatusCode");
        // Both levels must allow cancelling. For example, order code "1" with item codes "0" and
        // "3" hides the button because the second item fails canCancelCompleteOrder.
        if (shouldShowCancelButton && (orderStatusCode.equals("0") || orderStatusCode.equals("1"))) {
            holder.cancelOrderButton.setVisibility(View.VISIBLE);
        } else {
            holder.cancelOrderButton.setVisibility(View.GONE);
        }
    }

    /**
     * It checks whether all items in order can be cancelled.
     *
     * @param items items in order
     * @return true if all items have the status to cancel.
     */
    private boolean canCancelCompleteOrder(JSONArray items) {
        // An empty array returns true. A missing shipmentStatusCode reads as "" and fails the
        // check.
        for (int j = 0; j < items.length(); j++) {
            JSONObject item = items.optJSONObject(j);
            String itemStatusCode = item.optString("shipmentStatusCode");
            if (!itemStatusCode.equals("0") && !itemStatusCode.equals("1")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return orders.length();
    }

    /**
     * Cancel order
     *
     * @param order order item
     */
    private void cancelOrder(final JSONObject order) {
        // Cancelling takes two steps: after confirmation, the reason dialog gets the orderId and a
        // null second argument. The list is refetched only when that dialog reports onSuccess.
        ConfirmationDailog dailog = new ConfirmationDailog(context, context.getString(R.string.are_you_sure), context.getString(R.string.you_want_to_cancel_this_order), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AskReasonToCancelOrderDialog reasonDialog = new AskReasonToCancelOrderDialog(context, order.optString("orderId"), null, new EarnpenseListener() {
                    @Override
                    public void onSuccess() {
                        ((MyOrdersActivity) context).fetchOrderHistory();
                    }
                });
                reasonDialog.show();
            }
        });
        dailog.show();
    }

    /**
     * Replace the previous orders pojo array to new one
     *
     * @param orders {JSONArray} new orders array
     */
    public void updateItems(JSONArray orders) {
        // Only swaps the reference; the caller has to notify the adapter for rows to redraw.
        this.orders = orders;
    }

    /**
     * Listeners are attached once in the constructor but read the order field at click time, so
     * they act on whichever order is currently bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView orderIdView;
        public TextView orderDateView;
        public TextView totalPriceView;
        public Button cancelOrderButton;
        public JSONObject order;
        public LinearLayout itemsLayout;
        private final View moreLayout;
        private final View more;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            orderIdView = itemView.findViewById(R.id.orderId);
            orderDateView = itemView.findViewById(R.id.orderDate);
            totalPriceView = itemView.findViewById(R.id.totalPriceView);
            cancelOrderButton = itemView.findViewById(R.id.cancelOrder);
            itemsLayout = itemView.findViewById(R.id.itemsLayout);
            moreLayout = itemView.findViewById(R.id.moreLayout);
            more = itemView.findViewById(R.id.more);
            cancelOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelOrder(order);
                }
            });
            moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between 90 and -90. The new state is stored as expanded = (rotation !=
                    // 90) and the items are rebuilt; for example, 90 becomes -90, stores true, and
                    // all items are shown.
                    more.setRotation(more.getRotation() == 90 ? -90 : 90);
                    // putOpt declares JSONException, which is why the update sits in a try block.
                    try {
                        order.putOpt("allItemsVisible", more.getRotation() != 90);
                        updateItems();
                    } catch (Exception e) {

                    }
                }
            });
        }

        private void updateItems() {

            JSONArray items = order.optJSONArray("items");
            // The holder may be recycled from another order, so old item views are removed before
            // rebuilding.
            itemsLayout.removeAllViews();
            // Shows all items when expanded, otherwise only index 0.
            int count = order.optBoolean("allItemsVisible") ? items.length() : 1;

            for (int i = 0; i < count; i++) {
                try {
                    // Inflated with a null parent, so the item layout's root params are dropped
                    // and itemsLayout applies defaults on addView.
                    View view = LayoutInflater.from(context).inflate(R.layout.my_order_item_layout, null);
                    // A fresh helper per item, not managed by RecyclerView. It gets the whole
                    // items array so it can compare neighbouring deliveryCode values.
                    new ItemDetailsLayout(view).update(order, items, i);
                    itemsLayout.addView(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Extends RecyclerView.ViewHolder only to hold references to one inflated item view. It stays
     * alive through that view's click listener.
     */
    public class ItemDetailsLayout extends RecyclerView.ViewHolder {

        public ImageView productImageView;
        public TextView productTitleView;
        public TextView statusView;
        public TextView totalPriceView;
        public TextView codeView;
        private JSONObject order;
        public TextView orderedQuantityView;
        public View line;
        public TextView itemPriceView;
        public JSONObject item;

        public ItemDetailsLayout(@NonNull View itemView) {
            super(itemView);
            productImageView = itemView.findViewById(R.id.productImage);
            productTitleView = itemView.findViewById(R.id.productTitle);
            statusView = itemView.findViewById(R.id.productStatus);
            totalPriceView = itemView.findViewById(R.id.productPrice);
            codeView = itemView.findViewById(R.id.code);
            orderedQuantityView = itemView.findViewById(R.id.orderedQuantity);
            line = itemView.findViewById(R.id.line);
            itemPriceView = itemView.findViewById(R.id.itemPrice);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrder(item);
                }
            });
        }

        private void showOrder(JSONObject orderItem) {

            // Passes the order and the item as JSON strings. Context must be a MyOrdersActivity,
            // and the result returns under its SHOW_ITEM_REQ.
            Intent intent = new Intent(context, MyOrderItemActivity.class);
            intent.putExtra("order", order.toString());
            intent.putExtra("orderItem", orderItem.toString());
            ((MyOrdersActivity) context).startActivityForResult(intent, MyOrdersActivity.SHOW_ITEM_REQ);
        }

        public void update(JSONObject order, JSONArray items, int position) {

            // item and order are kept in fields because the click listener needs them later.
            item = items.optJSONObject(position);
            this.order = order;
            JSONArray images = item.optJSONArray("productImages");
            if (images != null && images.length() > 0) {
                String productImage = images.optString(0);
                Glide.with(context)
                        .load("https://api.orders.example/" + productImage)
                        .into(productImageView);
            }
            productTitleView.setText(item.optString("name") + "\n" + item.optString("category"));
            statusView.setText(item.optString("shipmentStatus"));

            String itemStatusCode = item.optString("shipmentStatusCode");

            // No reset branch is needed here because each view is freshly inflated.
            if (itemStatusCode.equals("-1") || itemStatusCode.equals("-2")) {
                statusView.setTextColor(context.getResources().getColor(R.color.red));
            }
            // optInt also parses the string "3". The delivery code shows only on the last item of
            // a consecutive run sharing it; with codes A, A, B, it appears at index 1 and 2 and is
            // hidden at index 0.
            if (item.optInt("shipmentStatusCode") == 3) {
                String nextDeliveryCode = "";
                if (position < items.length() - 1) {// if next item has same delv code as the current item then dont show it
                    nextDeliveryCode = items.optJSONObject(position + 1).optString("deliveryCode");
                }
                codeView.setVisibility(View.VISIBLE);
                if (!nextDeliveryCode.equals(item.optString("deliveryCode"))) {
                    codeView.setText(Util.getSpannableString(context.getString(R.string.delv_code_) + item.optString("deliveryCode"), item.optString("deliveryCode"), Color.parseColor("#FFA500")));
                } else {
                    codeView.setVisibility(View.GONE);
                }
            } else {
                codeView.setVisibility(View.GONE);
            }
            orderedQuantityView.setText("Qty - " + item.optString("orderedQuantity"));
            itemPriceView.setText("₹" + item.optString("price"));
            // Line total is price times quantity to two decimals; price "49.5" with quantity 2
            // gives "₹ 99.00". The separator follows the default locale.
            totalPriceView.setText(String.format("₹ %.2f", item.optDouble("price") * item.optInt("orderedQuantity")));
            if (item.optInt("shipmentStatusCode") == 3) {// delivered item line visibility
                String previousDeliveryCode = "";
                // With codes A, A, B the line shows above index 0 and 2 and is hidden at index 1.
                // For items with other status codes, the line keeps its layout default.
                if (position > 0) {// if previous item has same delv code as the current item then hide the line
                    previousDeliveryCode = items.optJSONObject(position - 1).optString("deliveryCode");
                }
                line.setVisibility(previousDeliveryCode.equals(item.optString("deliveryCode")) ? View.INVISIBLE : View.VISIBLE);
            }

        }
    }
}
