/*
 * Shows a vendor's order history as a list that can be narrowed by store, by a named filter or by
 * a date range. onCreate wires up a store spinner and starts two independent requests. The
 * vendor-details request fills the spinner with "All" plus each store name. The order-history
 * request fills the list, or shows the placeholder view when the history is null or empty. Every
 * way of narrowing the list goes through the list adapter's filter as a single string. So the
 * spinner listener, applyFilter and applyFilterByDates only act once showData has created that
 * adapter.
 */
package com.obtavan.earnpense;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.earnpense.adapter.MyVendorHistoryItemAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseArrayListener;
import com.obtavan.earnpense.api.EarnpenseVendorListener;
import com.obtavan.earnpense.dialog.VendorHistoryFilterDialog;
import com.obtavan.earnpense.dialog.VendorHistorySearchByDateDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendorHistoryActivity extends AppCompatActivity {

    public View defaultView;
    public RecyclerView recyclerView;
    /**
     * Holds the most recent order history array passed to showData.
     */
    private JSONArray items;
    /**
     * Last filter choice, passed to the filter dialog as its current selection. It starts as "No
     * Filter" and is overwritten on every applyFilter call, including "Search By Date".
     */
    public String filterBy="No Filter";
    private Spinner spinner;
    /**
     * Store names from the latest vendor details, in server order, without the leading "All" entry
     * that the spinner shows.
     */
    public ArrayList<String> vendorStores = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        spinner=findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner can report a selection before the order history has arrived. Until
                // the adapter exists, a selection does nothing here; showData applies it then.
                if(recyclerView!=null && recyclerView.getAdapter()!=null){
                    ((MyVendorHistoryItemAdapter)recyclerView.getAdapter()).getFilter().filter(spinner.getSelectedItem().toString());
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The two requests run independently, so the spinner may be filled before or after the
        // list. Either order is covered: the listener checks for the adapter, and showData applies
        // the current selection when it creates the adapter.
        EarnpenseApi.getVendorDetails(this, new EarnpenseVendorListener() {
            @Override
            public void onSuccess(JSONObject vendorDetails) {
                setSpinnerItems(vendorDetails);
            }
        });

        defaultView = findViewById(R.id.default_layout);
        recyclerView = findViewById(R.id.recyclerView);
        EarnpenseApi.getVendorOrderHistory(this, new EarnpenseArrayListener() {
            @Override
            public void onSuccess(JSONArray itemArray) {
                // A null or empty response shows the placeholder and builds no adapter, so spinner
                // selections keep doing nothing until data arrives.
                if (itemArray == null || itemArray.length() <= 0) {
                    showDefaultMessage();
                } else {
                    showData(itemArray);
                }
            }
        });
    }

    /**
     * Makes the list visible and either builds the adapter once or swaps its items. On the first
     * build, the current spinner choice is applied at once, because any earlier selection was
     * ignored. Later calls replace the items and refresh the list without reapplying a filter.
     */
    public void showData(JSONArray itemArray) {
        items=itemArray;
        defaultView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if (recyclerView.getAdapter() == null) {
            MyVendorHistoryItemAdapter adapter = new MyVendorHistoryItemAdapter(this, itemArray);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
            if (spinner.getSelectedItem() != null) {
                adapter.getFilter().filter(spinner.getSelectedItem().toString());
            }
        }else {
            MyVendorHistoryItemAdapter adapter=(MyVendorHistoryItemAdapter) recyclerView.getAdapter();
            adapter.updateItems(itemArray);
            adapter.notifyDataSetChanged();
        }
    }

    private void showDefaultMessage() {
        defaultView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the spinner from the storeList array. For stores named A and B, the entries become
     * All, A, B. Selecting index 0 makes "All" the current choice, which the listener or showData
     * then applies to the list.
     */
    private void setSpinnerItems(JSONObject vendorDetail) {

        // Cleared first so that a repeated response does not duplicate store names.
        vendorStores.clear();

        JSONArray storeArray = vendorDetail.optJSONArray("storeList");

        for (int i = 0; i < storeArray.length(); i++) {
            JSONObject store = storeArray.optJSONObject(i);
            vendorStores.add(store.optString("name"));
        }

        ArrayList<String> items=new ArrayList<>();
        items.add("All");
        items.addAll(vendorStores);
        ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item,items);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vendor_history_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the activity through onBackPressed. The filter item opens a dialog
        // seeded with the last filterBy choice.
        if (id == android.R.id.home) {
            onBackPressed();
        }else if (id == R.id.filter) {
            VendorHistoryFilterDialog dialog = new VendorHistoryFilterDialog();
            Bundle bundle = new Bundle();
            bundle.putString("filterBy", filterBy);
            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(),"");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the choice, then either opens the date dialog for "Search By Date" or passes the
     * choice to the adapter filter. The date choice filters nothing here; the list only changes
     * when applyFilterByDates receives the range.
     */
    public void applyFilter(String filter) {
        filterBy=filter;
        if(filter.equals("Search By Date")){
            VendorHistorySearchByDateDialog dialog = new VendorHistorySearchByDateDialog();
            dialog.show(getSupportFragmentManager(),"");

        } else if(recyclerView!=null && recyclerView.getAdapter()!=null){
            ((MyVendorHistoryItemAdapter)recyclerView.getAdapter()).getFilter().filter(filterBy);
        }
    }

    /**
     * Packs the range into one filter string: the word SearchByDate, the start and the end,
     * separated by single spaces, because the adapter filter accepts a single string.
     */
    public void applyFilterByDates(String startDate, String endDate) {
        if(recyclerView!=null && recyclerView.getAdapter()!=null){
            ((MyVendorHistoryItemAdapter)recyclerView.getAdapter()).getFilter().filter("SearchByDate "+startDate+" "+endDate);
        }
    }
}
