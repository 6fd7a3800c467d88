/*
 * Shows a cart passed in as a JSON string, totals it and leads to checkout, going through
 * LoginActivity first when no user is signed in. The cart array in cartDetails is the shared
 * state: onCreate, the login reply and refreshAdapter each replace it and then call showData or
 * showDefaultMessage. showData recomputes totalPrice, which proceedToPay then hands to
 * CheckoutActivity. A login or an edited cart sets RESULT_OK for the caller, and a successful
 * checkout closes the screen.
 */
package com.obtavan.earnpense;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.earnpense.adapter.MyCartAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseArrayListener;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCartActivity extends AppCompatActivity {

    private static final int REQ_LOGIN_PAY = 106;
    private static final int REQ_CHECKOUT = 206;
    public TextView totalPriceView;
    public TextView buyNowView, shopNowView;
    private RecyclerView recyclerView;
    /**
     * Each element is read for price, orderQuantity, quantity, inStock and status, all as strings,
     * and the numeric ones are parsed where they are used.
     */
    private JSONArray cartDetails;
    /**
     * This holds a value only after showData has run, and proceedToPay sends whatever value is
     * here.
     */
    private float totalPrice;
    private View cartLayoutView, defaultLayoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cart);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        findAllViewsById();
        String cartData = getIntent().getStringExtra("cart_details");
        try {
            // The array comes from the cart_details extra; a parse failure is only logged, and
            // then neither showData nor showDefaultMessage runs.
            cartDetails = new JSONArray(cartData);
            if (cartDetails != null && cartDetails.length() > 0) {
                showData();
            } else {
                showDefaultMessage();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void calculateTotalPrice() {
        // The total is reset first so that repeated calls after refreshes don't accumulate.
        // Example: price "40.5" with orderQuantity "2" plus price "10" with orderQuantity "3"
        // gives 81 + 30 = 111, which is formatted by Util.getPrice. A missing field reads as an
        // empty string, and parsing that throws NumberFormatException.
        totalPrice = 0;
        for (int i = 0; i < cartDetails.length(); i++) {
            JSONObject cartItem = cartDetails.optJSONObject(i);
            totalPrice = totalPrice + Float.parseFloat(cartItem.optString("price")) * Integer.parseInt(cartItem.optString("orderQuantity"));
        }
        totalPriceView.setText(Util.getPrice(totalPrice));
    }

    private void findAllViewsById() {

        cartLayoutView = findViewById(R.id.cart_layout);
        defaultLayoutView = findViewById(R.id.default_layout);
        recyclerView = findViewById(R.id.recyclerView);
        totalPriceView = findViewById(R.id.total_price);
        buyNowView = findViewById(R.id.buy_now);
        shopNowView = findViewById(R.id.shop_now);
        buyNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToPay();
            }
        });
        shopNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopNow();
            }
        });
    }

    private void proceedToPay() {
        // A non-null EarnpenseApi.userData is taken as a signed-in user; otherwise LoginActivity
        // is opened, and this check runs again after its reply.
        if (EarnpenseApi.userData != null) {
            // Every item must be orderable before moving on to checkout
            for (int i = 0; i < cartDetails.length(); i++) {
                JSONObject item = cartDetails.optJSONObject(i);
                // The first item that fails any check stops the whole checkout with no message,
                // for example an orderQuantity of 3 against a quantity of 2, an inStock of exactly
                // "Out of Stock", or any status other than 1.
                if (Integer.parseInt(item.optString("orderQuantity")) > Integer.parseInt(item.optString("quantity"))) {
                    return;
                }
                if (item.optString("inStock").equals("Out of Stock")) {
                    return;
                }

                if (Integer.parseInt(item.optString("status")) != 1) {
                    return;
                }

            }
            Intent intent = new Intent(this, CheckoutActivity.class);
            intent.putExtra("cart_details", cartDetails.toString());
            // The total is sent as a string, so 111.0 becomes "111.0".
            intent.putExtra("items_total_price", "" + totalPrice);
            startActivityForResult(intent, REQ_CHECKOUT);
        } else {
            startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN_PAY);
        }

    }

    private void shopNow() {
        // Finishing after the store starts keeps this cart screen out of the back stack.
        startActivity(new Intent(this, StoreItemActivity.class));
        finish();
    }

    private void showData() {
        defaultLayoutView.setVisibility(View.GONE);
        cartLayoutView.setVisibility(View.VISIBLE);
        buyNowView.setBackgroundColor(getResources().getColor(R.color.yellow));
        // The adapter is created only once; later calls give the new array to the same adapter and
        // redraw it instead of replacing it.
        if (recyclerView.getAdapter() == null) {
            MyCartAdapter adapter = new MyCartAdapter(this, cartDetails);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } else {
            MyCartAdapter adapter = (MyCartAdapter) recyclerView.getAdapter();
            adapter.updateItems(cartDetails);
            adapter.notifyDataSetChanged();
        }
        calculateTotalPrice();
    }

    private void showDefaultMessage() {
        defaultLayoutView.setVisibility(View.VISIBLE);
        cartLayoutView.setVisibility(View.GONE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQ_LOGIN_PAY) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                // After sign-in the cart is reloaded from the server instead of reusing the
                // passed-in copy, and checkout is retried at once if the cart has items.
                EarnpenseApi.getItemsInCart(this, new EarnpenseArrayListener() {
                    @Override
                    public void onSuccess(JSONArray response) {
                        cartDetails = response;
                        if (cartDetails != null && cartDetails.length() > 0) {
                            showData();
                            proceedToPay();
                        } else {
                            showDefaultMessage();
                        }
                    }
                }, false);
            }
        } else if (requestCode == REQ_CHECKOUT) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void onBackPressed() {
        // Back and the toolbar home button both just finish, keeping whatever result has been set.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This public method replaces the cart from outside the activity. It always marks the result
     * OK so the caller knows the cart changed, then shows either the list or the empty-cart
     * layout.
     */
    public void refreshAdapter(JSONArray items) {
        setResult(RESULT_OK);
        cartDetails = items;
        if (cartDetails != null && cartDetails.length() > 0) {
            showData();
        } else {
            showDefaultMessage();
        }
    }
}
