/*
 * Collects a code in six one-character fields and submits it to confirm either a pickup or a
 * delivery of the given packages. The confirmPickup flag, fixed at construction, picks which
 * EarnpenseApi call the confirm button makes. The six fields are joined and validated with
 * Util.isOtpValid first. On success the caller's listener is notified and the dialog closes.
 * Cancel just closes the dialog, with no callback and no server call.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.utils.Util;

public class OtpSubmissionDialog extends Dialog {

    private Context context;
    private String title;
    /**
     * true sends the code to EarnpenseApi.confirmPickup and false sends it to
     * EarnpenseApi.confirmDelivery.
     */
    private boolean confirmPickup;
    /**
     * Passed unchanged as a single string to whichever confirm call is made.
     */
    private String packageIds;
    private EarnpenseListener listener;
    private EditText otp_et1;
    private EditText otp_et2;
    private EditText otp_et3;
    private EditText otp_et4;
    private EditText otp_et5;
    private EditText otp_et6;

    public OtpSubmissionDialog(Context context, String title, boolean confirmPickup, String packageIds, EarnpenseListener listener) {
        super(context, R.style.MyDialog);

        this.context = context;
        this.title = title;
        this.confirmPickup = confirmPickup;
        this.packageIds = packageIds;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_submission_layout);

        // The local view shadows the field, so this.title is needed to read the stored text.
        TextView title = findViewById(R.id.title);
        title.setText(this.title);

        otp_et1 = findViewById(R.id.otp_et1);
        otp_et2 = findViewById(R.id.otp_et2);
        otp_et3 = findViewById(R.id.otp_et3);
        otp_et4 = findViewById(R.id.otp_et4);
        otp_et5 = findViewById(R.id.otp_et5);
        otp_et6 = findViewById(R.id.otp_et6);

        // One watcher per field drives the focus chain as characters are typed or deleted.
        otp_et1.addTextChangedListener(new GenericTextWatcher(otp_et1));
        otp_et2.addTextChangedListener(new GenericTextWatcher(otp_et2));
        otp_et3.addTextChangedListener(new GenericTextWatcher(otp_et3));
        otp_et4.addTextChangedListener(new GenericTextWatcher(otp_et4));
        otp_et5.addTextChangedListener(new GenericTextWatcher(otp_et5));
        otp_et6.addTextChangedListener(new GenericTextWatcher(otp_et6));

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing here gives the caller no callback, so the listener only ever hears about
                // successful confirmations.
                OtpSubmissionDialog.this.dismiss();
            }
        });

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are joined in order 1 to 6, and empty fields add nothing, so gaps shorten
                // the string that is validated.
                String otp = otp_et1.getText().toString() + otp_et2.getText().toString() + otp_et3.getText().toString()
                        + otp_et4.getText().toString() + otp_et5.getText().toString() + otp_et6.getText().toString();
                if(Util.isOtpValid(otp)) {

                    // Both branches send the same package ids and code and differ only in the
                    // endpoint.
                    if(confirmPickup) {
                        EarnpenseApi.confirmPickup(OtpSubmissionDialog.this.context, packageIds, otp, new EarnpenseListener() {
                            @Override
                            public void onSuccess() {
                                // The listener is notified before the dialog closes.
                                if(listener != null) {
                                    listener.onSuccess();
                                }
                                dismiss();
                            }
                        });
                    } else {
                        EarnpenseApi.confirmDelivery(OtpSubmissionDialog.this.context, packageIds, otp, new EarnpenseListener() {
                            @Override
                            public void onSuccess() {
                                if(listener != null) {
                                    listener.onSuccess();
                                }
                                dismiss();
                            }
                        });
                    }

                } else {
                    // On a rejected code the dialog stays open with the entered characters kept,
                    // so the user can correct them.
                    Toast.makeText(context, context.getString(R.string.invalid_code), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Watches one field, whose id picks its neighbours. All six fields are looked up from the
     * dialog content, so a watcher must be created after setContentView.
     */
    public class GenericTextWatcher implements TextWatcher {

        private View view;
        private View et1, et2, et3, et4, et5, et6;
        public GenericTextWatcher(View view){
            this.view = view;
            et1 = OtpSubmissionDialog.this.findViewById(R.id.otp_et1);
            et2 = OtpSubmissionDialog.this.findViewById(R.id.otp_et2);
            et3 = OtpSubmissionDialog.this.findViewById(R.id.otp_et3);
            et4 = OtpSubmissionDialog.this.findViewById(R.id.otp_et4);
            et5 = OtpSubmissionDialog.this.findViewById(R.id.otp_et5);
            et6 = OtpSubmissionDialog.this.findViewById(R.id.otp_et6);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // One character moves focus forward and an empty field moves it back. The first field
            // only moves forward and the last only moves back. For example, typing in field 5
            // focuses field 6.
            switch (view.getId()){
                case R.id.otp_et1:
                    if(text.length()==1) et2.requestFocus();
                    break;
                case R.id.otp_et2:
                    if(text.length()==1) et3.requestFocus();
                    else if(text.length()==0) et1.requestFocus();
                    break;
                case R.id.otp_et3:
                    if(text.length()==1) et4.requestFocus();
                    else if(text.length()==0) et2.requestFocus();
                    break;
                case R.id.otp_et4:
                    if(text.length()==1) et5.requestFocus();
                    else if(text.length()==0) et3.requestFocus();
                    break;
                case R.id.otp_et5:
                    if(text.length()==1) et6.requestFocus();
                    else if(text.length()==0) et4.requestFocus();
                    break;
                case R.id.otp_et6:
                    if(text.length()==0) et5.requestFocus();
                    break;
            }
        }
    }
}
