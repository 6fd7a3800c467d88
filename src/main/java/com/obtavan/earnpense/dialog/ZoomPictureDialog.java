/*
 * Opens a full-screen dialog without a title that holds a single ImageView filling it. Glide loads
 * the image for the given id, with the product placeholder showing until the image arrives. A tap
 * anywhere on the image dismisses the dialog.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obtavan.earnpense.R;

/**
 * Shows one image full size, from the same host as ImageFragment; a tap closes it.
 */
public class ZoomPictureDialog extends Dialog {

    /**
     * Appended unchanged to the image host's base address.
     */
    private final String imageId;

    public ZoomPictureDialog(Context context, String imageId) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.imageId = imageId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(getContext());
        // MATCH_PARENT in both directions makes the whole screen the tap target for closing.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(imageView);
        Glide.with(getContext()).load("https://api.imagehost.example/" + imageId)
                .apply(new RequestOptions().placeholder(R.drawable.product_default_image)).into(imageView);
        imageView.setOnClickListener(v -> dismiss());
    }
}
