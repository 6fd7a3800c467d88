/*
 * Lists a vendor's stores and sends non-vendors through registration first. onCreate reads the
 * shared user data. A vendor triggers fetchVendorDetails; anyone else sees the empty-state layout
 * while VendorRegistration runs, and a registration that does not return RESULT_OK closes this
 * screen. The list is redrawn through showStores after each successful fetch and after each
 * updateVendorDetails call, both of which replace vendorDetails. A fetch is started by a child
 * activity returning RESULT_OK or by onResume finding the static haveToFetchStoreData flag set.
 */
package com.obtavan.earnpense;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obtavan.earnpense.adapter.MyStoreAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseVendorListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendorStoreListActivity extends AppCompatActivity {

    /**
     * Request codes that tell the child activities apart in onActivityResult.
     */
    public static final int STORE_UPDATE_REQ = 1111;
    private static final int CREATION_REQUEST = 1010;
    private static final int VENDOR_REG_REQUEST = 2121;
    private FloatingActionButton addStoreButton;
    public JSONObject vendorDetails;
    /**
     * Static, so it can be set without a reference to this activity. onResume clears it before
     * refetching, so setting it once triggers one refresh.
     */
    public static boolean haveToFetchStoreData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_stores);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        addStoreButton = findViewById(R.id.my_stores_floating_button);
        addStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createStore(view);
            }
        });

        JSONObject userData = EarnpenseApi.userData;
        // Without user data neither branch runs, so the screen keeps its initial layout and
        // createStore reports missing vendor details.
        if (userData == null) return;

        if (userData.optBoolean("is_vendor")) {
            fetchVendorDetails();
        } else {
            showDefaultMessage();
            startActivityForResult(new Intent(this, VendorRegistration.class), VENDOR_REG_REQUEST);
        }

    }

    /**
     * Stores the response as vendorDetails, then shows either the empty state or the list
     * depending on the size of storeList.
     */
    private void fetchVendorDetails() {
        EarnpenseApi.getVendorDetails(this, new EarnpenseVendorListener() {
            @Override
            public void onSuccess(JSONObject vendorResponse) {
                vendorDetails = vendorResponse;
                JSONArray storeArray = vendorDetails.optJSONArray("storeList");
                if (storeArray.length() == 0) {
                    showDefaultMessage();
                } else {
                    showStores();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (haveToFetchStoreData) {
            haveToFetchStoreData = false;
            fetchVendorDetails();
        }
    }

    private void showDefaultMessage() {
        findViewById(R.id.my_stores_layout).setVisibility(View.GONE);
        findViewById(R.id.my_stores_error_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Checks for an empty store list again because updateVendorDetails calls this method directly.
     * The adapter is created once with a linear layout; later calls swap its items and refresh
     * every row.
     */
    private void showStores() {
        JSONArray storeArray = vendorDetails.optJSONArray("storeList");
        if (storeArray.length() == 0) {
            showDefaultMessage();
            return;
        }

        findViewById(R.id.my_stores_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.my_stores_error_layout).setVisibility(View.GONE);

        RecyclerView recyclerView = findViewById(R.id.my_stores_recyclerview);

        if (recyclerView.getAdapter() == null) {
            MyStoreAdapter adapter = new MyStoreAdapter(this, storeArray);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } else {
            MyStoreAdapter adapter = (MyStoreAdapter) recyclerView.getAdapter();
            adapter.updateItems(storeArray);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs vendorDetails, which arrives asynchronously, in order to pass vendorId to
     * StoreCreationActivity. A tap before it loads only shows a toast.
     */
    public void createStore(View view) {
        if (vendorDetails == null) {
            Toast.makeText(this, getString(R.string.no_vendor_details_found), Toast.LENGTH_SHORT).show();
            return;
        }
        String vendorId = vendorDetails.optString("vendorId");
        Intent intent = new Intent(this, StoreCreationActivity.class);
        intent.putExtra("vendorId", vendorId);
        startActivityForResult(intent, CREATION_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Store creation and store updates trigger a refresh only on RESULT_OK. Registration must
        // return RESULT_OK, or this screen finishes.
        if (requestCode == CREATION_REQUEST && resultCode == RESULT_OK) {
            fetchVendorDetails();
        } else if (requestCode == VENDOR_REG_REQUEST) {
            if (resultCode == RESULT_OK) fetchVendorDetails();
            else finish();
        } else if (requestCode == STORE_UPDATE_REQ && resultCode == RESULT_OK) {
            fetchVendorDetails();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the details with the given response and redraws the list without a network call.
     */
    public void updateVendorDetails(JSONObject response) {
        vendorDetails = response;
        showStores();
    }
}
