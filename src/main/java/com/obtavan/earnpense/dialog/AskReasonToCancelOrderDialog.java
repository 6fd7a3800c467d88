/*
 * Asks for a free-text reason before cancelling one product of an order. The submit button rejects
 * an empty reason with an inline error. Otherwise it sends the order id, product id and reason to
 * EarnpenseApi.cancelOrder, then notifies the optional listener and closes the dialog.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseArrayListener;
import com.obtavan.earnpense.api.EarnpenseListener;

import org.json.JSONArray;

public class AskReasonToCancelOrderDialog extends Dialog {

    private EditText reasonView;
    private Button submit;
    private Context context;
    private String orderId, productId;

    /**
     * Optional; it is told of a successful cancellation without data, because the JSONArray
     * returned to the cancelOrder callback is not passed on.
     */
    private EarnpenseListener listener;

    public AskReasonToCancelOrderDialog(Context context, String orderId, String productId, EarnpenseListener listener) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.orderId = orderId;
        this.productId = productId;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_order_reason_layout);

        reasonView = findViewById(R.id.reason_edittext);
        submit = findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous error so a corrected entry stops showing it; any non-empty
                // text, even whitespace, counts as a reason.
                reasonView.setError(null);
                String reason = reasonView.getText().toString();
                if(reason.length() > 0){
                    EarnpenseApi.cancelOrder(context, orderId, productId, reasonView.getText().toString(), new EarnpenseArrayListener() {
                        @Override
                        public void onSuccess(JSONArray jsonArray) {
                            if(listener != null)listener.onSuccess();
                            dismiss();
                        }
                    });
                }else{
                    reasonView.setError(context.getString(R.string.reason_req));
                }
            }
        });

    }
}
