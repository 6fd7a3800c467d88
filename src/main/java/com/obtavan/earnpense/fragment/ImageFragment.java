/*
 * Builds a 250 dp wide, full-height image view that downloads a remote picture by id and opens a
 * zoom dialog when tapped. newInstance puts the id in the arguments bundle. onCreateView reads it
 * once to build the load URL and again inside the click handler. Glide shows a placeholder
 * drawable until the download finishes.
 */
package com.obtavan.earnpense.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.dialog.ZoomPictureDialog;

public class ImageFragment extends Fragment {
    public ImageFragment() {

    }

    /**
     * Passing the id through arguments lets it survive the framework re-creating the fragment with
     * the empty constructor.
     */
    public static ImageFragment newInstance(String image_id) {

        ImageFragment imageDetail = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("image_id", image_id);

        imageDetail.setArguments(bundle);

        return imageDetail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image_view = new ImageView(getContext());

        // Converts 250 dp to pixels for this screen; at density 2.0 this gives 500 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getContext().getResources().getDisplayMetrics());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

        image_view.setLayoutParams(layoutParams);

        Glide.with(getContext()).load("https://api.imagehost.example/" + getArguments().getString("image_id")).apply(new RequestOptions().placeholder(R.drawable.product_default_image))
                .into(image_view);

        image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the bare id, not the full URL.
                ZoomPictureDialog zoomPictureDialog = new ZoomPictureDialog(getContext(), getArguments().getString("image_id"));
                zoomPictureDialog.show();
            }
        });

        return image_view;
    }
}
