/*
 * Loads the wallet entries once from the API into a filterable adapter and shows them as a list
 * under a spinner filter. Each filter choice, including the one already selected when the data
 * arrives, reruns the adapter's filter. The empty view is then decided again from the filtered row
 * count.
 */
package com.obtavan.earnpense;

import android.os.Bundle;

import com.obtavan.earnpense.adapter.MyPassbookAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;

/**
 * The user's wallet entries, filtered All / Paid / Received.
 */
public class PassbookActivity extends ListScreenActivity {

    private MyPassbookAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpList("Passbook");
        showFilter(R.array.passbook_filters);
        EarnpenseApi.getWalletDetails(this, entries -> {
            adapter = new MyPassbookAdapter(this, entries);
            showList(adapter, entries.length() == 0);
            // Filter picks made before the entries arrive are dropped by onFilter's null check, so
            // the current pick is applied here once the adapter exists.
            onFilter(filterView.getSelectedItem().toString());
        });
    }

    @Override
    protected void onFilter(String label) {
        if (adapter != null) adapter.getFilter().filter(label, count -> showList(adapter, adapter.getItemCount() == 0));
    }
}
