/*
 * Checks the building blocks that screens use: the input view as both a text field and a spinner,
 * the Verhoeff check on a twelve-digit number, bitmap downscaling into the cache directory, and
 * where network callbacks run. Tests that need a context or a view open a real screen through
 * start. The networking test reuses one listener for two requests, first while the server runs and
 * then after stopping it.
 */
package com.obtavan.earnpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.utils.ScalingUtilities;
import com.obtavan.earnpense.utils.Verhoeff;
import com.obtavan.earnpense.view.CustomInputView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/** The parts that the screens rest on. */
public class PartsTest extends AppTestBase {

    @Test
    public void customInputViewTakesAndReturnsTextOrASelection() {
        CustomInputView text = start(LoginActivity.class, null).findViewById(R.id.contact_no);
        text.setText("9876543210");
        assertEquals("9876543210", text.getText());

        // The account type field on the vendor form offers two choices, and picking index 1 gives
        // "Current"; in this selection mode getText returns null rather than the chosen item.
        CustomInputView spinner = start(VendorRegistration.class, null).findViewById(R.id.vreg_acc_type);
        assertEquals(2, spinner.getAdapter().getCount());
        spinner.setSelection(1);
        assertEquals("Current", spinner.getSelectedItem());
        assertEquals(null, spinner.getText());
    }

    @Test
    public void verhoeffAcceptsAValidAadharAndRejectsAChangedDigit() {
        assertTrue(Verhoeff.validateVerhoeff("499012345678"));
        // Changing the last digit from 8 to 9 breaks the checksum, and swapping the adjacent 4 and
        // 5 on the next line must also be caught.
        assertFalse(Verhoeff.validateVerhoeff("499012345679"));
        assertFalse(Verhoeff.validateVerhoeff("499012354678"));
    }

    @Test
    public void scalingUtilitiesScalesDownWithinTheBoundsAndNeverUp() throws Exception {
        Activity activity = start(DashboardActivity.class, null);
        // Each row holds input width, input height, expected width and expected height against
        // bounds of 480 by 800. 2000x1000 is limited by width (2000/480 is larger than 1000/800),
        // which gives 480x240. 300x1600 is limited by height, which gives 150x800. 100x50 already
        // fits and keeps its size.
        int[][] cases = {{2000, 1000, 480, 240}, {300, 1600, 150, 800}, {100, 50, 100, 50}};
        for (int[] c : cases) {
            File file = new File(activity.getCacheDir(), "in.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            String path = ScalingUtilities.decodeFile(activity, file.getPath(), 480, 800, Bitmap.CompressFormat.PNG);
            // The result must be a new file in the cache directory, not the input path handed back
            // unchanged.
            assertTrue(path.startsWith(activity.getCacheDir().getPath()) && !path.equals(file.getPath()));
            Bitmap scaled = BitmapFactory.decodeFile(path);
            assertEquals(c[2], scaled.getWidth());
            assertEquals(c[3], scaled.getHeight());
        }
    }

    @Test
    public void networkingDeliversAnswersAndErrorsOnTheMainThread() {
        // Slot 0 takes the response or the error, and slot 1 records whether the callback ran on
        // the main looper; an array is used because the anonymous listener can only capture
        // effectively final locals.
        final Object[] result = new Object[2];
        JSONObjectRequestListener listener = new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                result[0] = response;
                result[1] = Looper.myLooper() == Looper.getMainLooper();
            }

            @Override
            public void onError(ANError anError) {
                result[0] = anError;
                result[1] = Looper.myLooper() == Looper.getMainLooper();
            }
        };
        AndroidNetworking.get(EarnpenseApi.SERVER + "get.php").addQueryParameter("action", "getCatNSubcatList")
                .build().getAsJSONObject(listener);
        waitFor(() -> result[0] != null);
        assertTrue(((JSONObject) result[0]).optJSONObject("data").has("Grocery"));
        assertEquals(true, result[1]);

        // Clearing slot 0 makes the next waitFor wait for the second callback instead of passing
        // at once on the first answer.
        result[0] = null;
        server.stop();
        AndroidNetworking.post(EarnpenseApi.SERVER + "auth.php").addBodyParameter("id", "1").build().getAsJSONObject(listener);
        waitFor(() -> result[0] != null);
        assertNotNull(((ANError) result[0]).getMessage());
        assertEquals(true, result[1]);
    }
}
