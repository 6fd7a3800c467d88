/*
 * Collects a package-carrying demand and submits it through EarnpenseApi.createDemand. It is
 * either new or, when the "demand" extra holds a JSON object, an edit of that demand's id. TEXTS
 * and KEYS are parallel arrays, so one loop in onCreate fills every text view from the JSON and
 * submit can name the required fields by index. A photo tap stores its slot in photoSlot, and
 * onActivityResult scales the picked image into that slot's path and preview. The static helpers
 * read, check and fill views for any activity passed to them.
 */
package com.obtavan.earnpense;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;


import com.bumptech.glide.Glide;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.utils.ScalingUtilities;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * A package to be carried: every field of the demand, three photos, and the pickup and delivery
 * dates and times. With the extra "demand" it edits that demand.
 */
public class CreateDemandActivity extends ScreenActivity {

    /**
     * Same order as KEYS; index 5, the description, is the only field submit leaves out of the
     * required check.
     */
    private static final int[] TEXTS = {R.id.pkg_title, R.id.pkg_category, R.id.package_weight, R.id.delivery_charge,
            R.id.approx_price, R.id.description, R.id.pickup_location, R.id.pickup_date, R.id.pickup_time,
            R.id.consignor_name, R.id.consignor_contact, R.id.consignor_address, R.id.delivery_location,
            R.id.delivery_date, R.id.delivery_time, R.id.receiver_name, R.id.receiver_contact, R.id.receiver_address};
    private static final String[] KEYS = {"packageTitle", "packageCategory", "packageWeight", "deliveryCharge",
            "approxProductPrice", "productDesc", "pickupLocation", "pickupDate", "pickupTime", "consignorName",
            "consignorContact", "consignorAddress", "deliveryLocation", "deliveryDate", "deliveryTime", "receiverName",
            "receiverContact", "receiverAddress"};

