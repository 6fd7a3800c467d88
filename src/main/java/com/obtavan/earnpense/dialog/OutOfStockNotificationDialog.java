/*
 * Offers a back-in-stock notification request for one product described as JSON. onCreate prefills
 * email and mobile from EarnpenseApi.userData when they pass the Util checks. It also loads the
 * first product image and shows the product name. notifyMe requires userData, needs at least one
 * valid contact field and then calls EarnpenseApi.notifyForProduct. The listener receives
 * BUTTON_NEGATIVE on cancel and BUTTON_POSITIVE after a successful request.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutOfStockNotificationDialog extends Dialog {

    private Context context;
    /**
     * The keys read from this object are productImages, productName and id.
     */
    private JSONObject product;
    private TextView textView;
    private ImageView imageView;
    private EditText email, mobile;
    private TextView cancel, notifyMe;
    /**
     * Notified after the dialog has closed, with the button code telling cancel apart from a
     * submitted request.
     */
    private DialogInterface.OnClickListener listener;

    public OutOfStockNotificationDialog(Context context, JSONObject product, DialogInterface.OnClickListener listener) {
        super(context, R.style.MyDialog);

        this.context = context;
        this.product = product;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.outofstock_notification_layout);
        imageView = findViewById(R.id.imageview);
        textView = findViewById(R.id.textview);
        email = findViewById(R.id.email);
        mobile = findViewById(R.id.mobile);
        cancel = findViewById(R.id.cancel);
        notifyMe = findViewById(R.id.notifyMe);

        if(EarnpenseApi.userData != null) {
            String userEmail = EarnpenseApi.userData.optString("email");
            // optString yields an empty string for a missing key rather than null, so the Util
            // validator decides whether anything is prefilled.
            if(userEmail != null && Util.isValidEmail(userEmail)) {
                email.setText(userEmail);
            }
            String userPhoneNo = EarnpenseApi.userData.optString("mobileNo");
            if(userPhoneNo != null && Util.isContactValid(userPhoneNo)) {
                mobile.setText(userPhoneNo);
            }
        }

        // Only the first image is shown. With no images the image view keeps its layout default.
        JSONArray productImages = product.optJSONArray("productImages");
        if(productImages != null && productImages.length() > 0) {
            String imagePath = productImages.optString(0);
            Glide.with(context)
                    .load("https://api.store.example/" + imagePath)
                    .thumbnail(0.2f)
                    .into(imageView);
        }

        textView.setText("Receive notification when '" + product.optString("productName") + "' come in store");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the listener hears BUTTON_NEGATIVE.
                dismiss();
                if (listener != null) {
                    listener.onClick(OutOfStockNotificationDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        notifyMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyMe();
            }
        });
    }

    private void notifyMe() {
        // The login check comes before any field validation, so no field errors are shown to a
        // user who is not logged in.
        if(EarnpenseApi.userData == null) {
            Toast.makeText(context, context.getString(R.string.you_have_to_login_first_to_get_not), Toast.LENGTH_SHORT).show();
            return;
        }

        // Errors from an earlier attempt are cleared, so only the current problems are marked.
        email.setError(null);
        mobile.setError(null);

        // At least one contact is required. When both are empty, both fields are flagged and focus
        // goes to email.
        if(email.getText().toString().length() == 0 && mobile.getText().toString().length() == 0) {
            email.setError(context.getString(R.string.email_req));
            mobile.setError(context.getString(R.string.phone_no_req));
            email.requestFocus();
            return;
        }

        View invalidView = null;
        boolean isValid = true;
        String emailItem = email.getText().toString();
        String phoneNoItem = mobile.getText().toString();

        // Each non-empty field is checked on its own. If both fail, both errors are set and focus
        // goes to mobile, because it is assigned last.
        if(emailItem.length() > 0 && !Util.isValidEmail(emailItem)) {
            isValid = false;
            email.setError(context.getString(R.string.invalid_email));
            invalidView = email;
        }
        if(phoneNoItem.length() > 0 && !Util.isContactValid(phoneNoItem)) {
            isValid = false;
            mobile.setError(context.getString(R.string.invalid_phone_no));
            invalidView = mobile;
        }

        if(!isValid) {
            if(invalidView != null) {
                invalidView.requestFocus();
            }
            return;
        }

        // Empty fields are sent as null. For example, giving only an email sends a null phone
        // number.
        emailItem = emailItem.length() == 0 ? null : emailItem;
        phoneNoItem = phoneNoItem.length() == 0 ? null : phoneNoItem;
        EarnpenseApi.notifyForProduct(context, product.optString("id"), emailItem, phoneNoItem, new EarnpenseListener() {
            @Override
            public void onSuccess() {
                // After success a toast is shown, the dialog closes, and the listener gets
                // BUTTON_POSITIVE, in that order.
                Toast.makeText(context, context.getString(R.string.your_req_submitted_success), Toast.LENGTH_SHORT).show();
                dismiss();
                if (listener != null) {
                    listener.onClick(OutOfStockNotificationDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
    }
}
