/*
 * Shows products for the buyer in a recycler view whose adapter starts empty and is filled when
 * the base class's fetch reports back through onProductsFetched. Search, filter and the initial
 * load all call fetchProductsForBuyer with the current state, category and store selections. The
 * chosen sort label is kept in a field and applied again after every fetch. The layout button
 * switches the adapter between a two-column grid and a single-column list.
 */
package com.obtavan.earnpense;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.earnpense.adapter.StoreItemAdapter;
import com.obtavan.earnpense.dialog.BuyerFilterDialog;
import com.obtavan.earnpense.dialog.BuyerSortDialog;

import org.json.JSONArray;

/**
 * Lists the products to buy, in a grid or a list, with search, filter, sort and the cart.
 */
public class StoreItemActivity extends BuyerBaseActivity {

    private RecyclerView recyclerView;
    private View defaultView;
    private StoreItemAdapter adapter;
    /**
     * Applied again to each new result, and handed to the sort dialog as its current choice.
     */
    private String sortBy = "Newest First";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_store_items, "Shop");
        recyclerView = findViewById(R.id.recyclerView);
        defaultView = findViewById(R.id.default_layout);
        // Starts with empty data and grid mode on, matching the two-column manager set next.
        adapter = new StoreItemAdapter(this, new JSONArray(), true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        final EditText searchView = findViewById(R.id.search);
        findViewById(R.id.search_button).setOnClickListener(v ->
                fetchProductsForBuyer(selectedState, selectedCategory, selectedStore, searchView.getText().toString(), false));
        findViewById(R.id.filter_button).setOnClickListener(v ->
                new BuyerFilterDialog(this, selectedState, selectedCategory, selectedStore).show());
        findViewById(R.id.sort_button).setOnClickListener(v -> {
            BuyerSortDialog dialog = new BuyerSortDialog();
            Bundle args = new Bundle();
            args.putString("sortBy", sortBy);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "sort");
        });
        findViewById(R.id.layout_button).setOnClickListener(v -> {
            // The adapter's flag and the layout manager are switched together, and every row is
            // bound again for the new mode.
            adapter.setGrid(!adapter.isGrid());
            recyclerView.setLayoutManager(adapter.isGrid() ? new GridLayoutManager(this, 2) : new LinearLayoutManager(this));
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.cart_button).setOnClickListener(v -> openCart());

        fetchProductsForBuyer(selectedState, selectedCategory, selectedStore, null, false);
    }

    @Override
    protected void onProductsFetched(JSONArray products) {
        adapter.updateItems(products);
        // The empty placeholder is decided from the fetched count before sorting.
        defaultView.setVisibility(products.length() == 0 ? View.VISIBLE : View.GONE);
        // Sorting goes through the adapter's Filter after updateItems, so the chosen order
        // survives each new search or filter.
        sortProducts(sortBy);
    }

    @Override
    protected void onCartChanged() {
        // Guards against the cart hook arriving before onCreate has created the adapter.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** Labels as BuyerSortDialog sends them: "Newest First", "Popularity", "Price -- Low to High", "Price -- High to Low". */
    public void sortProducts(String sortBy) {
        // Stored first so that the next fetch and the next sort dialog use this label.
        this.sortBy = sortBy;
        adapter.getFilter().filter(sortBy);
    }
}
