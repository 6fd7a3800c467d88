package com.obtavan.earnpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.androidnetworking.common.ANRequest;
import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.server.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;


/**
 * Runs each test against a fresh API replacement, which the app reaches through the JVM's proxy and trust
 * settings, with nobody signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0);
        server.start(60000, true);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getListeningPort()));
        System.setProperty("javax.net.ssl.trustStore", ApiServer.KEYSTORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", ApiServer.KEYSTORE_PASSWORD);
        EarnpenseApi.logout();
        EarnpenseApi.catList = null;
        EarnpenseApi.categoryMap = null;
    }

    @After
    public void stopServer() throws InterruptedException {
        // Calls still on their way finish first, so that no connection to this server is left for the next test.
        for (int i = 0; i < 500 && ANRequest.CLIENT.dispatcher().runningCallsCount() > 0; i++) Thread.sleep(20);
        server.stop();
        ANRequest.CLIENT.connectionPool().evictAll();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Runs the main looper until the condition holds, as answers arrive from the server. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out, last toast: " + toast(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending answers arrive for a while, for checks that something did not happen. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        if (intent == null) intent = new Intent();
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Signs up a new user through the app's own API call, from the given screen. */
    protected static JSONObject signUp(Activity host, String mobile) {
        EarnpenseApi.logout();
        EarnpenseApi.register(host, "Asha Rao", mobile, "secret1", "asha@mail.in", "110001", "India", "Delhi",
                "New Delhi", null);
        waitFor(() -> EarnpenseApi.userData != null);
        return EarnpenseApi.userData;
    }

    /** Switches to another existing user through the app's sign-in call. */
    protected static void signInAs(Activity host, String mobile, String password) {
        EarnpenseApi.logout();
        EarnpenseApi.login(host, mobile, password, null);
        waitFor(() -> EarnpenseApi.userData != null);
    }

    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the list at this position, laid out as on a phone's screen. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first shown view under root whose text is this. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    /** The error shown on a CustomInputView's text field. */
    protected static CharSequence errorOf(View view) {
        if (view instanceof EditText) return ((EditText) view).getError();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CharSequence error = errorOf(((ViewGroup) view).getChildAt(i));
            if (error != null) return error;
        }
        return null;
    }

    protected static void typeOtp(View root, String otp) {
        int[] boxes = {R.id.otp_et1, R.id.otp_et2, R.id.otp_et3, R.id.otp_et4, R.id.otp_et5, R.id.otp_et6};
        for (int i = 0; i < 6; i++) ((EditText) root.findViewById(boxes[i])).setText(otp.substring(i, i + 1));
    }

    /** A code of the same length that differs from this one in its first digit. */
    protected static String wrong(String code) {
        return (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the request that this screen started for a result, and hands the answer back. */
    protected static Activity startedForResult(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Taps the trigger and picks this file through the image picker, whose answer reaches the screen. */
    protected static void pickPicture(Activity screen, View trigger, File file) {
        click(trigger);
        answerPicker(screen, shadowOf(screen).getNextStartedActivityForResult().intent, file);
    }

    /** Picks this file in the image picker that was started with this intent, and hands the answer to the screen. */
    protected static void answerPicker(Activity screen, Intent pickerIntent, File file) {
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent).setup().get();
        Intent getContent = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        shadowOf(picker).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view and sets this time in the time picker that it opens. */
    protected static void pickTime(Activity screen, int id, int hour, int minute) {
        click(screen, id);
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(hour, minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Chooses the option with this title in the popup menu that is showing. */
    protected static void choose(String title) {
        ListView options = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (title.equals(((JSONObject) options.getAdapter().getItem(i)).optString("title"))) {
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + title);
    }

    /** A small picture file, as a camera or gallery would hand over. */
    protected static File picture(Context context, String name) throws IOException {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4Y2wMRAwQCgAj6gTJ2R4cRwAAAABJRU5ErkJggg=="));
        return file;
    }

    /** A new vendor, made through the app's API calls; the vendor stays signed in. Answers the vendor id. */
    protected static String seedVendor(Activity host, String vendorMobile) throws Exception {
        signUp(host, vendorMobile);
        final boolean[] done = {false};
        EarnpenseApi.registerVendor(host, "0", null, null, null, "2", "Asha Rao", "Savings", "123456789012",
                "SBIN0001234", picture(host, "sign.png").getPath(), () -> done[0] = true);
        waitFor(() -> done[0]);
        return vendorDetails(host).optString("vendorId");
    }

    /** A new vendor with one store; the vendor stays signed in. Answers the store. */
    protected static JSONObject seedStore(Activity host, String vendorMobile, String storeName, String state, String city)
            throws Exception {
        return addStore(host, seedVendor(host, vendorMobile), storeName, state, city);
    }

    /** Another store of the signed-in vendor. */
    protected static JSONObject addStore(Activity host, String vendorId, String storeName, String state, String city)
            throws Exception {
        final Object[] got = new Object[1];
        File picture = picture(host, "p.png");
        EarnpenseApi.createStore(host, vendorId, storeName, "MG Road", "9811111111", state, city, "Grocery",
                "Teas", new ArrayList<>(Collections.singletonList(picture)), "09:00:00", "21:00:00", "-1", () -> got[0] = true);
        waitFor(() -> got[0] != null);
        JSONArray stores = vendorDetails(host).optJSONArray("storeList");
        return stores.optJSONObject(stores.length() - 1);
    }

    /** Adds a product to the signed-in vendor's store; answers it as buyers see it. */
    protected static JSONObject seedProduct(Activity host, JSONObject store, String name, String category, String price,
                                            int stock) throws Exception {
        final Object[] got = new Object[1];
        EarnpenseApi.createProduct(host, store.optString("vendorId"), store.optString("id"), name, category, "", "1",
                new ArrayList<>(Collections.singletonList(picture(host, "p.png"))), "0", null, "30", price, "250", "gm",
                String.valueOf(stock), name + " from Assam", () -> got[0] = true);
        waitFor(() -> got[0] != null);
        got[0] = null;
        EarnpenseApi.getProductsForBuyer(host, null, null, null, null, name, null, null, list -> got[0] = list, true);
        waitFor(() -> got[0] != null);
        return ((JSONArray) got[0]).optJSONObject(0);
    }

    /** One product of this stock in a new vendor's store; nobody stays signed in. */
    protected static JSONObject seedProduct(Activity host, String vendorMobile, String name, int stock) throws Exception {
        JSONObject product = seedProduct(host, seedStore(host, vendorMobile, "Leaf Store", "Delhi", "New Delhi"), name,
                "Grocery", "120", stock);
        EarnpenseApi.logout();
        return product;
    }

    protected static JSONObject vendorDetails(Activity host) {
        final JSONObject[] got = new JSONObject[1];
        EarnpenseApi.getVendorDetails(host, details -> got[0] = details);
        waitFor(() -> got[0] != null);
        return got[0];
    }
}
