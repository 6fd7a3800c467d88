/*
 * Lists the user's demands in the ListScreenActivity frame and narrows them by passing the
 * spinner's label to the adapter's filter. Each fetch builds a new adapter, shows it and then
 * applies the current label again, so a refreshed list keeps the chosen filter.
 */
package com.obtavan.earnpense;

import android.content.Intent;
import android.os.Bundle;

import com.obtavan.earnpense.adapter.MyCdhItemAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;

/**
 * The user's demands (packages to be carried), with a status filter; an edit or a new demand
 * that returns RESULT_OK fetches them again.
 */
public class CreateDemandHistoryActivity extends ListScreenActivity {

    /**
     * Request code whose RESULT_OK triggers a new fetch.
     */
    public static final int REQ_DEMAND = 4321;
    private MyCdhItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpList("Demand History");
        showFilter(R.array.demand_filters);
        showAction("New demand", v -> startActivityForResult(new Intent(this, CreateDemandActivity.class), REQ_DEMAND));
        fetchDemands();
    }

    private void fetchDemands() {
        EarnpenseApi.getDemandHistory(this, demands -> {
            adapter = new MyCdhItemAdapter(this, demands);
            showList(adapter, demands.length() == 0);
            // Applies the spinner's current label again, because the adapter was just replaced.
            onFilter(filterView.getSelectedItem().toString());
        });
    }

    @Override
    protected void onFilter(String label) {
        // A choice made before the first fetch returns is skipped here; fetchDemands applies it
        // once the list arrives.
        if (adapter != null) adapter.getFilter().filter(label);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_DEMAND && resultCode == RESULT_OK) fetchDemands();
    }
}
