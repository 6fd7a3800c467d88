/*
 * Shows package records from a JSON array as selectable cards, each with creator, size, delivery,
 * pickup, totals and a list of contained items. Checked rows are tracked by adapter position in
 * one selection list that all view holders share. Each checkbox change updates that list, capped
 * at limitForSelection, and rewrites the activity title as a "count/limit" suffix. The item list
 * inside a card is rebuilt by ViewHolder.updateItems. It shows only the first entry unless the
 * package's allItemsVisible flag is set, and the expand control writes that flag back into the
 * package JSON so the state survives rebinding.
 */
package com.obtavan.earnpense.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPackageAdapter extends RecyclerView.Adapter<MyPackageAdapter.ViewHolder> {

    public Activity context;
    private JSONArray items;
    /**
     * Adapter positions of checked rows, in the order they were checked. getSelectedItems returns
     * this same list, so callers see later changes.
     */
    ArrayList<Integer> selectedItems = new ArrayList<>();
    /**
     * Upper bound on checked rows. With zero, every attempt to check a box is reverted.
     */
    private int limitForSelection;

    public MyPackageAdapter(Activity context, JSONArray items,int limitForSelection) {
        this.context = context;
        this.items = items;
        this.limitForSelection=limitForSelection;
        // The selection is empty here, so the title starts with a count of zero, for example
        // "(0/3)" for a limit of three.
        context.setTitle(context.getString(R.string.package_details)+" ("+selectedItems.size()+"/"+limitForSelection+")");
    }

    @Override
    public int getItemCount() {
        return items.length();
    }


    public ArrayList<Integer> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject item = items.optJSONObject(position);
        holder.item=item;
        String path=item.optString("creatorProfilePic");
        // optString gives "" for a missing key and the text "null" for a JSON null, so both fall
        // through to the default picture.
        if(path!=null&&!path.equals("null")&&path.length()>0) {
            // The stored path is relative and is appended to the API host. thumbnail(0.2f) first
            // shows a fifth-size preview while the full image loads.
            Glide.with(context).load("https://api.host.example/"+path).thumbnail(0.2f).into(holder.profile_imageView);
        }else {
            // Clearing cancels any load still pending from a recycled holder, so it cannot
            // overwrite the default picture.
            Glide.with(context).clear(holder.profile_imageView);
            holder.profile_imageView.setImageResource(R.drawable.default_dp);
        }
        holder.name_textView.setText(item.optString("creatorName"));
        // Only the exact strings Small, Medium and Large are mapped. Any other value, including a
        // missing key, shows the extra-large label.
        if(item.optString("pkgSize").equals("Small"))
            holder.package_size_textView.setText(context.getResources().getString(R.string.small));
        else if(item.optString("pkgSize").equals("Medium"))
            holder.package_size_textView.setText(context.getResources().getString(R.string.medium));
        else if(item.optString("pkgSize").equals("Large"))
            holder.package_size_textView.setText(context.getResources().getString(R.string.large));
        else
            holder.package_size_textView.setText(context.getResources().getString(R.string.extra_large));

        String deliveryLocation=item.optString("deliveryLocation");
        String deliveryDate=item.optString("deliveryDate");
        String weight=item.optString("pkgWeight");
        String weightUnit=item.optString("pkgWeightUnit");


        holder.product_details_textView.setText("Delivery Loc : "+deliveryLocation+"\nDelivery Date : "+deliveryDate+"\nPackage Weight : "+weight+weightUnit);
        // Visibility depends on whether the key exists, but the text is always set. Without a
        // price the view holds just "₹" and stays hidden.
        holder.price_textview.setVisibility(item.has("approxProductPrice") ? View.VISIBLE:View.GONE);
        holder.price_textview.setText("₹"+item.optString("approxProductPrice"));
        // Changing the checked state here also fires the listener set in the ViewHolder
        // constructor, which ignores a state that the selection already holds.
        holder.checkbox.setChecked(selectedItems.contains(position));
        String consignorName=item.optString("consignorName");
        String consignorAddress=item.optString("consignorAddress");

        // Reformats the pickup date from the year-month-day pattern to day-month-year using the
        // two patterns passed in.
        String date=Util.getDate(item.optString("pickupDate"),"yyyy-MM-dd","dd-MM-yyyy");

        holder.pickup_details_textview.setText(consignorName+"\n"+consignorAddress+"\nPickup date : "+date);
        holder.packageId.setText(String.format("Package Id - %s",item.optString("packageId")));
        holder.totalWeight.setVisibility(item.has("totalWeight") ? View.VISIBLE : View.GONE);
        holder.totalAmount.setVisibility(item.has("totalPrice") ? View.VISIBLE : View.GONE);
        // The total weight uses the package weight unit, because the item has no separate
        // total-weight unit.
        holder.totalWeight.setText("Total Weight - "+item.optString("totalWeight")+item.optString("pkgWeightUnit"));
        holder.totalAmount.setText("Total Price - "+item.optString("totalPrice")+item.optString("priceUnit"));
        JSONArray arr = item.optJSONArray("items");
        // Rebuilds the item list from holder.item, so this call depends on holder.item being
        // assigned earlier in this method.
        holder.updateItems();
        // A rotation of -90 marks the expanded state and 90 the collapsed one. The moreLayout
        // click listener flips between exactly these two values.
        holder.more.setRotation(item.optBoolean("allItemsVisible") ? -90 : 90);
        // INVISIBLE keeps the control's space in the layout when there is only one item.
        holder.moreLayout.setVisibility(arr.length()>1?View.VISIBLE:View.INVISIBLE);
        // With three items this reads "Items (3)". With one item the count is left out.
        holder.itemsTitle.setText(String.format("Items %s",arr.length()>1?String.format("(%d)",arr.length()):""));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.package_details_item_layout, parent, false);

        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView profile_imageView;
        TextView name_textView;
        TextView package_size_textView;
        TextView product_details_textView;
        TextView price_textview;
        TextView pickup_details_textview;
        CheckBox checkbox;
        private final TextView packageId;
        private final TextView totalWeight;
        private final TextView totalAmount;
        LinearLayout itemList;
        public ImageView more;
        View moreLayout;
        JSONObject item;
        private final TextView itemsTitle;

        ViewHolder(View itemView) {
            super(itemView);
            packageId=itemView.findViewById(R.id.pd_packageId);
            totalAmount=itemView.findViewById(R.id.total_amount);
            totalWeight=itemView.findViewById(R.id.total_weight);
            profile_imageView=itemView.findViewById(R.id.pd_profile_imageview);
            name_textView=itemView.findViewById(R.id.pd_name);
            package_size_textView=itemView.findViewById(R.id.pd_package_size);
            product_details_textView=itemView.findViewById(R.id.pd_product_details);
            pickup_details_textview=itemView.findViewById(R.id.pickup_details);
            price_textview=itemView.findViewById(R.id.pd_price);
            checkbox=itemView.findViewById(R.id.checkbox);
            itemList = itemView.findViewById(R.id.itemList);
            more = itemView.findViewById(R.id.more);
            moreLayout = itemView.findViewById(R.id.moreLayout);
            itemsTitle = itemView.findViewById(R.id.itemsTitle);

            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Returns when the new state already matches the selection. This covers
                    // changes made by setChecked during binding and the revert made below.
                    if (isChecked == selectedItems.contains(getAdapterPosition())) {
                        return;
                    }
                    // At the limit, a new check is undone. For example, with a limit of 2 and two
                    // rows selected, checking a third row fires this listener again with false,
                    // and that call returns early at the check above.
                    if(selectedItems.size()>=limitForSelection&&isChecked){
                        checkbox.setChecked(false);
                    }else{
                        int pos = getAdapterPosition();
                        if (isChecked) {

                            selectedItems.add(pos);

                        } else {
                            // The cast selects remove(Object), which removes the position value.
                            // Without it, remove(int) would remove whatever entry sits at that
                            // index.
                            selectedItems.remove((Integer) pos);

                        }
                        System.out.println(selectedItems);

                        context.setTitle(context.getString(R.string.package_details) + " ("+selectedItems.size() + "/" + limitForSelection+")");
                    }
                }
            });

            moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between the two rotations. The flag stored next is derived from the
                    // new rotation, where anything other than 90 means expanded.
                    more.setRotation(more.getRotation()==90?-90:90);
                    try {
                        // The flag is stored in the package JSON itself, so onBindViewHolder
                        // restores the same expanded state after the row is recycled.
                        item.putOpt("allItemsVisible",more.getRotation()!=90);
                        updateItems();
                    } catch (Exception e) {

                    }
                }
            });

        }

        /**
         * Clears itemList and inflates one row per displayed entry, with a divider between rows.
         * All entries are shown when allItemsVisible is true, otherwise only the first.
         */
        public void updateItems() {

            JSONArray arr = item.optJSONArray("items");

            itemList.removeAllViews();

            int len = item.optBoolean("allItemsVisible")?arr.length():1;

            for (int i = 0; i < len; ) {
                // A fresh view and ItemLayout are created on every call. Nothing is reused between
                // rebuilds.
                View view = LayoutInflater.from(context).inflate(R.layout.traveler_package_layout, null);
                ItemLayout itemLayout = new ItemLayout(view);
                itemLayout.update(arr.optJSONObject(i));
                itemList.addView(view);
                i++;
                // divider between consecutive items
                if(i<len) {
                    View viewDivider = new View(context);
                    viewDivider.setBackgroundColor(context.getResources().getColor(R.color.gray_shade));
                    // The 1dp height and the 5dp margins below are converted to pixels. At a
                    // density of 2 they become 2px and 10px.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
                    layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
                    layoutParams.bottomMargin = layoutParams.topMargin;
                    itemList.addView(viewDivider, layoutParams);
                }
            }

        }
    }

    /**
     * Binds one entry of a package's items array to an inflated item row: its title, its category
     * and a picture.
     */
    class ItemLayout{
        TextView pkgTitle, pkgCategory;
        ImageView imageView;

        public ItemLayout(View view) {
            pkgTitle = view.findViewById(R.id.pkgTitle);
            pkgCategory = view.findViewById(R.id.pkgCategory);
            imageView = view.findViewById(R.id.pd_product_image);
        }

        /**
         * Tries unboxedPic, then boxedPic, then widePic, and loads the first that is non-empty and
         * not "null". When none qualifies, the freshly inflated image view keeps its layout
         * default.
         */
        public void update(JSONObject item) {
            pkgTitle.setText(item.optString("pkgTitle"));
            pkgCategory.setText(item.optString("pkgCategory"));
            String path=item.optString("unboxedPic");
            if(path!=null&&!path.equals("null")&&path.length()>0) {
                Glide.with(context).load("https://api.host.example/"+path).thumbnail(0.2f).into(imageView);
            } else {
                path=item.optString("boxedPic");
                if(path!=null&&!path.equals("null")&&path.length()>0) {
                    Glide.with(context).load("https://api.host.example/"+path).thumbnail(0.2f).into(imageView);
                }else {
                    path=item.optString("widePic");
                    if(path!=null&&!path.equals("null")&&path.length()>0) {
                        Glide.with(context).load("https://api.host.example/"+path).thumbnail(0.2f).into(imageView);
                    }
                }
            }

        }
    }

    /**
     * Only swaps the backing array. Selection positions are kept, and the list refreshes only when
     * the caller notifies the adapter.
     */
    public void updateItems(JSONArray items) {
        this.items = items;
    }

    /**
     * Returns null for a position that is out of range or not an object.
     */
    public JSONObject getItem(int position) {
        return  items.optJSONObject(position);
    }
}
