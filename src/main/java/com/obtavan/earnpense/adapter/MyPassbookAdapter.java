/*
 * Lists passbook transactions and filters them by the labels "All", "Paid" or "Received". entries
 * holds the complete array and filteredEntries the one being displayed. The Filter builds a new
 * array from entries on each run, and publishResults swaps it in and refreshes the list. A
 * transaction counts as paid when its transactionType is DEBIT; it is then shown with a minus sign
 * in red, and every other transaction with a plus sign in green.
 */
package com.obtavan.earnpense.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.earnpense.R;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPassbookAdapter extends RecyclerView.Adapter<MyPassbookAdapter.ViewHolder> implements Filterable {

    private Activity context;
    /**
     * The array currently displayed. It starts as the same array as entries and is replaced by
     * each filter result.
     */
    private JSONArray filteredEntries;
    /**
     * The unfiltered source. Every filter run reads from this array, so earlier filters never
     * narrow later ones.
     */
    private JSONArray entries;

    public MyPassbookAdapter(Activity context, JSONArray items) {
        this.context = context;
        this.filteredEntries=items;
        this.entries=items;

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // An empty query or "All" returns the full array itself, not a copy.
                if (TextUtils.isEmpty(charSequence) || "All".equals(charSequence)) {
                    filterResults.values = entries;

                }else{
                    JSONArray results = new JSONArray();
                    // Any other text that is neither "Paid" nor "Received" leaves results empty,
                    // so the list shows nothing.
                    if ("Paid".equals(charSequence)) {

                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject item = entries.optJSONObject(i);
                            if(item.optString("transactionType").equals("DEBIT"))
                                results.put(item);
                        }

                    }else if("Received".equals(charSequence)){

                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject item = entries.optJSONObject(i);
                            // Every type other than DEBIT counts as received, including a missing
                            // transactionType.
                            if(!item.optString("transactionType").equals("DEBIT"))
                                results.put(item);
                        }

                    }

                    filterResults.values = results;


                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter delivers this on the main thread, so swapping the array and notifying the
                // adapter here is allowed.
                filteredEntries = (JSONArray) filterResults.values;
                notifyDataSetChanged();
            }
        };

    }

    @Override
    public int getItemCount() {
        return filteredEntries.length();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_passbook_entry_layout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int pos) {
        JSONObject item = filteredEntries.optJSONObject(pos);
        viewHolder.icon.setImageResource(R.drawable.rupee_icon);
        // The fallback "N/A" is used only when the transactionId key is missing.
        String ref_no=item.optString("transactionId","N/A");
        viewHolder.ref_textview.setText(context.getString(R.string.ref_no_)+ref_no);
        viewHolder.time_textview.setText(Util.getTimeIn12HrFormat(item.optString("transactionTime")));


        // Uses the same DEBIT test as the Paid filter, so the sign and color agree with the filter
        // buckets.
        if(item.optString("transactionType").equals("DEBIT")) {
            viewHolder.amount_textview.setText("- ₹"+item.optString("transactAmount"));
            viewHolder.amount_textview.setTextColor(context.getResources().getColor(R.color.red));
        }else{
            viewHolder.amount_textview.setText("+ ₹"+item.optString("transactAmount"));

            viewHolder.amount_textview.setTextColor(context.getResources().getColor(R.color.green));
        }

    }

    /**
     * Resets both arrays to the new data, which drops any active filter. The list refreshes only
     * when the caller notifies the adapter.
     */
    public void updateItems(JSONArray items) {
        this.filteredEntries=items;
        this.entries=items;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView ref_textview;
        public TextView time_textview;
        public TextView amount_textview;

        public ViewHolder(View itemView) {
            super(itemView);
            icon=itemView.findViewById(R.id.passbook_symbol);
            ref_textview=itemView.findViewById(R.id.passbook_reference_number);
            time_textview=itemView.findViewById(R.id.passbook_time);
            amount_textview=itemView.findViewById(R.id.passbook_amount);
        }
    }
}
