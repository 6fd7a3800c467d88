/*
 * Asks a yes/no question and closes on either button, calling the caller's listener only when Yes
 * is pressed.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtavan.earnpense.R;

public class ConfirmationDailog extends Dialog {
    private String title;
    private String subTitle;
    private Context context;
    private DialogInterface.OnClickListener listener;

    public ConfirmationDailog(Context context,String title, String subTitle, DialogInterface.OnClickListener listener) {
        super(context,R.style.MyDialog);

        this.context = context;
        this.title = title;
        this.subTitle = subTitle;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_dialog_layout);

        TextView titleView = findViewById(R.id.conf_title);
        TextView subTitleView = findViewById(R.id.conf_sub_title);
        // A null title or subtitle leaves whatever text the layout defines.
        if (title != null) {
            titleView.setText(title);
        }
        if (subTitle != null) {
            subTitleView.setText(subTitle);
        }

        Button yes = findViewById(R.id.conf_yes);
        Button no = findViewById(R.id.conf_no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The listener receives this dialog and 0 as the button value, and it runs
                    // before dismiss, so it can still use the dialog; No dismisses without calling
                    // it.
                    listener.onClick(ConfirmationDailog.this,0);
                }
                dismiss();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
