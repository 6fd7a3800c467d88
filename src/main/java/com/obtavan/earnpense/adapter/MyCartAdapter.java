/*
 * Shows the shopping cart as a RecyclerView list of JSON cart rows, and lets each row change its
 * quantity, be removed, or be set aside. Rows come from a JSONArray held by the adapter, and the
 * ViewHolder's click listeners change them either locally or through EarnpenseApi, depending on
 * whether EarnpenseApi.userData is null. In the local case the adapter's own array is edited,
 * saved with Util.saveCartData and handed to MyCartActivity.refreshAdapter. In the server case the
 * activity is refreshed with the array the API returns. The context must be a MyCartActivity,
 * because binding and the row actions cast it to reach buyNowView or refreshAdapter.
 */
package com.obtavan.earnpense.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtavan.earnpense.MyCartActivity;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseArrayListener;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCartAdapter extends RecyclerView.Adapter<MyCartAdapter.ViewHolder>{

    /**
     * Cast to MyCartActivity for buyNowView and refreshAdapter, so it must be that activity.
     */
    private Context context;
    /**
     * Cart rows, each a JSONObject with string fields such as orderQuantity, quantity, price,
     * status and cartId. In the local case the ViewHolder actions change these objects in place
     * and then save this same array, so binding and the actions share it.
     */
    private JSONArray items;

    public MyCartAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Replaces the array with the one Util.removeItem returns for that position. Callers then
     * refresh the activity with it.
     */
    private void removeFromCart(int position){
        items = Util.removeItem(items,position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The holder keeps a reference to the bound row object, so the click listeners act on
        // whatever row is bound at the moment of the tap.
        JSONObject cartItem = items.optJSONObject(position);
        holder.item = cartItem;
        holder.titleView.setText(cartItem.optString("name"));
        // orderQuantity is the amount the shopper wants and quantity is the stock. Both are read
        // as strings and parsed. optString gives "" for a missing key, and parsing "" throws
        // NumberFormatException while binding.
        int product_quantity = Integer.parseInt(cartItem.optString("orderQuantity"));
        int database_quantity = Integer.parseInt(cartItem.optString("quantity"));

        // Minus is greyed at quantity 1 because decreaseQuantity ignores taps there. Plus is black
        // only while the order is below stock, which is the same test increaseQuantity uses. For
        // example, order 3 and stock 3 give a black minus and a grey plus.
        if(product_quantity == 1){
            holder.minus.setColorFilter(context.getResources().getColor(R.color.medium_gray));
        }else {
            holder.minus.setColorFilter(context.getResources().getColor(R.color.black));
        }

        if(product_quantity < database_quantity){
            holder.plus.setColorFilter(context.getResources().getColor(R.color.black));
        }else {
            holder.plus.setColorFilter(context.getResources().getColor(R.color.medium_gray));
        }

        // Concatenating with "" turns the int into text. setText(int) would instead treat the
        // number as a string resource id.
        holder.quantityView.setText(""+product_quantity);

        // Three independent checks each show the out-of-stock message and grey the activity's buy
        // button: ordering more than stock, an "Out of Stock" flag, or a status other than 1. Any
        // one is enough. A row that passes all three shows no message.
        holder.errorView.setText("");
        if(product_quantity > database_quantity){
            holder.errorView.setText(context.getString(R.string.this_item_is_currently_out_of_stock));
            ((MyCartActivity) context).buyNowView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        }

        if(cartItem.optString("inStock").equals("Out of Stock")){
            holder.errorView.setText(context.getString(R.string.this_item_is_currently_out_of_stock));
            ((MyCartActivity) context).buyNowView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        }

        // The status defaults to "1" when the key is absent, so rows without a status count as
        // active.
        int isActive = Integer.parseInt(cartItem.optString("status","1"));
        if(isActive != 1){
            holder.errorView.setText(context.getString(R.string.this_item_is_currently_out_of_stock));
            ((MyCartActivity) context).buyNowView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        }

        // (product_quantity * price)
        float productPrice = Float.parseFloat(cartItem.optString("price","0"));
        // The line total is unit price times quantity. For example, price 249.5 and quantity 2
        // give 499.0 before Util.getPrice formats it. A missing price falls back to "0".
        holder.priceView.setText(Util.getPrice(productPrice * product_quantity));
        // Shows the durability field followed by the word days, after a localized label.
        holder.deliveryView.setText(context.getString(R.string.durability2) + " " + cartItem.optString("durability") + " days");

        // Only the first image is loaded, as a path appended to the image host. A missing or empty
        // image array gets the bundled default drawable.
        JSONArray productImages = cartItem.optJSONArray("productImg");
        if(productImages != null && productImages.length() > 0) {
            String image_url = productImages.optString(0);
            if(image_url != null)
                Glide.with(context).load("https://api.shop.example/"+image_url).thumbnail(0.2f).into(holder.productImageView);
        }else
            holder.productImageView.setImageResource(R.drawable.product_default_image);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item_layout,parent,false);
        return new ViewHolder(view);
    }

    /**
     * Swaps in a new array but does not notify the RecyclerView of the change.
     */
    public void updateItems(JSONArray updatedItems){
        items = updatedItems;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView titleView;
        public TextView priceView;
        public TextView deliveryView;
        public TextView quantityView;
        public TextView errorView;
        public ImageView productImageView;
        public ImageView minus;
        public ImageView plus;
        /**
         * The row last bound to this holder. onBindViewHolder sets it and every click listener
         * reads it at tap time.
         */
        public JSONObject item;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.ci_product_title);
            priceView = itemView.findViewById(R.id.ci_product_price);
            deliveryView = itemView.findViewById(R.id.ci_product_delivery_status);
            quantityView = itemView.findViewById(R.id.quantity);
            errorView = itemView.findViewById(R.id.ci_error_view);
            productImageView = itemView.findViewById(R.id.ci_product_image);
            minus = itemView.findViewById(R.id.minus);
            plus = itemView.findViewById(R.id.plus);

            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decreaseQuantity(item);
                }
            });

            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    increaseQuantity(item);
                }
            });

            itemView.findViewById(R.id.save_later).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveLater(item);
                }
            });

            itemView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeItemFromCart(item);
                }
            });
        }

        /**
         * Does nothing at quantity 1 or below. Guests (userData null) get the decrement written
         * into the row object, which is the same object held in items, so saving items stores the
         * change. Signed-in users send the new quantity for the row's cartId to the server, and
         * the activity is refreshed with the cart array the server returns.
         */
        private void decreaseQuantity(JSONObject item) {
            int product_quantity = Integer.parseInt(item.optString("orderQuantity"));
            if(product_quantity > 1){
                if(EarnpenseApi.userData == null){
                    product_quantity-=1;
                    try {
                        item.put("orderQuantity",product_quantity);
                        Util.saveCartData(context,items);
                        ((MyCartActivity) context).refreshAdapter(items);
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    // Returning here keeps the guest path from also calling the API.
                    return;
                }
                String id = item.optString("cartId");
                // The new quantity is sent as text. For example, order 3 sends "2".
                EarnpenseApi.updateCartItemQuantity(context, id, ""+(product_quantity-1), new EarnpenseArrayListener() {
                    @Override
                    public void onSuccess(JSONArray cartItems) {
                        ((MyCartActivity) context).refreshAdapter(cartItems);
                    }
                });
            }
        }

        /**
         * Works like decreaseQuantity but is capped by stock. With order 4 and stock 5 it sets or
         * sends 5. With order 5 and stock 5 the tap does nothing.
         */
        private void increaseQuantity(JSONObject item) {
            int product_quantity = Integer.parseInt(item.optString("orderQuantity"));
            int database_quantity = Integer.parseInt(item.optString("quantity"));
            if(database_quantity > product_quantity){
                if(EarnpenseApi.userData == null){
                    product_quantity+=1;
                    try {
                        item.put("orderQuantity",product_quantity);
                        Util.saveCartData(context,items);
                        ((MyCartActivity) context).refreshAdapter(items);
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    return;
                }
                String id = item.optString("cartId");
                EarnpenseApi.updateCartItemQuantity(context, id, ""+(product_quantity+1), new EarnpenseArrayListener() {
                    @Override
                    public void onSuccess(JSONArray cartItems) {
                        ((MyCartActivity) context).refreshAdapter(cartItems);
                    }
                });
            }
        }

        /**
         * Guests remove the row by its adapter position and save the shortened array. Signed-in
         * users remove it on the server by cartId and refresh with the returned cart.
         */
        private void removeItemFromCart(JSONObject item) {
            if(EarnpenseApi.userData == null){
                // getAdapterPosition gives the holder's current position, which is used as the
                // index into items.
                int index = getAdapterPosition();
                removeFromCart(index);
                Util.saveCartData(context,items);
                ((MyCartActivity) context).refreshAdapter(items);
                return;
            }
            EarnpenseApi.removeCart(context, item.optString("cartId"), new EarnpenseArrayListener() {
                @Override
                public void onSuccess(JSONArray cartItems) {
                    ((MyCartActivity) context).refreshAdapter(cartItems);
                }
            });
        }

        /**
         * Drops the row from the adapter's array by position and refreshes the activity with that
         * array. Util.saveCartData and the API are not called here.
         */
        private void saveLater(JSONObject item) {
            int index = getAdapterPosition();
            removeFromCart(index);
            ((MyCartActivity) context).refreshAdapter(items);
        }
    }
}
