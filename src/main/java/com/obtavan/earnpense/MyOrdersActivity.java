/*
 * Lists the user's past orders from EarnpenseApi.getOrderHistory, and shows a default view when
 * none come back. The list loads in onCreate, and it loads again whenever a reply to SHOW_ITEM_REQ
 * arrives with RESULT_OK, which is what MyOrderItemActivity sets after a cancellation. showOrders
 * reuses one adapter across loads.
 */
package com.obtavan.earnpense;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.earnpense.adapter.MyOrderAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseArrayListener;

import org.json.JSONArray;

public class MyOrdersActivity extends AppCompatActivity {
    /**
     * This is a public request code; only a RESULT_OK reply under it triggers a reload.
     */
    public static final int SHOW_ITEM_REQ = 1214;
    private RecyclerView recyclerView;
    private View defaultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_order);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initViews();
        fetchOrderHistory();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        defaultView = findViewById(R.id.default_layout);
    }

    private void showOrders(JSONArray orderList) {
        recyclerView.setVisibility(View.VISIBLE);
        defaultView.setVisibility(View.GONE);
        // The first load builds the adapter and layout manager; later loads give the new list to
        // the same adapter and redraw it.
        if (recyclerView.getAdapter() == null) {
            MyOrderAdapter adapter = new MyOrderAdapter(this, orderList);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } else {
            MyOrderAdapter adapter = (MyOrderAdapter) recyclerView.getAdapter();
            adapter.updateItems(orderList);
            adapter.notifyDataSetChanged();
        }
    }

    public void fetchOrderHistory() {

        EarnpenseApi.getOrderHistory(this, new EarnpenseArrayListener() {
            @Override
            public void onSuccess(JSONArray response) {
                // A null or empty reply hides the list and shows the default view, replacing any
                // list shown before.
                if (response != null && response.length() > 0) {
                    showOrders(response);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    defaultView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOW_ITEM_REQ) {
            if (resultCode == RESULT_OK) {
                fetchOrderHistory();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back and the toolbar home button both just finish.
     */
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
