/*
 * Asks for a one-time code to confirm an order and lets the user place or abandon it. onCreate
 * builds six one-character fields, starts a 60-second countdown and wires three click targets.
 * canResendOtp is the state shared between the countdown and the time view: a resend is allowed
 * only after onFinish sets it, and startTimer clears it again. Place order joins the six fields
 * and validates them before calling EarnpenseApi.confirmCheckout. Cancel calls
 * EarnpenseApi.paymentDecline. Both paths report onSuccess to the caller's listener, and dismiss
 * always stops the countdown.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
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

public class OrderConfirmationDialog extends Dialog {

    private Context context;
    private EarnpenseListener listener;
    private String contact;
    private String orderId;
    private TextView timeView;
    private boolean canResendOtp = false;
    private CountDownTimer timer;
    private EditText otp_et1, otp_et2, otp_et3, otp_et4, otp_et5, otp_et6;

    public OrderConfirmationDialog(Context context, String contact, String orderId, EarnpenseListener listener) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.contact = contact;
        this.orderId = orderId;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_confirmation_layout);
        // Back and outside taps cannot close the dialog, so it only closes through a successful
        // place-order call or the cancel button.
        setCancelable(false);

        TextView message = findViewById(R.id.message);
        message.setText("Please enter OTP to confirm your order.\nOTP sent to " + this.contact + ".");

        otp_et1 = findViewById(R.id.otp_et1);
        otp_et2 = findViewById(R.id.otp_et2);
        otp_et3 = findViewById(R.id.otp_et3);
        otp_et4 = findViewById(R.id.otp_et4);
        otp_et5 = findViewById(R.id.otp_et5);
        otp_et6 = findViewById(R.id.otp_et6);

        // Each field gets its own watcher, so typing or deleting a character moves focus along the
        // six-field chain.
        otp_et1.addTextChangedListener(new GenericTextWatcher(otp_et1));
        otp_et2.addTextChangedListener(new GenericTextWatcher(otp_et2));
        otp_et3.addTextChangedListener(new GenericTextWatcher(otp_et3));
        otp_et4.addTextChangedListener(new GenericTextWatcher(otp_et4));
        otp_et5.addTextChangedListener(new GenericTextWatcher(otp_et5));
        otp_et6.addTextChangedListener(new GenericTextWatcher(otp_et6));

        timeView = findViewById(R.id.timeview);
        startTimer();
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps during the countdown do nothing. After a successful resend, startTimer
                // clears the flag again and restarts the 60 seconds.
                if(canResendOtp) {
                    EarnpenseApi.resendOtpToConfirmOrder(getContext(), orderId, new EarnpenseListener() {
                        @Override
                        public void onSuccess() {
                            startTimer();
                        }
                    });
                }
            }
        });

        findViewById(R.id.place_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are joined in order 1 to 6, and empty fields add nothing. For example,
                // five filled fields give a five-character string, and Util.isOtpValid decides
                // whether it is accepted.
                String otp = otp_et1.getText().toString() + otp_et2.getText().toString() + otp_et3.getText().toString()
                        + otp_et4.getText().toString() + otp_et5.getText().toString() + otp_et6.getText().toString();
                if(isValidOTP(otp)) {
                    EarnpenseApi.confirmCheckout(context, orderId, otp, new EarnpenseListener() {
                        @Override
                        public void onSuccess() {
                            // dismiss runs first, which also cancels the countdown, before the
                            // toast and the caller's callback.
                            dismiss();
                            Toast.makeText(context, context.getString(R.string.order_placed_success), Toast.LENGTH_SHORT).show();
                            if(listener != null) {
                                listener.onSuccess();
                            }
                        }
                    });
                } else {
                    Toast.makeText(context, context.getString(R.string.invalid_otp), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The decline call is fired without a listener, and the caller receives the same
                // onSuccess as for a confirmed order.
                EarnpenseApi.paymentDecline(getContext(), orderId);
                if(listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    private void startTimer() {
        // Resending stays disabled from the start of each countdown until onFinish.
        canResendOtp = false;
        int timeInSeconds = 60;
        // Shows "01:00" right away, so the label is filled before the first tick arrives.
        updateTimerView(timeInSeconds);
        // Each call replaces the stored timer. A restart only happens after onFinish, so the
        // earlier timer has already run out.
        timer = new CountDownTimer(timeInSeconds * 1000, 1000) {
            @Override
            public void onTick(long l) {
                // Milliseconds are truncated to whole seconds, for example 59950 ms shows as 59.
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
        // timer is still null if dismiss runs before onCreate has started the countdown.
        if (timer != null) {
            timer.cancel();
        }
        super.dismiss();
    }

    private void updateTimerView(long timeInSeconds) {
        // Splits the seconds into minutes and seconds and pads values 0 to 9 with a leading zero.
        // For example, 75 gives 1 and 15, shown as "01:15", and 9 shows as "00:09".
        int minutes = (int) (timeInSeconds / 60);
        int seconds = (int) (timeInSeconds % 60);
        timeView.setText( (minutes > 9 ? minutes : ("0" + minutes)) + ":" + (seconds > 9 ? seconds : ("0" + seconds)) );
    }

    private boolean isValidOTP(String otp) {
        return Util.isOtpValid(otp);
    }


    /**
     * Watches one field, whose id picks its neighbours. All six fields are looked up from the
     * dialog content, so a watcher must be created after setContentView.
     */
    public class GenericTextWatcher implements TextWatcher{

        private View view;
        private View et1, et2, et3, et4, et5, et6;
        public GenericTextWatcher(View view){
            this.view = view;
            et1 = findViewById(R.id.otp_et1);
            et2 = findViewById(R.id.otp_et2);
            et3 = findViewById(R.id.otp_et3);
            et4 = findViewById(R.id.otp_et4);
            et5 = findViewById(R.id.otp_et5);
            et6 = findViewById(R.id.otp_et6);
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
            // only moves forward and the last only moves back. For example, clearing field 3
            // focuses field 2. Text longer than one character leaves focus where it is.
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
