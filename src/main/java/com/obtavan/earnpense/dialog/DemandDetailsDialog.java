/*
 * Shows one demand's package, pickup and delivery details as six labelled lines in a single text
 * view, read from the JSON object passed in.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.obtavan.earnpense.R;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONObject;

public class DemandDetailsDialog extends Dialog {
    private JSONObject demand;
    private Context context;

    public DemandDetailsDialog(Context context, JSONObject demand) {
        super(context, R.style.Theme_AppCompat_Dialog_Alert);
        this.context = context;
        this.demand = demand;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demand_details_layout);

        TextView textView = findViewById(R.id.text);
        // optString gives an empty string for a missing key, so an absent field shows as its label
        // with nothing after it; every line but the last ends with a newline.
        String title = context.getString(R.string.pack_title_)+demand.optString("packageTitle")+"\n";
        String category = context.getString(R.string.pack_category_)+demand.optString("packageCategory")+"\n";
        String pickLoc = context.getString(R.string.pick_loc_)+demand.optString("pickupLocation")+"\n";
        // Dates arrive in year-month-day order and are shown day-month-year through Util.getDate.
        String pickDate = context.getString(R.string.pick_date_)+ Util.getDate(demand.optString("pickupDate"),"yyyy-MM-dd","dd-MM-yyyy")+"\n";
        String delvLoc = context.getString(R.string.delv_loc_)+demand.optString("deliveryLocation")+"\n";
        String delvDate = context.getString(R.string.delv_date_)+Util.getDate(demand.optString("deliveryDate"),"yyyy-MM-dd","dd-MM-yyyy");
        textView.setText(title+category+pickLoc+pickDate+delvLoc+delvDate);
    }
}
