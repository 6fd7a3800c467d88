/*
 * Turns the cart that was passed in as a JSON string into an order. Addresses come from the
 * server, and every add, edit or delete dialog hands the new list back to showAddresses. That
 * method rebuilds the radio rows and keeps one address chosen in selectedAddressId. Placing the
 * order sends the cart ids, that address and the payment choice to checkout. Cash on delivery ends
 * with the confirmation dialog and a RESULT_OK finish. Online payment passes the order id and
 * amount to the gateway and reports its answer back through notifyPayment.
 */
package com.obtavan.earnpense;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;


import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.dialog.AskForAddressDialog;
import com.obtavan.earnpense.dialog.ConfirmationDailog;
import com.obtavan.earnpense.dialog.OrderConfirmationDialog;
import com.obtavan.earnpense.utils.Util;
import com.paymentgateway.PaymentGateway;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Checkout of the cart: a delivery address (listed, added, edited, deleted, one chosen), the
 * total, and cash on delivery (confirmed by OTP) or online payment through the gateway.
 */
public class CheckoutActivity extends ScreenActivity {

    /**
     * Only each item's "cartId" is read, in placeOrder.
     */
    private JSONArray cartDetails;
    /**
     * Id of the chosen address. It is null until addresses load and whenever the list is empty,
     * and it is kept across list refreshes while that id is still listed.
     */
    private String selectedAddressId;
    private LinearLayout addressListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_checkout, "Checkout");
        try {
            // A missing or malformed extra leaves an empty cart instead of stopping the screen.
            cartDetails = new JSONArray(getIntent().getStringExtra("cart_details"));
        } catch (JSONException | NullPointerException e) {
            cartDetails = new JSONArray();
        }
        // The total shown is the one passed in "items_total_price"; it is not summed from
        // cartDetails.
        float total = Float.parseFloat(getIntent().getStringExtra("items_total_price"));
        ((TextView) findViewById(R.id.total)).setText("Total: " + Util.getPrice(total));
        addressListView = findViewById(R.id.address_list);
        // The dialog gets showAddresses as its callback, so the list rebuilds from the server's
        // answer after the change.
        findViewById(R.id.add_address).setOnClickListener(v -> new AskForAddressDialog(this, null, this::showAddresses).show());
        findViewById(R.id.place_order).setOnClickListener(v -> placeOrder());
        EarnpenseApi.getDeliveryAddresses(this, this::showAddresses);
    }

    private void showAddresses(JSONArray addresses) {
        // Rows are rebuilt from scratch each time, so the old rows' listeners and tags go with
        // them.
        addressListView.removeAllViews();
        boolean selectedExists = false;
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            final JSONObject address = addresses.optJSONObject(i);
            View row = LayoutInflater.from(this).inflate(R.layout.address_item_layout, addressListView, false);
            RadioButton radio = row.findViewById(R.id.address_radio);
            // Three lines: name and mobile; address and landmark; city, state and pincode.
            radio.setText(address.optString("name") + ", " + address.optString("mobileNo") + "\n"
                    + address.optString("address") + ", " + address.optString("landmark") + "\n"
                    + address.optString("city") + ", " + address.optString("state") + " - " + address.optString("pincode"));
            // The id in the tag lets selectAddress find this row again without keeping the JSON.
            radio.setTag(address.optString("id"));
            radio.setOnClickListener(v -> selectAddress((String) v.getTag()));
            row.findViewById(R.id.edit).setOnClickListener(v -> new AskForAddressDialog(this, address, this::showAddresses).show());
            row.findViewById(R.id.delete).setOnClickListener(v -> new ConfirmationDailog(this, getString(R.string.are_you_sure),
                    "Delete this address?", (dialog, which) ->
                    EarnpenseApi.deleteDeliveryAddress(this, address.optString("id"), this::showAddresses)).show());
            addressListView.addView(row);
            // Records whether the previous choice is still in this list, e.g. after a different
            // address was deleted.
            selectedExists |= address.optString("id").equals(selectedAddressId);
        }
        // Falls back to the first address, or to null for an empty list; e.g. deleting the chosen
        // one of three addresses selects whichever is now first.
        if (!selectedExists) selectedAddressId = addresses != null && addresses.length() > 0 ? addresses.optJSONObject(0).optString("id") : null;
        selectAddress(selectedAddressId);
    }

    private void selectAddress(String addressId) {
        selectedAddressId = addressId;
        for (int i = 0; i < addressListView.getChildCount(); i++) {
            RadioButton radio = addressListView.getChildAt(i).findViewById(R.id.address_radio);
            // Only the row whose tag equals the id is checked, so a null id unchecks every row.
            radio.setChecked(radio.getTag().equals(addressId));
        }
    }

    private void placeOrder() {
        // Null here means the addresses have not loaded yet or none exist, because showAddresses
        // picks the first address whenever there is one.
        if (selectedAddressId == null) {
            Toast.makeText(this, "Please add a delivery address", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray cartIds = new JSONArray();
        for (int i = 0; i < cartDetails.length(); i++) {
            cartIds.put(cartDetails.optJSONObject(i).optString("cartId"));
        }
        // Read before the request, so the callback acts on the choice made at tap time.
        final boolean cod = ((RadioButton) findViewById(R.id.cod)).isChecked();
        EarnpenseApi.checkout(this, cartIds, selectedAddressId, null, cod, order -> {
            if (cod) {
                new OrderConfirmationDialog(this, order.optString("contact"), order.optString("orderId"), () -> {
                    // RESULT_OK tells the caller that the order was placed.
                    setResult(RESULT_OK);
                    finish();
                }).show();
            } else {
                HashMap<String, String> request = new HashMap<>();
                // The gateway gets only the order id and the amount from the server's reply; its
                // answer goes back to the server through notifyPayment.
                request.put("ORDERID", order.optString("orderId"));
                request.put("TXNAMOUNT", order.optString("totalAmount"));
                PaymentGateway.startTransaction(request, answer -> EarnpenseApi.notifyPayment(this, answer, null));
            }
        });
    }
}
