/*
 * Stand-in for the ImagePicker library's own screen (see ImagePicker): asks the device for an
 * image, copies it into the app's cache within the size limits and returns Uri.fromFile(file).
 */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImagePickerActivity extends Activity {

    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Goes straight to the device's content picker, while the library by default lets the
            // user choose camera or gallery.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File file = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            file = copy(data.getData());
        }
        if (file == null) {
            // Any failure is reported as a cancel, while the library reports errors with its own
            // result code.
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        finish();
    }

    private File copy(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return null;
            int maxWidth = getIntent().getIntExtra("maxWidth", 0);
            int maxHeight = getIntent().getIntExtra("maxHeight", 0);
            if (maxWidth > 0 && maxHeight > 0 && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
                float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            long maxBytes = getIntent().getIntExtra("maxSizeKb", 0) * 1024L;
            File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            for (int quality = 95; ; quality -= 10) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                }
                if (maxBytes <= 0 || file.length() <= maxBytes || quality <= 15) return file;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
