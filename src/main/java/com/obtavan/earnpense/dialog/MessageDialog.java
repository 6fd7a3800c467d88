/*
 * Shows a one-button message dialog. The constructor only stores the texts and the optional
 * listener, and onCreate inflates the layout and applies them. The subtitle row is hidden when no
 * subtitle is given. The button notifies the listener and then closes the dialog.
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

public class MessageDialog extends Dialog {

    private Context context;
    private String title;
    private String subTitle;
    private String buttonText;
    private DialogInterface.OnClickListener listener;

    private TextView titleView;
    private TextView subTitleView;
    private Button button;

    public MessageDialog(Context context, String title, String subTitle, String buttonText,
                         DialogInterface.OnClickListener listener) {
        // The dialog is drawn with the app's own dialog theme instead of the platform default.
        super(context, R.style.MyDialog);

        this.context = context;
        this.title = title;
        this.subTitle = subTitle;
        this.buttonText = buttonText;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_dialog_layout);
        titleView = findViewById(R.id.d_title);
        subTitleView = findViewById(R.id.d_sub_title);
        button = findViewById(R.id.d_button);

        titleView.setText(title);
        // A null subtitle sets the view to GONE, so it takes no space and the button sits directly
        // under the title.
        if(subTitle != null) {
            subTitleView.setText(subTitle);
        } else {
            subTitleView.setVisibility(View.GONE);
        }
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    // The listener always gets 0 as the button code, whatever the layout contains.
                    listener.onClick(MessageDialog.this, 0);
                }
                // The dialog closes after the click whether or not a listener was supplied.
                dismiss();
            }
        });
    }
}
