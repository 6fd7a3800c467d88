/*
 * Shows one store's products, with the vendor id, store id and store name taken from the launching
 * intent. The list is fetched on create, again when the add screen returns RESULT_OK, and again on
 * resume when the static haveToFetchProducts flag is set. Resetting the flag makes that last
 * refresh happen once per setting.
 */
package com.obtavan.earnpense;

import android.content.Intent;
import android.os.Bundle;

import com.obtavan.earnpense.adapter.MyProductsAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;

import org.json.JSONArray;

/**
 * The products of one store: listed, added through NewProductSubmissionActivity and fetched again
 * after a change.
 */
public class MyProductsActivity extends ListScreenActivity {

    /**
     * Request code for the add-product screen; its RESULT_OK triggers a new fetch.
     */
    public static final int REQ_PRODUCT = 1331;
    // Set by NewProductSubmissionActivity after a save, read in onResume.
    public static boolean haveToFetchProducts;

    /**
     * Handed on unchanged to the add-product screen.
     */
    public String vendorId, storeId, storeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vendorId = getIntent().getStringExtra("vendorId");
        storeId = getIntent().getStringExtra("storeId");
        storeName = getIntent().getStringExtra("storeName");
        setUpList(storeName);
        showAction("Add product", v -> {
            Intent intent = new Intent(this, NewProductSubmissionActivity.class);
            intent.putExtra("vendorId", vendorId);
            intent.putExtra("storeId", storeId);
            intent.putExtra("storeName", storeName);
            startActivityForResult(intent, REQ_PRODUCT);
        });
        fetchProducts();
    }

    public void fetchProducts() {
        EarnpenseApi.getProducts(this, storeId, data -> {
            // A reply without "productList" is shown as an empty list.
            JSONArray products = data.optJSONArray("productList");
            if (products == null) products = new JSONArray();
            showList(new MyProductsAdapter(this, products), products.length() == 0);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (haveToFetchProducts) {
            // Reset before fetching, so one save causes one refetch.
            haveToFetchProducts = false;
            fetchProducts();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PRODUCT && resultCode == RESULT_OK) fetchProducts();
    }
}
