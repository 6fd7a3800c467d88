/*
 * Asks the user whether to save the edited profile fields captured in the constructor. Yes closes
 * the dialog and sends name, email, country, state, city and pincode through
 * EarnpenseApi.updateProfile; when that call succeeds, a toast is shown and the caller's listener
 * fires. No fires the listener at once without saving, so the caller gets the same signal for
 * either answer, but for Yes only after the update succeeds.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseListener;

public class ProfileSaveChangesDialog extends Dialog {

    private Context context;
    private String id;
    private String name;
    private String email;
    private String country;
    private String state;
    private String city;
    private String pincode;

    private Button yes;
    private Button no;

    /**
     * Optional; when it is null, both buttons skip the callback.
     */
    private EarnpenseListener listener;

    public ProfileSaveChangesDialog(Context context, String id, String name, String email, String country, String state,
                                    String city, String pincode, EarnpenseListener listener) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.id = id;
        this.name = name;
        this.email = email;
        this.country = country;
        this.state = state;
        this.city = city;
        this.pincode = pincode;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_changes_layout);

        yes = findViewById(R.id.save_changes_yes);
        no = findViewById(R.id.save_changes_no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the request starts. The success callback uses the
                // stored context, not the dialog, for its toast.
                dismiss();

                EarnpenseApi.updateProfile(context, name, email, country, state, city, pincode, new EarnpenseListener() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(context, context.getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                });
            }
        });

        // Declining still calls onSuccess, the same signal that Yes gives after a successful save.
        no.setOnClickListener(new View.OnClickListener() {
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
