/*
 * Holds the buyer's product filters and a cart array, and hands results to subclasses through the
 * onProductsFetched and onCartChanged hooks. The cart is reloaded on every resume. When
 * EarnpenseApi.userData is set, it comes from the server; otherwise it comes from Util's local
 * store. Adding an item follows the same split: a stock check first, then the server's cart or the
 * local one. The filter choices are written to fields before the product request goes out.
 */
package com.obtavan.earnpense;

import android.content.Intent;

import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.dialog.OutOfStockNotificationDialog;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base of the buyer's screens: fetches products, keeps the cart (the server's when signed
 * in, else Util's local cart), adds items to it and opens the cart and a product.
 */
public class BuyerBaseActivity extends ScreenActivity {

    /**
     * Request code for MyCartActivity; when the cart screen closes, onResume reloads the cart, so
     * changes made there show up.
     */
    private static final int REQ_CART = 501;

    public String searchText;
    // The last filter choices, offered again by the next filter dialog.
    protected String selectedState = "All states", selectedCategory = "All categories", selectedStore = "All stores";
    /**
     * Starts as an empty array, so isItemAlreadyInCart can run before the first load returns.
     */
    protected JSONArray cartItems = new JSONArray();

    /**
     * "All states", "All categories" and "All stores" mean no filter, as does an empty search.
     */
    public void fetchProductsForBuyer(String state, String category, String store, String searchText, boolean silent) {
        selectedState = state;
        selectedCategory = category;
        selectedStore = store;
        this.searchText = searchText;
        // Each "All ..." label and a null or empty search become null; e.g. state "All states",
        // category "Books" and search "" are sent as null, "Books", null. The other null positions
        // are passed as null on every call.
        EarnpenseApi.getProductsForBuyer(this, null,
                "All states".equals(state) ? null : state,
                "All categories".equals(category) ? null : category, null,
                searchText == null || searchText.length() == 0 ? null : searchText,
                "All stores".equals(store) ? null : store, null,
                this::onProductsFetched, silent);
    }

    /**
     * Hook for subclasses; the API callback calls it with the fetched product list.
     */
    protected void onProductsFetched(JSONArray products) {
    }

    /**
     * Hook for subclasses, called after each new assignment or change of cartItems.
     */
    protected void onCartChanged() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up cart changes made on other screens, such as the cart itself.
        loadCart();
    }

    protected void loadCart() {
        if (EarnpenseApi.userData != null) {
            EarnpenseApi.getItemsInCart(this, items -> {
                cartItems = items != null ? items : new JSONArray();
                onCartChanged();
            }, true);
        } else {
            JSONArray local = Util.getCartData(this);
            cartItems = local != null ? local : new JSONArray();
            onCartChanged();
        }
    }

    public boolean isItemAlreadyInCart(JSONObject product) {
        for (int i = 0; i < cartItems.length(); i++) {
            // Matches on the "id" string only, so the add paths below put a product in the cart at
            // most once.
            if (product.optString("id").equals(cartItems.optJSONObject(i).optString("id"))) return true;
        }
        return false;
    }

    public void addItemToCart(JSONObject product) {
        // Stock is checked first: anything but exactly "In Stock" shows the dialog and adds
        // nothing, whether or not a user is signed in.
        if (!"In Stock".equals(product.optString("inStock"))) {
            new OutOfStockNotificationDialog(this, product, null).show();
        } else if (EarnpenseApi.userData != null && !isItemAlreadyInCart(product)) {
            // The quantity is always "1", and the server's reply replaces the whole array.
            EarnpenseApi.addItemToCart(this, product.optString("id"), "1", items -> {
                cartItems = items;
                onCartChanged();
            });
        } else if (!isItemAlreadyInCart(product)) {
            // Signed out: the item is stored in the shape Util.getItemForCart makes and saved at
            // once, so the local cart outlives this activity.
            cartItems.put(Util.getItemForCart(product));
            Util.saveCartData(this, cartItems);
            onCartChanged();
        }
    }

    public void openCart() {
        if (EarnpenseApi.userData != null) {
            // Signed in, the cart is fetched again rather than taken from cartItems, so the cart
            // screen gets the server's current list.
            EarnpenseApi.getItemsInCart(this, items -> startCart(items), false);
        } else {
            startCart(Util.getCartData(this));
        }
    }

    private void startCart(JSONArray items) {
        Intent intent = new Intent(this, MyCartActivity.class);
        // Passed as a JSON string under "cart_details", with null turned into an empty array.
        intent.putExtra("cart_details", (items != null ? items : new JSONArray()).toString());
        startActivityForResult(intent, REQ_CART);
    }

    public void showProduct(JSONObject product) {
        Intent intent = new Intent(this, ProductDetailsActivity.class);
        intent.putExtra("product", product.toString());
        startActivity(intent);
    }
}
