/*
 * Stand-in for the ImagePicker library (com.github.dhaval2404.imagepicker), which no registry
 * serves: only the members that the app calls. start() opens ImagePickerActivity, which answers
 * the caller with request code 2404.
 */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {

    public static final int REQUEST_CODE = 2404;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private int maxWidth, maxHeight, maxSizeKb;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /** The stand-in keeps the whole picture: a crop needs a person at the screen. */
        public Builder crop() {
            return this;
        }

        public Builder compress(int maxSizeKb) {
            this.maxSizeKb = maxSizeKb;
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            maxWidth = width;
            maxHeight = height;
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, ImagePickerActivity.class)
                    .putExtra("maxWidth", maxWidth)
                    .putExtra("maxHeight", maxHeight)
                    .putExtra("maxSizeKb", maxSizeKb);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
