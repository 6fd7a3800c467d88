/*
 * Lists the user's delivery demands (packages) in a RecyclerView, with a status filter, a traveler
 * panel that expands and collapses, and a popup menu on each row. Two arrays are kept. items is
 * the full list and filteredItems is the one shown. The Filter reads items, and publishResults
 * replaces filteredItems, notifies the list and switches the host activity between its empty view
 * and its RecyclerView. Binding maps each demand's status object to a label using the same four
 * cases the filter matches on, so filter labels and row titles line up. The filter casts context
 * to CreateDemandHistoryActivity and the edit action casts it to Activity.
 */
package com.obtavan.earnpense.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obtavan.earnpense.CreateDemandActivity;
import com.obtavan.earnpense.CreateDemandHistoryActivity;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.dialog.DemandDetailsDialog;
import com.obtavan.earnpense.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCdhItemAdapter extends RecyclerView.Adapter<MyCdhItemAdapter.ViewHolder> implements Filterable {
    /**
     * Used for Glide, resources and the popup, and cast to the host activity by the filter and the
     * edit action.
     */
    private Context context;
    /**
     * The full, unfiltered list of demands. The filter always reads from this array.
     */
    private JSONArray items;
    /**
     * The array actually bound to rows. getItemCount and onBindViewHolder read only this one.
     */
    private JSONArray filteredItems;

    /**
     * Both fields start as the same array, so before any filtering every demand is shown.
     */
    public MyCdhItemAdapter(Context context, JSONArray packages) {
        this.context = context;
        this.filteredItems = packages;
        this.items = packages;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is returned on each call. Android's Filter runs performFiltering off the
        // main thread and publishResults on it, which is why the view changes happen only in
        // publishResults.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // An empty query or "All" returns the full items array itself rather than a copy.
                if(TextUtils.isEmpty(charSequence) || "All".equals(charSequence)) {
                    filterResults.values = items;
                    return filterResults;
                }
                JSONArray filtered = new JSONArray();
                for(int i=0; i<items.length(); i++){
                    JSONObject demand = items.optJSONObject(i);
                    JSONObject status = demand.optJSONObject("status");
                    // A status counts as unset when the object is missing, has no keys, or its
                    // status field is the text "null". Such demands match only the "In Progress"
                    // label.
                    if(status == null || status.length() == 0 || "null".equals(status.optString("status"))){
                        if(charSequence.equals("In Progress"))
                            filtered.put(demand);
                    }else {
                        // Each label matches one status code. Pickup Remaining matches
                        // PICKUP_ASSIGNED, Package-In-Transit matches PACKAGE_PICKEDUP, and
                        // Package Delivered matches PACKAGE_DELIVERED. A demand with any other
                        // code matches no label here and appears only under All.
                        if(charSequence.equals("Pickup Remaining") && "PICKUP_ASSIGNED".equals(status.optString("status")))
                            filtered.put(demand);
                        else if(charSequence.equals("Package-In-Transit") && "PACKAGE_PICKEDUP".equals(status.optString("status")))
                            filtered.put(demand);
                        else if(charSequence.equals("Package Delivered") && "PACKAGE_DELIVERED".equals(status.optString("status")))
                            filtered.put(demand);
                    }
                }
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown array and redraws before the visibility switch below.
                filteredItems = (JSONArray) filterResults.values;
                notifyDataSetChanged();
                // With zero matches the activity's empty view replaces the list. With one or more
                // matches the list is shown again.
                if(filteredItems.length() > 0) {
                    ((CreateDemandHistoryActivity) context).defaultView.setVisibility(View.GONE);
                    ((CreateDemandHistoryActivity) context).recyclerView.setVisibility(View.VISIBLE);
                }else {
                    ((CreateDemandHistoryActivity) context).defaultView.setVisibility(View.VISIBLE);
                    ((CreateDemandHistoryActivity) context).recyclerView.setVisibility(View.GONE);
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return filteredItems.length();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject item = filteredItems.optJSONObject(position);
        holder.item = item;

        // Uses the same unset test and code-to-label mapping as the filter. An unrecognised code
        // is shown as its raw text.
        JSONObject status = item.optJSONObject("status");
        if(status == null || status.length() == 0 || "null".equals(status.optString("status")))
            holder.title.setText("In Progress");
        else {
            if ("PICKUP_ASSIGNED".equals(status.optString("status")))
                holder.title.setText("Pickup Remaining");
            else if ("PACKAGE_PICKEDUP".equals(status.optString("status")))
                holder.title.setText("Package-In-Transit");
            else if ("PACKAGE_DELIVERED".equals(status.optString("status")))
                holder.title.setText("Package Delivered");
            else
                holder.title.setText(status.optString("status"));
        }

        // Shows the packageId value after a fixed "Package Id - " prefix.
        holder.packageId.setText(String.format("Package Id - %s",item.optString("packageId")));
        holder.item_name.setText(item.optString("packageTitle"));
        holder.item_category.setText(item.optString("packageCategory"));

        // The amount shown is the approximate product price plus the delivery charge, e.g. 1200 +
        // 150 = 1350 before formatting. A missing or non-numeric part counts as 0.
        float approxProductPrice = (float) item.optDouble("approxProductPrice", 0);
        float deliveryCharge = (float) item.optDouble("deliveryCharge", 0);
        holder.item_amount.setText(Util.getPrice(approxProductPrice+deliveryCharge));

        // Images are tried in order: unboxedPic, then widePic, then boxedPic. If all are empty,
        // the view is cleared.
        String unboxedPic = item.optString("unboxedPic");
        // The first non-empty picture field wins. optString returns "" for an absent key, so the
        // length check is what skips missing pictures.
        if(unboxedPic != null && unboxedPic.length()>0) {
            Glide.with(context).load("https://api.shop.example/" + unboxedPic).thumbnail(0.2f).into(holder.item_image);
        }else {
            String widePic = item.optString("widePic");
            if(widePic != null && widePic.length()>0) {
                Glide.with(context).load("https://api.shop.example/" + widePic).thumbnail(0.2f).into(holder.item_image);
            }else {
                String boxedPic = item.optString("boxedPic");
                if(boxedPic != null && boxedPic.length()>0) {
                    Glide.with(context).load("https://api.shop.example/" + boxedPic).thumbnail(0.2f).into(holder.item_image);
                }else {
                    // Clearing stops a recycled holder from keeping the previous row's image.
                    Glide.with(context).clear(holder.item_image);
                }
            }
        }
        // The quantity text is always 1, whatever the demand holds.
        holder.item_quantity.setText("Qty : "+1);

        // Assigned Traveler Info
        JSONObject assignedTraveler = item.optJSONObject("assignedTo");
        // With no assignedTo object, both the details panel and the arrow that opens it are
        // hidden. With a traveler, only the arrow is made visible, and the panel keeps the
        // visibility this holder already had.
        if(assignedTraveler == null){
            holder.bottom_traveler_layout.setVisibility(View.GONE);
            holder.arrow_layout.setVisibility(View.GONE);
        }else {
            holder.arrow_layout.setVisibility(View.VISIBLE);
            String profile_pic = assignedTraveler.optString("profile_pic");
            if(profile_pic != null && profile_pic.length()>0) {
                // Absolute http(s) URLs are used as they are. Relative paths are appended to the
                // image host.
                if (!profile_pic.startsWith("http")) {
                    profile_pic = "https://api.shop.example/" + profile_pic;
                }
                // default_dp is shown while the picture loads. It is also set directly when there
                // is no picture path.
                Glide
                        .with(context)
                        .load(profile_pic)
                        .thumbnail(0.2f)
                        .apply(new RequestOptions().placeholder(R.drawable.default_dp))
                        .into(holder.traveler_image);
            }else
                holder.traveler_image.setImageResource(R.drawable.default_dp);

            holder.traveler_name.setText(assignedTraveler.optString("travelerName"));

            holder.dep_city.setText(assignedTraveler.optString("departureLocation"));
            holder.arr_city.setText(assignedTraveler.optString("arrivalLocation"));
            // Util.getDate is given the dates as yyyy-MM-dd, and its result is displayed in
            // dd-MM-yyyy order.
            holder.dep_date.setText(Util.getDate(assignedTraveler.optString("departureDate"),"yyyy-MM-dd","dd-MM-yyyy"));
            holder.arr_date.setText(Util.getDate(assignedTraveler.optString("arrivalDate"),"yyyy-MM-dd","dd-MM-yyyy"));
        }

        // pickupCode takes priority over deliveryCode when both keys exist. Only the code part of
        // the text is coloured, through Util.getSpannableString. With neither key, the code view
        // is hidden.
        if(item.has("pickupCode")){
            holder.codeView.setVisibility(View.VISIBLE);
            String code = item.optString("pickupCode");
            String codeValue = context.getString(R.string.pick_code_)+code;
            holder.codeView.setText(Util.getSpannableString(codeValue,code,Color.parseColor("#FFA500")), TextView.BufferType.SPANNABLE);
        }else if(item.has("deliveryCode")){
            holder.codeView.setVisibility(View.VISIBLE);
            String code = item.optString("deliveryCode");
            String codeValue = context.getString(R.string.delv_code_)+code;
            holder.codeView.setText(Util.getSpannableString(codeValue,code,Color.parseColor("#FFA500")), TextView.BufferType.SPANNABLE);
        }else
            holder.codeView.setVisibility(View.GONE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_cdh_item_layout,parent,false);
        return new ViewHolder(view);
    }

    /**
     * Resets both arrays to the new list, which drops any active filter. The RecyclerView is not
     * notified here.
     */
    public void updateItems(JSONArray packages){
        filteredItems = packages;
        items = packages;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The demand bound to this holder, read by the side menu when it is tapped.
         */
        public JSONObject item;
        public TextView title;
        private final TextView packageId;
        public TextView item_name;
        public TextView item_category;
        public TextView item_amount;
        public TextView codeView;
        public ImageView item_image;
        public TextView item_quantity;

        public ImageView traveler_image;
        public TextView traveler_name;
        public TextView dep_city;
        public TextView arr_city;
        public TextView dep_date;
        public TextView arr_date;
        /**
         * The traveler details panel that the arrow row expands and collapses.
         */
        public View bottom_traveler_layout;
        public ImageView arrow;
        public View arrow_layout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.cdh_title);
            packageId = itemView.findViewById(R.id.cdh_packageId);
            item_name = itemView.findViewById(R.id.cdh_item_name);
            item_category = itemView.findViewById(R.id.cdh_item_category);
            item_amount = itemView.findViewById(R.id.cdh_item_amount);
            codeView = itemView.findViewById(R.id.code);
            item_image = itemView.findViewById(R.id.cdh_item_image);
            item_quantity = itemView.findViewById(R.id.cdh_item_quantity);

            traveler_image = itemView.findViewById(R.id.cdh_traveler_image);
            traveler_name = itemView.findViewById(R.id.cdh_traveler_name);
            dep_city = itemView.findViewById(R.id.cdh_dep_city);
            arr_city = itemView.findViewById(R.id.cdh_arr_city);
            dep_date = itemView.findViewById(R.id.cdh_dep_date);
            arr_date = itemView.findViewById(R.id.cdh_arr_date);

            bottom_traveler_layout = itemView.findViewById(R.id.bottom_traveler_detail_layout);
            arrow = itemView.findViewById(R.id.arrow);

            arrow_layout = itemView.findViewById(R.id.arrowLayout);
            // Toggles the traveler panel. The arrow turns 180 degrees while the panel is open and
            // back to 0 when it closes.
            itemView.findViewById(R.id.arrowLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(bottom_traveler_layout.getVisibility() == View.VISIBLE){
                        bottom_traveler_layout.setVisibility(View.GONE);
                        arrow.setRotation(0);
                    }else {
                        bottom_traveler_layout.setVisibility(View.VISIBLE);
                        arrow.setRotation(180);
                    }
                }
            });

            // The item field is read at tap time, so the menu acts on whichever demand is
            // currently bound.
            itemView.findViewById(R.id.side_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(v, item);
                }
            });
        }

        /**
         * Builds the popup's options in a fixed order. Demand Details is always at index 0. Edit
         * is added at index 1 only when the status object is missing or has no keys, so a demand
         * with any status cannot be edited from here. The click handler depends on these indices.
         */
        public void showMenu(View v, final JSONObject item){
            final ListPopupWindow listPopupWindow = new ListPopupWindow(context);

            ArrayList<JSONObject> options = new ArrayList<>();

            try {
                options.add(new JSONObject().put("title","Demand Details").put("icon",R.drawable.info));
                JSONObject status = item.optJSONObject("status");
                if(status == null || status.length() == 0) {
                    options.add(new JSONObject().put("title", "Edit").put("icon", R.drawable.edit));
                }

                // The option objects carry a title and a drawable id for MyPopupOptionAdapter to
                // render.
                listPopupWindow.setAdapter(new MyPopupOptionAdapter(context,options));
                listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
                listPopupWindow.setWidth(ListPopupWindow.WRAP_CONTENT);
                listPopupWindow.setModal(false);
                // 170dp converted to pixels for this screen. The popup is shifted left by 90% of
                // that width so it opens toward the left of the anchor instead of past its right
                // edge.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,170,context.getResources().getDisplayMetrics());
                listPopupWindow.setAnchorView(v);
                listPopupWindow.setHorizontalOffset((int) -(width*0.9));
                listPopupWindow.setContentWidth(width);
                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        listPopupWindow.dismiss();
                        // Index 0 opens the details dialog. Index 1 starts CreateDemandActivity
                        // for editing. Index 1 exists only when Edit was added above.
                        if(i==0){
                            DemandDetailsDialog demandDetailsDialog = new DemandDetailsDialog(context, item);
                            demandDetailsDialog.show();
                        }else if(i==1) {
                            Intent intent = new Intent(context,CreateDemandActivity.class);
                            // The edit screen receives the demand as a JSON string. REQ_DEMAND
                            // lets the activity match the result.
                            intent.putExtra("demand",item.toString());
                            ((Activity) context).startActivityForResult(intent,CreateDemandHistoryActivity.REQ_DEMAND);
                        }
                    }
                });
                listPopupWindow.show();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
