/*
 * Fetches the user's trips when the screen is created and shows them in a list, or the empty view
 * when none come back. fetchData builds a new adapter on every call, so calling it again reloads
 * the whole list.
 */
package com.obtavan.earnpense;

import android.os.Bundle;

import com.obtavan.earnpense.adapter.TravelerHistoryAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;

/**
 * The user's trips with the packages they carry.
 */
public class TravelerHistoryActivity extends ListScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpList("Traveler History");
        fetchData();
    }

    public void fetchData() {
        EarnpenseApi.getTravelerHistory(this, trips -> showList(new TravelerHistoryAdapter(this, trips), trips.length() == 0));
    }
}
