/*
 * Shows one order's pickup or delivery details in a styled dialog, reading fields from the
 * JSONObject passed in and picking the set of keys by the forDelivery flag. All text is filled in
 * onCreate, so the data must be ready before the dialog is shown. Pressing the confirm button
 * notifies the optional listener and then closes the dialog.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONObject;

public class PickupDetailsDialog extends Dialog {

    private Context context;
    private JSONObject data;
    /**
     * When true, the dialog reads the delivery keys (deliveryLocation, receiverName and so on);
     * when false, it reads the pickup keys (pickupLocation, consignorName and so on).
     */
    private boolean forDelivery;
    /**
     * May be null; the confirm button then only dismisses the dialog.
     */
    private EarnpenseListener listener;

    public PickupDetailsDialog(Context context, JSONObject data, boolean forDelivery, EarnpenseListener listener) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.data = data;
        this.forDelivery = forDelivery;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pickup_details_layout);

        // Both branches fill the same views, so the layout is shared and only the title text and
        // the JSON keys differ.
        if (forDelivery) {
            ((TextView) findViewById(R.id.title)).setText("Delivery Details");
            ((TextView) findViewById(R.id.location)).setText(data.optString("deliveryLocation"));
            ((TextView) findViewById(R.id.date)).setText(Util.getDate(data.optString("deliveryDate"), "yyyy-MM-dd", "dd-MM-yyyy"));

            String time = data.optString("deliveryTime");
            // optString gives "" for a missing key and "null" for a JSON null, and "00:00:00" also
            // counts as unset. Each of these shows the dash placeholder instead of being passed to
            // Util.getTimeIn12HrFormat.
            if (time == null || time.length() <= 0 || "00:00:00".equals(time) || "null".equals(time)) {
                ((TextView) findViewById(R.id.time)).setText("- - : - -");
            } else {
                time = Util.getTimeIn12HrFormat(time);
                ((TextView) findViewById(R.id.time)).setText(time);
            }

            ((TextView) findViewById(R.id.person_name)).setText(data.optString("receiverName"));
            ((TextView) findViewById(R.id.person_number)).setText(data.optString("receiverContact"));
            ((TextView) findViewById(R.id.address)).setText(data.optString("receiverAddress"));
        } else {
            ((TextView) findViewById(R.id.title)).setText("Pickup Details");
            ((TextView) findViewById(R.id.location)).setText(data.optString("pickupLocation"));
            ((TextView) findViewById(R.id.date)).setText(Util.getDate(data.optString("pickupDate"), "yyyy-MM-dd", "dd-MM-yyyy"));

            String time = data.optString("pickupTime");
            // Uses the same placeholder rule as the delivery time above.
            if (time == null || time.length() <= 0 || "00:00:00".equals(time) || "null".equals(time)) {
                ((TextView) findViewById(R.id.time)).setText("- - : - -");
            } else {
                time = Util.getTimeIn12HrFormat(time);
                ((TextView) findViewById(R.id.time)).setText(time);
            }

            ((TextView) findViewById(R.id.person_name)).setText(data.optString("consignorName"));
            ((TextView) findViewById(R.id.person_number)).setText(data.optString("consignorContact"));
            ((TextView) findViewById(R.id.address)).setText(data.optString("consignorAddress"));
        }

        // The listener is told before dismiss, so its onSuccess runs while the dialog is still
        // showing.
        findViewById(R.id.confirm_pickup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSuccess();
                }
                dismiss();
            }
        });

    }

}
