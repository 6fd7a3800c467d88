package com.obtavan.earnpense.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales picked pictures down before they are uploaded.
 */
public class ScalingUtilities {

    /**
     * Decodes the file, scales it down (never up, keeping its aspect) to fit maxWidth x maxHeight,
     * writes it in the given format to a new file in the app's cache and returns that file's path.
     * A file that can't be decoded or written gives back the path it was given.
     */
    public static String decodeFile(Context context, String path, int maxWidth, int maxHeight, Bitmap.CompressFormat format) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return path;
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        File out = new File(context.getCacheDir(), "scaled_" + System.nanoTime() + "." + format.name().toLowerCase());
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(format, 90, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
        return out.getPath();
    }
}
