/*
 * Collects a trip's route, times, travel mode and package capacity, then registers it through
 * EarnpenseApi. The returned trip is passed as a JSON string to PackageDetailsActivity, and this
 * screen closes. The mode spinner's position indexes MODE_FIELDS: only that mode's fields are
 * shown, checked as required and sent, while the other modes send null. Date and time pickers,
 * required-field checks and field reading come from CreateDemandActivity's static helpers.
 */
package com.obtavan.earnpense;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;


import com.obtavan.earnpense.api.EarnpenseApi;

import static com.obtavan.earnpense.CreateDemandActivity.selected;
import static com.obtavan.earnpense.CreateDemandActivity.text;

/**
 * A trip: where and when, the travel mode with that mode's details, and the packages it can
 * carry. On success the packages offered for the trip are shown.
 */
public class TravelerRegistrationActivity extends ScreenActivity {

    // The details that each travel mode (Flight, Bike, Car, Train, Bus, Other) asks for.
    private static final int[][] MODE_FIELDS = {{R.id.flight_name, R.id.flight_number, R.id.flight_pnr},
            {R.id.bike_no}, {R.id.car_no}, {R.id.train_pnr}, {R.id.bus_no}, {R.id.other_details}};

    /**
     * Index into MODE_FIELDS of the mode being shown; it relies on the spinner listing modes in
     * the same order as that array.
     */
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_traveler_registration, "Travel");
        for (int id : new int[]{R.id.dep_date, R.id.arrival_date, R.id.pickup_date}) CreateDemandActivity.pickDate(findViewById(id));
        for (int id : new int[]{R.id.dep_time, R.id.arrival_time, R.id.pickup_time}) CreateDemandActivity.pickTime(findViewById(id));
        Spinner modeView = findViewById(R.id.travel_mode);
        modeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Hides the other modes' fields before the spinner reports its first selection.
        showMode(0);
        findViewById(R.id.submit).setOnClickListener(v -> submit());
    }

    private void showMode(int mode) {
        this.mode = mode;
        // Each group is set on every call, so exactly one group is visible; for example, mode 1
        // shows only bike_no.
        for (int i = 0; i < MODE_FIELDS.length; i++) {
            for (int id : MODE_FIELDS[i]) findViewById(id).setVisibility(i == mode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hidden modes send null even if their fields hold text; for example, with Car selected,
     * modeText(0, R.id.flight_name) is null.
     */
    private String modeText(int modeIndex, int id) {
        return modeIndex == mode ? text(this, id) : null;
    }

    private void submit() {
        // The common check runs before the mode check is tested, so every missing field in both
        // groups is marked in one pass instead of stopping at the first group.
        boolean ok = CreateDemandActivity.required(this, R.id.dep_location, R.id.dep_date, R.id.dep_time,
                R.id.arrival_location, R.id.arrival_date, R.id.arrival_time, R.id.package_weight, R.id.no_of_package);
        if (!CreateDemandActivity.required(this, MODE_FIELDS[mode]) || !ok) return;
        // The argument order follows the API's parameters, not MODE_FIELDS, so bus (index 4) comes
        // before car (2) and train (3).
        EarnpenseApi.registerTraveler(this, text(this, R.id.dep_location), text(this, R.id.dep_date),
                text(this, R.id.dep_time), text(this, R.id.pickup_from), text(this, R.id.route1), text(this, R.id.route2),
                text(this, R.id.arrival_location), text(this, R.id.arrival_date), text(this, R.id.arrival_time),
                text(this, R.id.deliver_to), text(this, R.id.pickup_date), text(this, R.id.pickup_time),
                selected(this, R.id.travel_mode), modeText(0, R.id.flight_name), modeText(0, R.id.flight_number),
                modeText(0, R.id.flight_pnr), modeText(1, R.id.bike_no), modeText(4, R.id.bus_no), modeText(2, R.id.car_no),
                modeText(3, R.id.train_pnr), modeText(5, R.id.other_details), selected(this, R.id.package_size),
                text(this, R.id.package_weight), selected(this, R.id.weight_unit), text(this, R.id.no_of_package), trip -> {
                    // This screen finishes only after the next one is started, so going back from
                    // the package details skips this form.
                    Intent intent = new Intent(this, PackageDetailsActivity.class);
                    intent.putExtra("trip", trip.toString());
                    startActivity(intent);
                    finish();
                });
    }
}
