/*
 * Lists the packages offered for the trip passed as a JSON "trip" extra and accepts the ones
 * ticked in the adapter. The adapter gets the trip's "noOfPackage" as its limit and reports ticked
 * positions. accept maps those positions back to package ids through the same array the adapter
 * was built from.
 */
package com.obtavan.earnpense;

import android.content.Intent;
import android.os.Bundle;

import com.obtavan.earnpense.adapter.MyPackageAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The packages offered for a trip; at most the trip's number of packages can be ticked, and the
 * ticked ones are accepted.
 */
public class PackageDetailsActivity extends ListScreenActivity {

    private JSONObject trip;
    private JSONArray packages;
    private MyPackageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpList(getString(R.string.package_details));
        try {
            // Missing or malformed trip data closes the screen before any request is made.
            trip = new JSONObject(getIntent().getStringExtra("trip"));
        } catch (JSONException | NullPointerException e) {
            finish();
            return;
        }
        showAction("Accept", v -> accept());
        EarnpenseApi.getPackageDetailsForTraveler(this, trip.optString("id"), items -> {
            packages = items;
            // optInt gives 0 when "noOfPackage" is missing.
            adapter = new MyPackageAdapter(this, items, trip.optInt("noOfPackage"));
            showList(adapter, items.length() == 0);
        });
    }

    private void accept() {
        // Nothing is sent before the list has loaded or when no package is ticked.
        if (adapter == null || adapter.getSelectedItems().isEmpty()) return;
        JSONArray ids = new JSONArray();
        for (int position : adapter.getSelectedItems()) {
            // Positions index packages; e.g. ticked positions 0 and 2 send the ids of the first
            // and third packages.
            ids.put(packages.optJSONObject(position).optString("id"));
        }
        EarnpenseApi.acceptPackage(this, trip.optString("id"), ids, () -> {
            // On success, opens the traveler history and closes this screen.
            startActivity(new Intent(this, TravelerHistoryActivity.class));
            finish();
        });
    }
}