    /**
     * Paths of the scaled photos, one per slot; a slot never picked stays null and is sent as
     * null.
     */
    private final String[] photoPaths = new String[3];
    /**
     * Set before the picker starts and read when its result arrives.
     */
    private int photoSlot;
    /**
     * Null for a new demand; an edit sends back the id it was opened with.
     */
    private String demandId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_create_demand, "Send a package");
        pickDate(findViewById(R.id.pickup_date));
        pickDate(findViewById(R.id.delivery_date));
        pickTime(findViewById(R.id.pickup_time));
        pickTime(findViewById(R.id.delivery_time));
        int[] photos = {R.id.photo1, R.id.photo2, R.id.photo3};
        for (int i = 0; i < photos.length; i++) {
            // Copied to a final local so each listener keeps its own slot number.
            final int slot = i;
            findViewById(photos[i]).setOnClickListener(v -> {
                photoSlot = slot;
                // Crops the picked image and limits it to 480 by 800; the result comes back
                // through onActivityResult.
                ImagePicker.with(this).crop().compress(1024).maxResultSize(480, 800).start();
            });
        }
        String demandData = getIntent().getStringExtra("demand");
        if (demandData != null) {
            try {
                JSONObject demand = new JSONObject(demandData);
                demandId = demand.optString("id");
                setTitle("Edit package");
                // Fills each field from the key at the same index, so a new field must be added to
                // both arrays at matching positions.
                for (int i = 0; i < TEXTS.length; i++) {
                    ((TextView) findViewById(TEXTS[i])).setText(demand.optString(KEYS[i]));
                }
                // Spinners are matched by label text; a value not among the labels leaves the
                // current selection.
                select(findViewById(R.id.package_size), demand.optString("packageSize"));
                select(findViewById(R.id.weight_unit), demand.optString("packageWeightUnit"));
                select(findViewById(R.id.delivery_type), demand.optString("deliveryType"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        findViewById(R.id.submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        // Every field except the description must be filled; all the empty ones are marked at once
        // before the method returns.
        if (!required(this, TEXTS[0], TEXTS[1], TEXTS[2], TEXTS[3], TEXTS[6], TEXTS[7], TEXTS[8], TEXTS[9], TEXTS[10],
                TEXTS[11], TEXTS[12], TEXTS[13], TEXTS[14], TEXTS[15], TEXTS[16], TEXTS[17])) return;
        // Both contact numbers must pass Util.isContactValid; the first bad one is marked and
        // stops the submit.
        for (int id : new int[]{R.id.consignor_contact, R.id.receiver_contact}) {
            if (!Util.isContactValid(text(this, id))) {
                ((TextView) findViewById(id)).setError(getString(R.string.invalid_contact));
                return;
            }
        }
        // Values are read by view id in the order createDemand takes them, not in TEXTS order, and
        // the currency is always "INR".
        EarnpenseApi.createDemand(this, demandId, text(this, R.id.pickup_location), text(this, R.id.pickup_date),
                text(this, R.id.pickup_time), text(this, R.id.consignor_name), text(this, R.id.consignor_contact),
                text(this, R.id.consignor_address), text(this, R.id.delivery_location), text(this, R.id.delivery_date),
                text(this, R.id.delivery_time), text(this, R.id.receiver_name), text(this, R.id.receiver_contact),
                text(this, R.id.receiver_address), text(this, R.id.pkg_title), text(this, R.id.pkg_category),
                selected(this, R.id.package_size), text(this, R.id.package_weight), selected(this, R.id.weight_unit),
                selected(this, R.id.delivery_type), text(this, R.id.approx_price), "INR",
                photoPaths[0], photoPaths[1], photoPaths[2], text(this, R.id.delivery_charge), text(this, R.id.description),
                () -> {
                    // A caller such as CreateDemandHistoryActivity fetches its list again on
                    // RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a data URI, is ignored.
        if (requestCode == ImagePicker.REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The picked file is scaled again to 480 by 800 as JPEG, and the returned path is kept
            // for upload.
            photoPaths[photoSlot] = ScalingUtilities.decodeFile(this, data.getData().getPath(), 480, 800, Bitmap.CompressFormat.JPEG);
            // Same id order as in onCreate, so the slot index picks the matching preview.
            ImageView view = findViewById(new int[]{R.id.photo1, R.id.photo2, R.id.photo3}[photoSlot]);
            Glide.with(this).load(photoPaths[photoSlot]).into(view);
        }
    }

    /** The trimmed text of a field, or null when it is empty. */
    static String text(Activity activity, int id) {
        String text = ((TextView) activity.findViewById(id)).getText().toString().trim();
        return text.length() == 0 ? null : text;
    }

    static String selected(Activity activity, int id) {
        // String.valueOf turns a spinner with no selection into the text "null" instead of
        // throwing.
        return String.valueOf(((Spinner) activity.findViewById(id)).getSelectedItem());
    }

    static void select(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // There is no break, so with duplicate labels the last match is the one left selected.
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(value)) spinner.setSelection(i);
        }
    }

    /** Marks each empty field as required; true when none is empty. */
    static boolean required(Activity activity, int... ids) {
        boolean ok = true;
        for (int id : ids) {
            // Goes through text, so a field holding only spaces counts as empty.
            if (text(activity, id) == null) {
                ((TextView) activity.findViewById(id)).setError("Required");
                ok = false;
            }
        }
        return ok;
    }

    /** A tap picks a date into the view as yyyy-MM-dd, which clears its "Required". */
    static void pickDate(TextView view) {
        view.setOnClickListener(v -> {
            // The dialog opens at today's date.
            Calendar now = Calendar.getInstance();
            new DatePickerDialog(view.getContext(), (picker, year, month, day) -> {
                // The picker's month is 0-based, hence the +1: a picked March arrives as month 2
                // and is written as 03.
                view.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                view.setError(null);
            },
                    now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    /** A tap picks a time into the view as HH:mm:ss, which clears its "Required". */
    static void pickTime(TextView view) {
        view.setOnClickListener(v -> {
            Calendar now = Calendar.getInstance();
            new TimePickerDialog(view.getContext(), (picker, hour, minute) -> {
                // Seconds are always 00; e.g. 2:05 PM arrives as hour 14 and minute 5 and is
                // written 14:05:00.
                view.setText(String.format(Locale.US, "%02d:%02d:00", hour, minute));
                view.setError(null);
            },
                    now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false).show();
        });
    }
}
