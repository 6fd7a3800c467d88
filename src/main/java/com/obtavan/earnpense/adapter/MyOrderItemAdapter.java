/*
 * Shows the items of one order in a RecyclerView, sorted by deliveryCode so that items sharing a
 * code sit next to each other. Binding uses that adjacency to group items: the delivery code shows
 * only on the last row of a run and the separator line only on its first row. Because rows are
 * recycled, each conditionally set property has a branch that resets it. Tapping a row opens
 * MyOrderItemActivity with the order and the item as JSON strings, through the hosting
 * MyOrdersActivity.
 */
package com.obtavan.earnpense.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtavan.earnpense.MyOrderItemActivity;
import com.obtavan.earnpense.MyOrdersActivity;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderItemAdapter extends RecyclerView.Adapter<MyOrderItemAdapter.ViewHolder> {

    private Context context;
    /**
     * Holds the sorted copy built in the constructor, not the caller's array.
     */
    private JSONArray items;
    private JSONObject order;

    public MyOrderItemAdapter(Context context, JSONObject order, JSONArray items) {
        this.context = context;
        this.order = order;
        List<JSONObject> jsonObjects = new ArrayList<>();

        // The items are copied into a list so Collections.sort can reorder them; the caller's
        // JSONArray is left in its original order.
        for (int i = 0; i < items.length(); i++) {
            jsonObjects.add(items.optJSONObject(i));
        }
        // do sorting based on delivery -code
        Collections.sort(jsonObjects, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Codes are compared as strings, so "10" sorts before "9" and a missing code ("")
                // sorts first. Collections.sort is stable, so items with equal codes keep their
                // original order.
                String valA = a.optString("deliveryCode");
                String valB = b.optString("deliveryCode");

                return valA.compareTo(valB);
            }
        });
        // A new array is built from the sorted list, so later changes to the caller's array do not
        // reach this adapter.
        this.items = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            this.items.put(jsonObjects.get(i));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_order_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        JSONObject item = items.optJSONObject(position);

        holder.item = item;
        JSONArray images = item.optJSONArray("productImages");
        if (images != null && images.length() > 0) {
            String productImage = images.optString(0);
            Glide.with(context)
                    .load("https://api.orders.example/" + productImage)
                    .into(holder.productImageView);
        } else {
            // Clearing stops a recycled row from still showing the previous item's image.
            Glide.with(context).clear(holder.productImageView);
        }
        holder.productTitleView.setText(item.optString("name") + "\n" + item.optString("category"));
        holder.statusView.setText(item.optString("shipmentStatus"));
        String itemStatusCode = item.optString("shipmentStatusCode");

        if (itemStatusCode.equals("-1") || itemStatusCode.equals("-2")) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            // Copies the title's colors to undo the red that a recycled row may carry.
            holder.statusView.setTextColor(holder.productTitleView.getTextColors());
        }
        // Same run rule as in MyOrderAdapter. The constructor's sort ensures equal codes are
        // adjacent, so checking only the next row is enough.
        if (item.optInt("shipmentStatusCode") == 3) {
            String nextDeliveryCode = "";
            if (position < items.length() - 1) {// if next item has same delv code as the current item then dont show it
                nextDeliveryCode = items.optJSONObject(position + 1).optString("deliveryCode");
            }
            holder.codeView.setVisibility(View.VISIBLE);
            if (!nextDeliveryCode.equals(item.optString("deliveryCode"))) {
                holder.codeView.setText(Util.getSpannableString(context.getString(R.string.delv_code_) + item.optString("deliveryCode"), item.optString("deliveryCode"), Color.parseColor("#FFA500")));
            } else {
                holder.codeView.setVisibility(View.GONE);
            }
        } else {
            holder.codeView.setVisibility(View.GONE);
        }
        holder.orderedQuantityView.setText("Qty - " + item.optString("orderedQuantity"));
        holder.itemPriceView.setText("₹" + item.optString("price"));
        // Price times quantity, e.g. "20" with quantity 3 gives "₹ 60.00", using the default
        // locale's decimal separator.
        holder.totalPriceView.setText(String.format("₹ %.2f", item.optDouble("price") * item.optInt("orderedQuantity")));
        if (item.optInt("shipmentStatusCode") == 3) {// delivered item line visibility
            String previousDeliveryCode = "";
            if (position > 0) {// if previous item has same delv code as the current item then hide the line
                previousDeliveryCode = items.optJSONObject(position - 1).optString("deliveryCode");
            }
            // The line is hidden when the previous row shares this delivery code, so each run of
            // rows gets one line.
            holder.line.setVisibility(previousDeliveryCode.equals(item.optString("deliveryCode")) ? View.INVISIBLE : View.VISIBLE);
        } else {
            // Resets the line for rows whose status is not 3, since a recycled holder may have
            // hidden it.
            holder.line.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Context must be a MyOrdersActivity; the result returns under its SHOW_ITEM_REQ.
     */
    private void showOrder(JSONObject item) {

        // Both JSON objects travel as strings in the intent extras, and the receiving activity has
        // to parse them back.
        Intent intent = new Intent(context, MyOrderItemActivity.class);
        intent.putExtra("order", order.toString());
        intent.putExtra("orderItem", item.toString());
        ((MyOrdersActivity) context).startActivityForResult(intent, MyOrdersActivity.SHOW_ITEM_REQ);
    }

    /**
     * item is reassigned on every bind and read by the click listener at click time, so the tap
     * always uses the item currently shown.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView productImageView;
        public TextView productTitleView;
        public TextView statusView;
        public TextView totalPriceView;
        public TextView codeView;
        public TextView orderedQuantityView;
        public View line;
        public TextView itemPriceView;
        public JSONObject item;
        public ViewHolder(@NonNull View itemView) {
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
    }
}
