/*
 * Changes a password in one of two modes chosen by changeByOtp. Without OTP, the user enters the
 * old and new password, and a single changePassword call finishes the job and stores the new
 * password in shared preferences. With OTP, the Change button sends the mobile number and new
 * password with no code, then locks those fields, shows six one-digit boxes and starts a 60-second
 * countdown. Submit repeats the call with the joined code. When the countdown ends, the timer text
 * becomes a resend link that runs the Change handler again; GenericTextWatcher moves focus between
 * the digit boxes.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.utils.C;
import com.obtavan.earnpense.utils.Util;
import com.obtavan.earnpense.view.CustomInputView;

public class ChangePasswordDialog extends Dialog {
    private EditText otp_et1,otp_et2,otp_et3,otp_et4,otp_et5,otp_et6;
    private TextView timeView;
    /**
     * Set only when the countdown finishes and cleared whenever it restarts, so the timer text
     * acts as a resend link only after the full 60 seconds.
     */
    private boolean canResendOtp = false;
    private CountDownTimer timer;
    private Context context;
    /**
     * true selects the forgotten-password flow (mobile number plus OTP); false selects the
     * signed-in flow (old password).
     */
    private boolean changeByOtp;

    public ChangePasswordDialog(Context context,boolean changeByOtp) {
        super(context);
        this.context = context;
        this.changeByOtp = changeByOtp;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_layout);

        TextView titleView = findViewById(R.id.change_pass_lout_title);
        if (changeByOtp) {
            titleView.setText(R.string.forgot_pass);
        } else {
            titleView.setText(R.string.change_password);
        }

        otp_et1 = findViewById(R.id.otp_et1);
        otp_et2 = findViewById(R.id.otp_et2);
        otp_et3 = findViewById(R.id.otp_et3);
        otp_et4 = findViewById(R.id.otp_et4);
        otp_et5 = findViewById(R.id.otp_et5);
        otp_et6 = findViewById(R.id.otp_et6);

        otp_et1.addTextChangedListener(new GenericTextWatcher(otp_et1));
        otp_et2.addTextChangedListener(new GenericTextWatcher(otp_et2));
        otp_et3.addTextChangedListener(new GenericTextWatcher(otp_et3));
        otp_et4.addTextChangedListener(new GenericTextWatcher(otp_et4));
        otp_et5.addTextChangedListener(new GenericTextWatcher(otp_et5));
        otp_et6.addTextChangedListener(new GenericTextWatcher(otp_et6));

        final CustomInputView mobileView = findViewById(R.id.mobile_no);
        final CustomInputView oldPassView = findViewById(R.id.old_password);
        final LinearLayout otpLayout = findViewById(R.id.otp_layout);
        // Only the field for the current mode is made visible; the other keeps the visibility set
        // in the layout.
        if (!changeByOtp) {
            oldPassView.setVisibility(View.VISIBLE);
        } else {
            mobileView.setVisibility(View.VISIBLE);
        }
        timeView = findViewById(R.id.timeview);
        final CustomInputView pass1 = findViewById(R.id.new_password1);
        final CustomInputView pass2 = findViewById(R.id.new_password2);

        final Button change = findViewById(R.id.change);
        Button submit = findViewById(R.id.submit);

        // Resend reuses the Change handler through callOnClick, which runs the listener even
        // though the button is hidden by then; the disabled fields still hold the number and
        // passwords typed earlier.
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canResendOtp) {
                    change.callOnClick();
                }
            }
        });

        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String newPass = pass1.getText();
                String newPass2 = pass2.getText();

                if (changeByOtp) {
                    // forgot pass changing
                    String mobileNo = mobileView.getText();
                    if (!isValidId(mobileNo)) {
                        Toast.makeText(context,context.getString(R.string.invalid_user_id),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // pair of passwords are not empty
                    if (newPass.length() == 0 && newPass2.length() == 0) {
                        Toast.makeText(context,context.getString(R.string.pass_req),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A single empty field passes the check above and fails here, so it gets the
                    // mismatch message rather than the "required" one.
                    if (!isValidPassword(newPass,newPass2)) {
                        Toast.makeText(context,context.getString(R.string.pass_mismatch_invalid),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This first call carries no OTP; only its success unlocks code entry, and
                    // freezing the number and password fields means Submit later sends the same
                    // values.
                    EarnpenseApi.changePassword(context, mobileNo, null,
                            newPass, null, new EarnpenseListener() {
                        @Override
                        public void onSuccess() {
                            mobileView.setEnabled(false);
                            pass1.setEnabled(false);
                            pass2.setEnabled(false);
                            change.setVisibility(View.GONE);
                            otpLayout.setVisibility(View.VISIBLE);
                            startTimer();
                        }
                    },changeByOtp);
                } else {
                    // old pass changing
                    String oldPass = oldPassView.getText();
                    // The signed-in flow identifies the user by the id in the cached userData, not
                    // by a typed number.
                    String userId = EarnpenseApi.userData.optString("id");

                    // Reuse of the old password is reported only when it has at least 6
                    // characters; shorter equal values fail the length rule in isValidPassword
                    // anyway.
                    if (oldPass.length() >= 6 && oldPass.equals(newPass)) {
                        Toast.makeText(context,context.getString(R.string.you_cant_use_same_pass),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!isValidPassword(newPass,newPass2)) {
                        Toast.makeText(context,context.getString(R.string.pass_mismatch_invalid),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    EarnpenseApi.changePassword(context, userId, oldPass,
                            newPass, null, new EarnpenseListener() {
                        @Override
                        public void onSuccess() {
                            // change pass in preferences
                            SharedPreferences preferences = context.getSharedPreferences(C.MY_PREFERENCES, Context.MODE_PRIVATE);
                            if (preferences != null) {
                                SharedPreferences.Editor editor = preferences.edit();
                                // Keeps the password stored under C.USER_LOGIN_PASSWORD in step
                                // with the one just accepted by the server.
                                editor.putString(C.USER_LOGIN_PASSWORD, newPass);
                                editor.apply();
                            }

                            dismiss();
                            Toast.makeText(context,context.getString(R.string.pass_changed_success),Toast.LENGTH_SHORT).show();
                        }
                    }, changeByOtp);
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobileNo = mobileView.getText();
                String newPass = pass1.getText();
                // The six boxes are joined in order, so an empty box just shortens the string; for
                // example 1, 2, empty, 4, 5, 6 gives "12456", which isOtpValid then judges.
                String otp = otp_et1.getText().toString()+otp_et2.getText().toString()+otp_et3.getText().toString()+
                        otp_et4.getText().toString() + otp_et5.getText().toString()+otp_et6.getText().toString();
                if (!isValidOTP(otp)) {
                    Toast.makeText(context,context.getString(R.string.invalid_otp),Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends the same mobile number and new password as the first request, this time
                // with the code.
                EarnpenseApi.changePassword(context, mobileNo, null,
                        newPass, otp, new EarnpenseListener() {
                    @Override
                    public void onSuccess() {
                        // change pass in preferences
                        SharedPreferences preferences = context.getSharedPreferences(C.MY_PREFERENCES, Context.MODE_PRIVATE);
                        if (preferences != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(C.USER_LOGIN_PASSWORD, newPass);
                            editor.apply();
                        }

                        Toast.makeText(context,context.getString(R.string.pass_changed_success),Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                },changeByOtp);
            }
        });

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Asks AndroidNetworking to cancel any request tagged "passwordChangeTask" when
                // the dialog is cancelled.
                AndroidNetworking.cancel("passwordChangeTask");
            }
        });
    }

    /**
     * Restarts the 60-second countdown: resend is blocked, the view shows "01:00" at once, and
     * each one-second tick shows the whole seconds left.
     */
    private void startTimer() {
        canResendOtp = false;
        long duration = 60;
        updateTimerView(duration);
        timer = new CountDownTimer(duration*1000,1000) {

            @Override
            public void onTick(long l) {
                // l is the time left in milliseconds, so 59400 becomes 59 and shows as "00:59".
                updateTimerView(l / 1000);
            }

            @Override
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
     * Formats whole seconds as two-digit minutes and seconds; for example 75 gives min 1 and sec
     * 15, shown as "01:15", while values above 9 are printed as they are.
     */
    private void updateTimerView(long value) {
        int min = (int) (value/60);
        int sec = (int) (value%60);

        timeView.setText((min>9?min:"0"+min) + ":" + (sec>9?sec:"0"+sec));
    }

    private boolean isValidId(String mobileNo) {
        return Util.isContactValid(mobileNo);
    }

    private boolean isValidOTP(String otp) {
        return Util.isOtpValid(otp);
    }

    /**
     * Requires at least 6 characters and two identical entries, so "abc123"/"abc123" passes and
     * "abc12"/"abc12" fails.
     */
    private boolean isValidPassword(String pass1,String pass2) {
        return pass1.length()>=6 && pass1.equals(pass2);
    }

    /**
     * Moves focus through the six OTP boxes: typing one character jumps to the next box and
     * clearing a box jumps back, with the first box only moving forward and the last only moving
     * back. The watched view's id picks which neighbours apply.
     */
    public class GenericTextWatcher implements TextWatcher {
        private View view;
        private View et1,et2,et3,et4,et5,et6;

        public GenericTextWatcher(View view) {
            this.view = view;

            // The boxes are looked up from the dialog, so a watcher can only be built after
            // setContentView has run.
            et1 = findViewById(R.id.otp_et1);
            et2 = findViewById(R.id.otp_et2);
            et3 = findViewById(R.id.otp_et3);
            et4 = findViewById(R.id.otp_et4);
            et5 = findViewById(R.id.otp_et5);
            et6 = findViewById(R.id.otp_et6);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            switch(view.getId()){

                case R.id.otp_et1:
                    if(text.length()==1)
                        et2.requestFocus();
                    break;
                case R.id.otp_et2:
                    if(text.length()==1)
                        et3.requestFocus();
                    else if(text.length()==0)
                        et1.requestFocus();
                    break;
                case R.id.otp_et3:
                    if(text.length()==1)
                        et4.requestFocus();
                    else if(text.length()==0)
                        et2.requestFocus();
                    break;
                case R.id.otp_et4:
                    if(text.length()==1)
                        et5.requestFocus();
                    else if(text.length()==0)
                        et3.requestFocus();
                    break;
                case R.id.otp_et5:
                    if(text.length()==1)
                        et6.requestFocus();
                    else if(text.length()==0)
                        et4.requestFocus();
                    break;
                case R.id.otp_et6:
                    // The sixth box has no next box, so a filled last digit keeps focus there.
                    if(text.length()==0)
                        et5.requestFocus();
                    break;
            }
        }
    }
}
