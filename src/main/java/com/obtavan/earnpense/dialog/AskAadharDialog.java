/*
 * Dialog that asks for a 12-character Aadhar number and saves it through
 * EarnpenseApi.updateAadhar. onCreate shows the optional message, or hides its view when the
 * message is null or empty. It then wires the save button, which validates the input and either
 * calls the API or shows an inline error. After a successful update the optional listener is
 * notified and the dialog closes.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.utils.Verhoeff;
import com.obtavan.earnpense.view.CustomInputView;

public class AskAadharDialog extends Dialog {

    private Context context;
    private CustomInputView aadharView;
    private Button save;
    private String message;
    private EarnpenseListener listener;

    public AskAadharDialog(Context context, String message, EarnpenseListener listener){
        super(context);
        this.context = context;
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_aadhar_layout);

        if(message != null && message.length() > 0)((TextView)findViewById(R.id.message)).setText(message);
        else findViewById(R.id.message).setVisibility(View.GONE);

        aadharView = findViewById(R.id.aadhar_view);
        save = findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aadharNo = aadharView.getText().toString();
                // Input must be exactly 12 characters and pass Verhoeff.validateVerhoeff; anything
                // else is rejected here without a request.
                if(aadharNo != null && aadharNo.length() == 12 && Verhoeff.validateVerhoeff(aadharNo)){
                   EarnpenseApi.updateAadhar(context, aadharNo, new EarnpenseListener() {
                       @Override
                       public void onSuccess() {
                           if(listener != null)listener.onSuccess();
                           dismiss();
                       }
                   });
                }else{
                    // Empty input gets the required-field message; any other rejected input, such
                    // as 11 digits, gets the invalid-number message.
                    if(aadharNo.length() == 0) aadharView.setError(context.getString(R.string.aadhar_no_req));
                    else aadharView.setError(context.getString(R.string.invalid_aadhar));
                }
            }
        });
    }
}
