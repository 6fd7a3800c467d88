/*
 * Shows one product that arrives as a JSON string extra: it fills the image pager and text fields
 * from the product's fields and wires the button to add the product to the cart. A missing or
 * unparsable extra ends the screen before any view is touched. The button label is kept current by
 * the onCartChanged hook. Out-of-stock products get the notify label, and others show whether they
 * are already in the cart.
 */
package com.obtavan.earnpense;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtavan.earnpense.adapter.ProductImageAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product: its images (a tap zooms), name, price, weight, store, stock and description, and
 * add to cart.
 */
public class ProductDetailsActivity extends BuyerBaseActivity {

    private JSONObject product;
    private Button addToCartButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_product_details, null);
        try {
            // Both a parse failure and a NullPointerException end the screen here, so product is
            // non-null everywhere below.
            product = new JSONObject(getIntent().getStringExtra("product"));
        } catch (JSONException | NullPointerException e) {
            finish();
            return;
        }
        setTitle(product.optString("productName"));
        ProductImageAdapter imageAdapter = new ProductImageAdapter(getSupportFragmentManager());
        imageAdapter.setData(product.optJSONArray("productImages"));
        ((ViewPager) findViewById(R.id.pager)).setAdapter(imageAdapter);
        ((TextView) findViewById(R.id.name)).setText(product.optString("productName"));
        ((TextView) findViewById(R.id.price)).setText("₹" + product.optString("price"));
        ((TextView) findViewById(R.id.weight)).setText(product.optString("weight") + product.optString("weightUnit"));
        ((TextView) findViewById(R.id.store)).setText("Sold by: " + product.optString("storeName") + ", " + product.optString("storeCity"));
        ((TextView) findViewById(R.id.stock)).setText(product.optString("inStock"));
        ((TextView) findViewById(R.id.description)).setText(product.optString("description"));
        addToCartButton = findViewById(R.id.add_to_cart);
        addToCartButton.setOnClickListener(v -> addItemToCart(product));
    }

    @Override
    protected void onCartChanged() {
        // The hook may run before the button has been looked up, or after onCreate returned early,
        // so a null button means there is nothing to relabel.
        if (addToCartButton == null) return;
        // Only the exact text "In Stock" counts as available; any other or missing value shows the
        // notify label instead of the cart state.
        if (!"In Stock".equals(product.optString("inStock"))) {
            addToCartButton.setText(R.string.notify_me);
        } else {
            addToCartButton.setText(isItemAlreadyInCart(product) ? "Added" : "Add to Cart");
        }
    }
}
