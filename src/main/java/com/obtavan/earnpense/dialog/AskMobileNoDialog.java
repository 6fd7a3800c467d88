/*
 * Walks the user through confirming a mobile number by one-time code inside a dialog the user
 * cannot cancel. The number field is prefilled and locked when the stored user data already holds
 * a valid number. Submitting sends the number to EarnpenseApi.updateAndVerifyContact; on success
 * the dialog reveals six single-digit code boxes and starts a 60-second countdown. After the
 * countdown, tapping the timer text resends through the submit button's handler. Verifying joins
 * the six boxes into one code, sends it through the same API call and closes the dialog, which
 * also cancels the timer.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavan.earnpense.DashboardActivity;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONObject;

public class AskMobileNoDialog extends Dialog {

    private Context context;

    private EditText contactView, otp_et1, otp_et2, otp_et3, otp_et4, otp_et5, otp_et6;

    private Button submitButton, verifyOtpButton;

    private ImageView contactEditView;

    private View otpLayout;

    private TextView timeView;

    /**
     * Becomes true only when the countdown finishes, gating the resend tap on timeView; startTimer
     * sets it back to false.
     */
    private boolean canResendOtp = false;

    /**
     * Stays null until the first successful submit starts the countdown, so a dialog closed before
     * then has no timer to cancel.
     */
    private CountDownTimer timer;

    public AskMobileNoDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Dialog_Alert);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_mobile_layout);
        setCancelable(false);

        contactView = findViewById(R.id.contact);
        contactEditView = findViewById(R.id.edit);
        otpLayout = findViewById(R.id.otp_layout);

        otp_et1 = findViewById(R.id.otp_et1);
        otp_et2 = findViewById(R.id.otp_et2);
        otp_et3 = findViewById(R.id.otp_et3);
        otp_et4 = findViewById(R.id.otp_et4);
        otp_et5 = findViewById(R.id.otp_et5);
        otp_et6 = findViewById(R.id.otp_et6);

        // Each box gets its own watcher, which moves focus forward on entry and back on deletion
        // so the code can be typed or erased in one run.
        otp_et1.addTextChangedListener(new GenericTextWatcher(otp_et1));
        otp_et2.addTextChangedListener(new GenericTextWatcher(otp_et2));
        otp_et3.addTextChangedListener(new GenericTextWatcher(otp_et3));
        otp_et4.addTextChangedListener(new GenericTextWatcher(otp_et4));
        otp_et5.addTextChangedListener(new GenericTextWatcher(otp_et5));
        otp_et6.addTextChangedListener(new GenericTextWatcher(otp_et6));

        submitButton = findViewById(R.id.submit);
        verifyOtpButton = findViewById(R.id.verify_otp);
        timeView = findViewById(R.id.timeview);

        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend reuses the submit handler; callOnClick invokes the listener directly, so
                // it still runs although submitButton is hidden after the first send.
                if(canResendOtp) submitButton.callOnClick();
            }
        });

        // Shared user data from EarnpenseApi; its saved mobileNo decides whether the field starts
        // locked and which label the submit button shows.
        final JSONObject userData = EarnpenseApi.userData;

        String mobileNo = userData.optString("mobileNo");
        if(mobileNo != null && Util.isContactValid(mobileNo)){
            contactView.setText(mobileNo);
            contactView.setEnabled(false);
            submitButton.setText(context.getString(R.string.verify));
        }else{
            contactView.setEnabled(true);
            contactView.requestFocus();
            submitButton.setText(context.getString(R.string.submit));
        }

        // The edit image unlocks the prefilled number and puts the cursor after its last
        // character.
        contactEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactView.setEnabled(true);
                contactView.requestFocus();
                contactView.setSelection(contactView.getText().toString().length());
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileNo = contactView.getText().toString();
                if(mobileNo != null && Util.isContactValid(mobileNo)){
                    // On a successful send the number is locked, the edit image hidden and the
                    // code boxes shown. The submit button is hidden, so later sends come only from
                    // the resend tap.
                    EarnpenseListener listener = new EarnpenseListener() {
                        @Override
                        public void onSuccess() {
                            ((DashboardActivity)context).updateUserData();
                            contactView.setEnabled(false);
                            contactEditView.setVisibility(View.GONE);
                            otpLayout.setVisibility(View.VISIBLE);

                            submitButton.setVisibility(View.GONE);
                            startTimer();
                        }
                    };
                    // An unchanged number is passed as null and a changed one is passed through.
                    // The code argument stays null at this step, while the verify button later
                    // passes only the code.
                    if(mobileNo.equals(userData.optString("mobileNo"))) EarnpenseApi.updateAndVerifyContact(context, null, null, listener);
                    else EarnpenseApi.updateAndVerifyContact(context, mobileNo, null, listener);
                }else{
                    if(mobileNo == null || mobileNo.length() == 0) contactView.setError(context.getString(R.string.mobile_no_req));
                    else contactView.setError(context.getString(R.string.invalid_mobile_no));
                }
            }
        });

        verifyOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty boxes add nothing to the string, so a partly filled code yields fewer than
                // six characters before Util.isOtpValid checks it.
                String otp = otp_et1.getText().toString() + otp_et2.getText().toString()
                                + otp_et3.getText().toString() + otp_et4.getText().toString()
                                + otp_et5.getText().toString() + otp_et6.getText().toString();
                if(Util.isOtpValid(otp)){
                    EarnpenseApi.updateAndVerifyContact(context, null, otp, new EarnpenseListener() {
                        @Override
                        public void onSuccess() {
                            // The dialog is dismissed, stopping the countdown, before the activity
                            // reloads user data; context must be a DashboardActivity or the cast
                            // throws.
                            dismiss();
                            ((DashboardActivity)context).updateUserData();
                        }
                    });
                }else{
                    Toast.makeText(context, context.getString(R.string.invalid_otp), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Inner class so it can look up the code boxes through the dialog's findViewById; instances
     * must be created after setContentView has inflated them.
     */
    public class GenericTextWatcher implements TextWatcher
    {
        private View view;
        private View et1, et2, et3, et4, et5, et6;
        public GenericTextWatcher(View view)
        {
            this.view = view;

            et1 = findViewById(R.id.otp_et1);
            et2 = findViewById(R.id.otp_et2);
            et3 = findViewById(R.id.otp_et3);
            et4 = findViewById(R.id.otp_et4);
            et5 = findViewById(R.id.otp_et5);
            et6 = findViewById(R.id.otp_et6);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // Dispatches on the box this watcher belongs to. A box reaching one character passes
            // focus to the next, and an emptied box returns focus to the previous one. The first
            // box never moves back and the last never moves forward.
            switch (view.getId()){
                case R.id.otp_et1:
                    if (text.length() == 1) et2.requestFocus();
                    break;
                case R.id.otp_et2:
                    if (text.length() == 1)et3.requestFocus();
                    else if (text.length() == 0) et1.requestFocus();
                    break;
                case R.id.otp_et3:
                    if (text.length() == 1) et4.requestFocus();
                    else if (text.length() == 0)et2.requestFocus();
                    break;
                case R.id.otp_et4:
                    if (text.length() == 1)et5.requestFocus();
                    else if (text.length() == 0) et3.requestFocus();
                    break;
                case R.id.otp_et5:
                    if (text.length() == 1) et6.requestFocus();
                    else if (text.length() == 0)et4.requestFocus();
                    break;
                case R.id.otp_et6:
                    if (text.length() == 0) et5.requestFocus();
                    break;
            }
        }
    }

    /**
     * Shows 01:00 at once, then ticks every second for 60 seconds; on finish the timer text
     * becomes the resend prompt and resend is allowed.
     */
    private void startTimer(){
        canResendOtp = false;
        updateTimerView(60);
        timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                updateTimerView(millisUntilFinished / 1000);
            }

            public void onFinish() {
                timeView.setText(context.getString(R.string.resend_otp));
                canResendOtp = true;
            }

        }.start();
    }

    /** The countdown ends with the dialog. */
    @Override
    public void dismiss() {
        if (timer != null) {
            timer.cancel();
        }
        super.dismiss();
    }

    /**
     * Splits seconds into zero-padded minutes and seconds: 75 gives min 1 and sec 15, shown as
     * "01:15", and 9 shows as "00:09".
     */
    private void updateTimerView(long timeInSecond){
        int min = (int)(timeInSecond / 60);
        int sec = (int)(timeInSecond % 60);

        timeView.setText((min > 9 ? min: "0"+min) + ":" + (sec > 9 ? sec : ("0" + sec)));
    }
}
