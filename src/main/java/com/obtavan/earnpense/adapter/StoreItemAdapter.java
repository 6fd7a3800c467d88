/*
 * Shows product items in a RecyclerView as grid cards or list rows, bound from a JSONArray of
 * product objects. The adapter keeps two arrays: items, the full list, and filteredItems, the list
 * that is displayed. getFilter either hands back the full list or builds a reordered copy, and
 * publishResults swaps that copy into filteredItems and refreshes every row. The grid flag picks
 * the layout through getItemViewType and onCreateViewHolder, and it also decides whether addToCart
 * is cast to a Button or an ImageView. Clicks call into the hosting activity, so that activity has
 * to be a BuyerBaseActivity for the casts to succeed.
 */
package com.obtavan.earnpense.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtavan.earnpense.BuyerBaseActivity;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreItemAdapter extends RecyclerView.Adapter<StoreItemAdapter.ViewHolder> implements Filterable {
    /**
     * The flag is read again on every bind and every view-type lookup. setGrid does not notify, so
     * rows already on screen keep their old layout until the list is refreshed.
     */
    private boolean grid;
    private Activity context;
    /**
     * Both arrays start out as the same instance. getItemCount and onBindViewHolder read only
     * filteredItems.
     */
    private JSONArray filteredItems, items;

    public StoreItemAdapter(Activity context, JSONArray items, boolean isGrid) {
        this.context = context;
        filteredItems = items;
        this.items = items;
        grid = isGrid;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // These three labels publish items itself, with no copy, so the display goes back
                // to the order the list arrived in.
                if (TextUtils.isEmpty(constraint) || "All".equals(constraint) || "Newest First".equals(constraint)) {
                    results.values = items;
                } else {
                    // Any other label that matches none of the sort branches below leaves this
                    // array empty. For example, a constraint "Rating" publishes an empty array,
                    // and getItemCount then returns 0.
                    JSONArray filteredList = new JSONArray();
                    // The sorts reorder a copy, so items keeps the newest-first order it came in.
                    JSONArray sorted = new JSONArray();
                    // The copy holds the same JSONObject references, so only its order is
                    // independent of items.
                    for (int i = 0; i < items.length(); i++) sorted.put(items.opt(i));
                    if ("Price -- Low to High".equals(constraint)) {
                        filteredList = Util.quickSort(sorted, 0, sorted.length() - 1, "price");
                    } else if ("Popularity".equals(constraint) || "Price -- High to Low".equals(constraint)) {
                        // Reverses the ascending order that quickSort gives, so the most popular or the
                        // dearest come first. For example, prices 10, 20, 30 show as 30, 20, 10.
                        JSONArray list = Util.quickSort(sorted, 0, sorted.length() - 1,
                                "Popularity".equals(constraint) ? "rating" : "price");
                        filteredList = new JSONArray();
                        // Walks the sorted array from the last index down to 0, which builds the
                        // reversed list.
                        for (int i = list.length() - 1; i >= 0; i--) {
                            filteredList.put(list.optJSONObject(i));
                        }
                    }
                    results.values = filteredList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter delivers this on the UI thread, so swapping the array and refreshing here
                // is done on the thread that owns the views.
                filteredItems = (JSONArray) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        int layout = R.layout.buyer_store_item_layout;
        // View type 0 is the grid, matching getItemViewType, and 1 is the list row.
        if (viewType == 0) layout = R.layout.buyer_store_item_grid_layout;

        return new ViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes filteredItems, so after a sort the same position can bind a
        // different product.
        JSONObject item = filteredItems.optJSONObject(position);
        holder.item = item;

        JSONArray productImages = item.optJSONArray("productImages");
        if (productImages != null && productImages.length() > 0) {
            String pic = productImages.optString(0);
            if (pic != null)
                Glide.with(context)
                        .load("https://api.shop.example/" + pic)
                        .thumbnail(0.2f)
                        .into(holder.item_imageview);
        } else {
            // Clearing cancels any Glide load still pending for this recycled holder, so a late
            // image from an earlier product cannot replace the default picture.
            Glide.with(context).clear(holder.item_imageview);
            holder.item_imageview.setImageResource(R.drawable.product_default_image);
        }
        holder.title_textview.setText(item.optString("productName"));
        holder.subTitle_textview.setText(item.optString("category"));
        holder.price_textview.setText("₹" + item.optString("price"));
        // Only the exact text "In Stock" counts as available. Any other value, or a missing field,
        // takes the out-of-stock branch.
        if (item.optString("inStock").equals("In Stock")) {
            holder.stock_textview.setText("In Stock");
            holder.stock_textview.setTextColor(context.getResources().getColor(R.color.green));
            // In the grid layout addToCart is a Button whose text tracks whether the product is
            // already in the cart. In the list layout it is an ImageView icon.
            if (isGrid()) {
                BuyerBaseActivity baseActivity = (BuyerBaseActivity) context;
                if (baseActivity.isItemAlreadyInCart(item)) {
                    ((Button) holder.addToCart).setText(Html.fromHtml("<span style='color:black;'>&#10004;</span> Added"));
                } else {
                    ((Button) holder.addToCart).setText("Add to Cart");
                }
            } else
                ((ImageView) holder.addToCart).setImageResource(R.drawable.sm_my_cart);
        } else {
            holder.stock_textview.setText("Out of Stock");
            holder.stock_textview.setTextColor(context.getResources().getColor(R.color.red));
            if (isGrid())
                ((Button) holder.addToCart).setText(context.getResources().getString(R.string.notify_me));
            else
                ((ImageView) holder.addToCart).setImageResource(R.drawable.notifications);

        }

        holder.ratingBar.setRating(Float.parseFloat(item.optString("rating")));
        // Visibility is reset first because a recycled holder may have had this view set to GONE
        // by an earlier product.
        holder.item_pType_view.setVisibility(View.VISIBLE);
        String productType = item.optString("productType");
        if (productType.equals("Veg")) holder.item_pType_view.setImageResource(R.drawable.veg);
        else if (productType.equals("Non-Veg")) holder.item_pType_view.setImageResource(R.drawable.non_veg);
        else holder.item_pType_view.setVisibility(View.GONE);
        holder.soldByView.setText("Sold by:\n" + item.optString("storeName") + ", " + item.optString("storeCity"));
        // Weight and unit are joined with no space, so "500" and "g" show as "500g".
        holder.quantity_textview.setText(item.optString("weight") + item.optString("weightUnit"));
    }

    @Override
    public int getItemCount() {
        return filteredItems == null ? 0 : filteredItems.length();
    }

    @Override
    public int getItemViewType(int position) {
        if (isGrid()) return 0;
        else return 1;
    }

    public JSONArray getItems() {
        return items;
    }

    public boolean isGrid() {
        return grid;
    }

    public void setGrid(boolean grid) {
        this.grid = grid;
    }

    /**
     * Nothing is notified here. The new list appears only after a notify call or a filter run.
     */
    public void updateItems(JSONArray items) {
        this.items = items;
        this.filteredItems = items;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView stock_textview;
        public TextView soldByView;
        public TextView title_textview, price_textview, quantity_textview;
        public TextView subTitle_textview;
        /**
         * Set on every bind. The click listeners read this field when a click happens, so they act
         * on whichever product is bound at that moment.
         */
        public JSONObject item;
        public ImageView item_imageview, item_pType_view;
        public View addToCart;
        public RatingBar ratingBar;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            item_imageview = itemView.findViewById(R.id.store_item_imageview);
            item_pType_view = itemView.findViewById(R.id.productType);
            title_textview = itemView.findViewById(R.id.store_item_title_textview);
            subTitle_textview = itemView.findViewById(R.id.store_item_subtitle_textview);
            soldByView = itemView.findViewById(R.id.soldBy);
            quantity_textview = itemView.findViewById(R.id.weight);
            price_textview = itemView.findViewById(R.id.store_item_price_textview);
            stock_textview = itemView.findViewById(R.id.store_item_stock_status);
            ratingBar = itemView.findViewById(R.id.store_item_ratingbar);
            addToCart = itemView.findViewById(R.id.store_item_addToCart);
            // Created once per holder, not once per bind, which is why the product comes from the
            // item field rather than being captured.
            addToCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BuyerBaseActivity) context).addItemToCart(item);
                }
            });
            itemView.findViewById(R.id.store_item_imageview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BuyerBaseActivity) context).showProduct(item);
                }
            });
            // A tap on the image and a tap anywhere on the row both open the product.
            itemView.findViewById(R.id.buyer_product_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BuyerBaseActivity) context).showProduct(item);
                }
            });
        }
    }
}
