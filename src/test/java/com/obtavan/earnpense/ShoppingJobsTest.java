/*
 * Drives the buyer's side of the app in Robolectric: browsing, filtering and sorting the shop,
 * product details, the cart, checkout addresses, cash orders confirmed by OTP, cancellations and
 * stock limits. Each test starts a DashboardActivity and seeds stores and products through
 * EarnpenseApi. It then builds each next screen from the intent the previous screen started,
 * because Robolectric records started activities rather than launching them. The helpers read
 * server state by passing a callback that fills a one-element array, then wait until that slot is
 * filled. State carries across steps within a test: the signed-in account in EarnpenseApi, the
 * local cart kept by Util, and the `server` object's recorded OTPs and notify requests.
 */
package com.obtavan.earnpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obtavan.earnpense.adapter.StoreItemAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.dialog.AskForAddressDialog;
import com.obtavan.earnpense.dialog.AskReasonToCancelOrderDialog;
import com.obtavan.earnpense.dialog.BuyerFilterDialog;
import com.obtavan.earnpense.dialog.ConfirmationDailog;
import com.obtavan.earnpense.dialog.OrderConfirmationDialog;
import com.obtavan.earnpense.dialog.OutOfStockNotificationDialog;
import com.obtavan.earnpense.dialog.ZoomPictureDialog;
import com.obtavan.earnpense.utils.Util;
import com.obtavan.earnpense.view.CustomInputView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

/** The buyer's jobs, each from the app's own start against the API replacement. */
public class ShoppingJobsTest extends AppTestBase {

    /**
     * Buyer mobile used to sign up and to sign in, in the seeded delivery address, and as the key
     * for reading the OTP the server sent; the COD test expects it as the last part of the
     * formatted delivery address.
     */
    private static final String BUYER = "9876543210";

    /**
     * Reads the title text of each adapter position in order, so a whole list order can be checked
     * with one assertEquals against a JSONArray; an empty adapter gives an empty array.
     */
    private static JSONArray shown(StoreItemActivity shop) {
        RecyclerView list = shop.findViewById(R.id.recyclerView);
        JSONArray names = new JSONArray();
        // The bound is the adapter's item count, not the number of child views the RecyclerView
        // currently holds.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.put(((TextView) row(list, i).findViewById(R.id.store_item_title_textview)).getText().toString());
        }
        return names;
    }

    /**
     * Clicking the shop tile only records an intent on the dashboard, so the shop screen is built
     * and set up from that intent here.
     */
    private static StoreItemActivity openShop(DashboardActivity dashboard) {
        click(dashboard, R.id.shop);
        StoreItemActivity shop = Robolectric.buildActivity(StoreItemActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // Waits for the first product fetch to fill the list, so callers never read an empty
        // adapter while the request is pending; callers that need an exact count wait again.
        waitFor(() -> ((RecyclerView) shop.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        return shop;
    }

    /**
     * Asks the server for the signed-in account's cart; the lambda can only write to an
     * effectively final local, hence the array, and null means the answer has not arrived yet.
     */
    private static JSONArray serverCart(Activity host) {
        final JSONArray[] cart = {null};
        EarnpenseApi.getItemsInCart(host, items -> cart[0] = items, true);
        waitFor(() -> cart[0] != null);
        return cart[0];
    }

    /** The buyer's oldest order, as My Orders would show it. */
    private static JSONObject oldestOrder(Activity host) {
        final JSONArray[] orders = {null};
        EarnpenseApi.getOrderHistory(host, list -> orders[0] = list);
        waitFor(() -> orders[0] != null);
        // Orders are listed newest first, so the last element is the oldest; with an empty history
        // optJSONObject(-1) returns null and the caller's next call throws.
        return orders[0].optJSONObject(orders[0].length() - 1);
    }

    /** The code of the first item of the buyer's oldest order. */
    private static String firstItemCode(Activity host) {
        // The tests expect "1" after a cash order is confirmed, "-2" after the OTP dialog is
        // cancelled, "-1" after the buyer cancels, and "2" once the vendor marks the shipment
        // ready.
        return oldestOrder(host).optJSONArray("items").optJSONObject(0).optString("shipmentStatusCode");
    }

    /**
     * Searches the buyer product list by name and returns the quantity of the first hit as a
     * string, e.g. "3" before a two-unit order and "1" after it; a name with no hit leaves
     * optJSONObject(0) null and throws.
     */
    private static String stock(Activity host, String name) {
        final JSONArray[] products = {null};
        EarnpenseApi.getProductsForBuyer(host, null, null, null, null, name, null, null, list -> products[0] = list, true);
        waitFor(() -> products[0] != null);
        return products[0].optJSONObject(0).optString("quantity");
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every matching position is selected, so with duplicates the last one wins; with no
            // match the selection stays as it was.
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        // Lets the selection listeners run, since the filter dialog reloads dependent spinners on
        // a selection change.
        settle();
    }

    /** A buyer with this product in the server cart, signed in; answers the cart screen. */
    private MyCartActivity cartWith(DashboardActivity dashboard, JSONObject product, int quantity) {
        // Expects the buyer's server cart to be empty beforehand; otherwise the wait for exactly
        // one line never ends.
        signUp(dashboard, BUYER);
        EarnpenseApi.addItemToCart(dashboard, product.optString("id"), String.valueOf(quantity), null);
        // serverCart is called on each check, so every check sends a fresh request until the added
        // item shows up.
        waitFor(() -> serverCart(dashboard).length() == 1);
        // The cart is fetched again rather than built from the product, so the extra carries
        // server fields such as cartId.
        Intent intent = new Intent().putExtra("cart_details", serverCart(dashboard).toString());
        return start(MyCartActivity.class, intent);
    }

    /** Checks the cart out from the cart screen, with a new address; answers the checkout screen. */
    private CheckoutActivity checkout(MyCartActivity cart) {
        // Expects the buyer to have at most one saved address, because the screen is only returned
        // once the address list shows exactly one row.
        final JSONArray[] addresses = {null};
        EarnpenseApi.getDeliveryAddresses(cart, list -> addresses[0] = list);
        waitFor(() -> addresses[0] != null);
        // The address is only added when none exists, so a second checkout reuses it and the
        // one-row wait still holds.
        if (addresses[0].length() == 0) {
            EarnpenseApi.addDeliveryAddress(cart, "Ravi", BUYER, "Delhi", "New Delhi", "110001", "12 Park St", null,
                    list -> addresses[0] = list);
            waitFor(() -> addresses[0].length() == 1);
        }
        // Buy now starts checkout for a result; startedForResult builds the checkout screen from
        // that recorded intent.
        click(cart, R.id.buy_now);
        CheckoutActivity checkout = (CheckoutActivity) startedForResult(cart, CheckoutActivity.class);
        waitFor(() -> ((LinearLayout) checkout.findViewById(R.id.address_list)).getChildCount() == 1);
        return checkout;
    }

    /** Places the order, cash on delivery, and waits for the OTP dialog. */
    private static void openOtpDialog(CheckoutActivity checkout) {
        // No payment option is clicked here; the current choice is used, which is why the
        // cancellation test clicks cod before calling this after trying online.
        click(checkout, R.id.place_order);
        waitFor(() -> latestDialog() instanceof OrderConfirmationDialog);
    }

    /** Checks the cart out, cash on delivery, confirmed with the OTP sent to this mobile. */
    private void placeCodOrder(MyCartActivity cart, String mobile) {
        CheckoutActivity checkout = checkout(cart);
        openOtpDialog(checkout);
        // Reads the newest OTP the server recorded for this mobile and types it into the OTP
        // fields under the dialog's root view.
        typeOtp(latestDialog().getWindow().getDecorView(), server.lastOtp(mobile));
        click(latestDialog().findViewById(R.id.place_order));
        // A finished checkout means the order was accepted; the cart is already gone from the
        // server by then.
        waitFor(checkout::isFinishing);
    }

    /**
     * Three vendors are seeded, each signing in by creating a store, so logout between them keeps
     * each store under its own account and leaves the shop signed out.
     */
    @Test
    public void shopListsFiltersSearchesAndSortsActiveProducts() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        seedProduct(dashboard, seedStore(dashboard, "9811111111", "Leaf Store", "Delhi", "New Delhi"), "Assam Tea", "Grocery", "120", 5);
        EarnpenseApi.logout();
        JSONObject spice = seedStore(dashboard, "9822222222", "Spice Hut", "Karnataka", "Bengaluru");
        seedProduct(dashboard, spice, "Mango Pickle", "Food", "80", 5);
        seedProduct(dashboard, spice, "Lime Pickle", "Food", "95", 5);
        EarnpenseApi.logout();
        // This Delhi store is made inactive, so its product must never show: the shop lists three
        // names, not four, and the Delhi store spinner holds only Leaf Store.
        JSONObject closed = seedStore(dashboard, "9833333333", "Closed Shop", "Delhi", "New Delhi");
        seedProduct(dashboard, closed, "Hidden Jam", "Food", "50", 5);
        final boolean[] done = {false};
        EarnpenseApi.updateStoreStatus(dashboard, closed.optString("vendorId"), closed.optString("id"), "inactive", res -> done[0] = true);
        waitFor(() -> done[0]);
        EarnpenseApi.logout();

        StoreItemActivity shop = openShop(dashboard);
        waitFor(() -> shown(shop).length() == 3);
        // With no sort chosen, the list is newest first, the reverse of seeding order; the later
        // "Newest First" sort gives the same order.
        assertEquals(new JSONArray(Arrays.asList("Lime Pickle", "Mango Pickle", "Assam Tea")), shown(shop));

        ((EditText) shop.findViewById(R.id.search)).setText("pickle");
        // The lowercase query "pickle" matches both capitalised pickle names, so the search
        // ignores case.
        click(shop, R.id.search_button);
        waitFor(() -> shown(shop).length() == 2);
        // Clears the static category cache before the filter dialog opens; applying the dialog
        // unchanged must keep the two search hits.
        EarnpenseApi.catList = null;
        click(shop, R.id.filter_button);
        click(latestDialog().findViewById(R.id.apply));
        waitFor(() -> shown(shop).length() == 2);

        click(shop, R.id.filter_button);
        Dialog filter = latestDialog();
        assertTrue(filter instanceof BuyerFilterDialog);
        select(filter.findViewById(R.id.state_spinner), "Delhi");
        waitFor(() -> "Leaf Store".equals(((Spinner) filter.findViewById(R.id.store_spinner)).getItemAtPosition(1)));
        // Two entries: the one at position 0 and Leaf Store; the inactive Closed Shop, also in
        // Delhi, is left out.
        assertEquals(2, ((Spinner) filter.findViewById(R.id.store_spinner)).getCount());
        select(filter.findViewById(R.id.state_spinner), "Karnataka");
        waitFor(() -> "Spice Hut".equals(((Spinner) filter.findViewById(R.id.store_spinner)).getItemAtPosition(1)));
        select(filter.findViewById(R.id.store_spinner), "Spice Hut");
        waitFor(() -> ((Spinner) filter.findViewById(R.id.category_spinner)).getCount() > 1);
        // Grocery is offered even though Spice Hut only sells Food, and applying that pair gives
        // an empty list.
        select(filter.findViewById(R.id.category_spinner), "Grocery");
        click(filter.findViewById(R.id.apply));
        waitFor(() -> shown(shop).length() == 0);
        // Calling the fetch directly with a matching category brings back both pickles.
        shop.fetchProductsForBuyer("Karnataka", "Food", "Spice Hut", null, false);
        waitFor(() -> shown(shop).length() == 2);

        // The "All" values drop every filter, so all three active products return.
        shop.fetchProductsForBuyer("All states", "All categories", "All stores", null, true);
        waitFor(() -> shown(shop).length() == 3);
        click(shop, R.id.sort_button);
        // The sort dialog is a DialogFragment and the first fragment in the shop's manager; its
        // buttons are reached through getDialog().
        DialogFragment sort = (DialogFragment) shop.getSupportFragmentManager().getFragments().get(0);
        click(sort.getDialog().findViewById(R.id.price_low_to_high));
        // Low to high by price: Mango 80, Lime 95, Assam 120.
        waitFor(() -> shown(shop).optString(0).equals("Mango Pickle"));
        assertEquals(new JSONArray(Arrays.asList("Mango Pickle", "Lime Pickle", "Assam Tea")), shown(shop));
        // High to low reverses it: Assam 120, Lime 95, Mango 80.
        shop.sortProducts("Price -- High to Low");
        waitFor(() -> shown(shop).optString(0).equals("Assam Tea"));
        assertEquals(new JSONArray(Arrays.asList("Assam Tea", "Lime Pickle", "Mango Pickle")), shown(shop));
        shop.sortProducts("Newest First");
        waitFor(() -> shown(shop).optString(0).equals("Lime Pickle"));
        assertEquals(new JSONArray(Arrays.asList("Lime Pickle", "Mango Pickle", "Assam Tea")), shown(shop));
        // Replaces the list with three products that carry only a name, a rating and a price;
        // Popularity then orders by rating, 4, 2, 1: Mango, Assam, Lime.
        JSONArray rated = new JSONArray();
        for (String[] product : new String[][]{{"Lime Pickle", "1"}, {"Mango Pickle", "4"}, {"Assam Tea", "2"}}) {
            rated.put(new JSONObject().put("productName", product[0]).put("rating", product[1]).put("price", "10"));
        }
        RecyclerView list = shop.findViewById(R.id.recyclerView);
        // The shop starts in grid layout; this first toggle and the click below bring it back to
        // grid before the Popularity check.
        shop.findViewById(R.id.layout_button).performClick();
        // This ImageView is taken before the data swap; after row 0 is rebound with a product that
        // has no image, the same view must show the default product drawable.
        ImageView picture = row(list, 0).findViewById(R.id.store_item_imageview);
        shop.onProductsFetched(rated);
        row(list, 0);
        settle();
        assertEquals(R.drawable.product_default_image, shadowOf(picture.getDrawable()).getCreatedFromResId());
        click(shop, R.id.layout_button);
        shop.sortProducts("Popularity");
        waitFor(() -> shown(shop).optString(0).equals("Mango Pickle"));
        // Ratings are strings here, yet the order follows their numeric values.
        assertEquals(new JSONArray(Arrays.asList("Mango Pickle", "Assam Tea", "Lime Pickle")), shown(shop));

        assertTrue(row(list, 0).findViewById(R.id.store_item_addToCart) instanceof Button);
        // A third toggle leaves list layout, whose rows have no Button with the add-to-cart id.
        click(shop, R.id.layout_button);
        assertFalse(((StoreItemAdapter) list.getAdapter()).isGrid());
        assertFalse(row(list, 0).findViewById(R.id.store_item_addToCart) instanceof Button);
    }

    @Test
    public void productDetailsShowImagesZoomAndAddToCart() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        // This seed overload prices the product at 120, as the "₹120" price label confirms.
        seedProduct(dashboard, "9811111111", "Assam Tea", 5);
        StoreItemActivity shop = openShop(dashboard);
        // Tapping a row records a details intent, which is built into the details screen on the
        // next line.
        click(row(shop.findViewById(R.id.recyclerView), 0));
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class,
                shadowOf(shop).getNextStartedActivity()).setup().get();
        assertEquals("Assam Tea", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("₹120", ((TextView) details.findViewById(R.id.price)).getText().toString());
        ViewPager pager = details.findViewById(R.id.pager);
        // One product image gives one pager page; tapping that page's fragment view opens the zoom
        // dialog.
        assertEquals(1, pager.getAdapter().getCount());
        settle();
        click(details.getSupportFragmentManager().getFragments().get(0).getView());
        assertTrue(latestDialog() instanceof ZoomPictureDialog && latestDialog().isShowing());
        latestDialog().dismiss();

        // Signed out, adding goes to the local cart that Util keeps, and the button text changes
        // to "Added".
        click(details, R.id.add_to_cart);
        assertEquals("Added", ((Button) details.findViewById(R.id.add_to_cart)).getText().toString());
        assertEquals(1, Util.getCartData(details).length());
    }

    @Test
    public void addToCartSignedOutAndInAndOutOfStockAsksToBeNotified() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        JSONObject store = seedStore(dashboard, "9811111111", "Leaf Store", "Delhi", "New Delhi");
        seedProduct(dashboard, store, "Assam Tea", "Grocery", "120", 5);
        // Stock 0 makes this product sold out; as the newer product it is row 0, while Assam Tea
        // is row 1.
        JSONObject soldOut = seedProduct(dashboard, store, "Darjeeling Tea", "Grocery", "300", 0);
        EarnpenseApi.logout();
        StoreItemActivity shop = openShop(dashboard);
        RecyclerView list = shop.findViewById(R.id.recyclerView);

        // Signed out, the item goes into the local cart with its one product image kept.
        click(row(list, 1).findViewById(R.id.store_item_addToCart));
        assertEquals(1, Util.getCartData(shop).length());
        assertEquals(1, Util.getCartData(shop).optJSONObject(0).optJSONArray("productImg").length());
        assertTrue(((Button) row(list, 1).findViewById(R.id.store_item_addToCart)).getText().toString().contains("Added"));

        click(row(list, 0).findViewById(R.id.store_item_addToCart));
        Dialog notify = latestDialog();
        assertTrue(notify instanceof OutOfStockNotificationDialog);
        // Signed out, asking to be notified only shows the login toast; the server records no
        // request.
        click(notify.findViewById(R.id.notifyMe));
        assertEquals(shop.getString(R.string.you_have_to_login_first_to_get_not), toast());
        assertTrue(server.notifyRequests.isEmpty());

        // After signing up, the same dialog sends a request naming the product id and the
        // account's email, and closes.
        signUp(dashboard, BUYER);
        click(row(list, 0).findViewById(R.id.store_item_addToCart));
        Dialog signedIn = latestDialog();
        click(signedIn.findViewById(R.id.notifyMe));
        waitFor(() -> !signedIn.isShowing());
        assertEquals(soldOut.optString("id"), server.notifyRequests.get(0).optString("productId"));
        assertEquals("asha@mail.in", server.notifyRequests.get(0).optString("email"));

        // Reloads the cart state for the signed-in account, so the next add goes to the server
        // cart instead of the local one.
        shop.loadCart();
        settle();
        click(row(list, 1).findViewById(R.id.store_item_addToCart));
        waitFor(() -> serverCart(shop).length() == 1);
        assertEquals("Assam Tea", serverCart(shop).optJSONObject(0).optString("name"));
        // A second add of an item already in the cart leaves the server quantity at 1.
        click(row(list, 1).findViewById(R.id.store_item_addToCart));
        settle();
        assertEquals("1", serverCart(shop).optJSONObject(0).optString("orderQuantity"));
    }

    @Test
    public void cartKeepsQuantitiesWithinStockRemovesItemsAndShopsOn() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        // Stock is 3 and the unit price 120, so the cart can hold at most 3 units, worth 360.
        JSONObject product = seedProduct(dashboard, "9811111111", "Assam Tea", 3);
        MyCartActivity cart = cartWith(dashboard, product, 1);
        RecyclerView list = cart.findViewById(R.id.recyclerView);
        JSONArray inCart = serverCart(cart);
        // A copy of the line is flagged out of stock so that inCart stays unchanged for the
        // refresh below, which must clear the error.
        cart.refreshAdapter(new JSONArray().put(new JSONObject(inCart.optJSONObject(0).toString()).put("inStock", "Out of Stock")));
        assertEquals(cart.getString(R.string.this_item_is_currently_out_of_stock),
                ((TextView) row(list, 0).findViewById(R.id.ci_error_view)).getText().toString());
        cart.refreshAdapter(inCart);
        assertEquals("", ((TextView) row(list, 0).findViewById(R.id.ci_error_view)).getText().toString());
        // Three plus clicks from 1 stop at the stock of 3, not 4, giving 3 × 120 = 360.
        for (int i = 0; i < 3; i++) {
            click(row(list, 0).findViewById(R.id.plus));
            settle();
        }
        assertEquals("3", ((TextView) row(list, 0).findViewById(R.id.quantity)).getText().toString());
        assertEquals(Util.getPrice(360), ((TextView) cart.findViewById(R.id.total_price)).getText().toString());
        // Three minus clicks from 3 stop at 1, and the server quantity follows.
        for (int i = 0; i < 3; i++) {
            click(row(list, 0).findViewById(R.id.minus));
            settle();
        }
        assertEquals("1", serverCart(cart).optJSONObject(0).optString("orderQuantity"));
        assertEquals(Util.getPrice(120), ((TextView) cart.findViewById(R.id.total_price)).getText().toString());

        // Save for later removes the row from this screen, but the line is still in the server
        // cart.
        click(row(list, 0).findViewById(R.id.save_later));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(1, serverCart(cart).length());
        // A new cart screen over the same server cart, where remove deletes the line from the
        // server and shows the empty layout.
        cart = start(MyCartActivity.class, new Intent().putExtra("cart_details", serverCart(cart).toString()));
        click(row(cart.findViewById(R.id.recyclerView), 0).findViewById(R.id.remove));
        // cart is reassigned above, so the lambda needs this effectively final copy.
        MyCartActivity emptied = cart;
        waitFor(() -> emptied.findViewById(R.id.default_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, serverCart(cart).length());

        // Shop now opens the shop screen and finishes the cart.
        click(cart, R.id.shop_now);
        assertEquals(StoreItemActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cart.isFinishing());
    }

    @Test
    public void proceedingSignedOutSignsInAndChecksOutTheServerCart() throws Exception {
        // The controller is kept so the dashboard can be taken through stop and restart later.
        ActivityController<DashboardActivity> home = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = home.get();
        JSONObject product = seedProduct(dashboard, "9811111111", "Assam Tea", 3);
        signUp(dashboard, BUYER);
        EarnpenseApi.logout();
        // The local cart asks for 4 units while the stock is 3; the account exists but is signed
        // out.
        Util.saveCartData(dashboard, new JSONArray().put(Util.getItemForCart(product).put("orderQuantity", 4)));
        click(dashboard, R.id.cart);
        MyCartActivity cart = Robolectric.buildActivity(MyCartActivity.class,
                shadowOf(dashboard).getNextStartedActivityForResult().intent).setup().get();
        // Signed out, buy now starts login for a result instead of checkout.
        click(cart, R.id.buy_now);
        Intent loginIntent = shadowOf(cart).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((CustomInputView) login.findViewById(R.id.contact_no)).setText(BUYER);
        ((CustomInputView) login.findViewById(R.id.password)).setText("secret1");
        click(withText(login, "Sign in"));
        waitFor(login::isFinishing);
        // Signing in moved the local cart line to the server with its quantity of 4.
        assertEquals("4", serverCart(cart).optJSONObject(0).optString("orderQuantity"));
        // No activity is started on this result; only after the quantity drops to the stock of 3
        // does buy now open checkout.
        shadowOf(cart).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        settle();
        assertEquals(null, shadowOf(cart).getNextStartedActivityForResult());
        RecyclerView list = cart.findViewById(R.id.recyclerView);
        click(row(list, 0).findViewById(R.id.minus));
        waitFor(() -> "3".equals(((TextView) row(list, 0).findViewById(R.id.quantity)).getText().toString()));
        click(cart, R.id.buy_now);
        Intent checkout = shadowOf(cart).getNextStartedActivityForResult().intent;
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        // The checkout intent carries the server cart lines, with their cartId and the lowered
        // quantity of 3.
        JSONArray items = new JSONArray(checkout.getStringExtra("cart_details"));
        assertEquals(product.optString("id"), items.optJSONObject(0).optString("id"));
        assertFalse(items.optJSONObject(0).optString("cartId").isEmpty());
        assertEquals("3", items.optJSONObject(0).optString("orderQuantity"));
        // The dashboard shows the signed-in name and hides sign-in only after it is restarted.
        home.pause().stop().restart().start().resume();
        assertEquals("Asha Rao", ((TextView) dashboard.findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.GONE, dashboard.findViewById(R.id.sign_in).getVisibility());

        // A different account is signed in, so the late OK result makes the cart show that
        // account's empty cart and start nothing.
        signUp(dashboard, "9800000002");
        shadowOf(cart).receiveResult(loginIntent, Activity.RESULT_OK, null);
        waitFor(() -> cart.findViewById(R.id.default_layout).getVisibility() == View.VISIBLE);
        assertEquals(null, shadowOf(cart).getNextStartedActivityForResult());
    }

    @Test
    public void checkoutAddressesAreAddedCheckedEditedAndDeleted() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        MyCartActivity cart = cartWith(dashboard, seedProduct(dashboard, "9811111111", "Assam Tea", 3), 1);
        CheckoutActivity checkout = checkout(cart);
        LinearLayout addresses = checkout.findViewById(R.id.address_list);

        click(checkout, R.id.add_address);
        Dialog add = latestDialog();
        assertTrue(add instanceof AskForAddressDialog);
        assertEquals("Add Delivery Details", ((TextView) add.findViewById(R.id.dialog_title)).getText().toString());
        // The first address row's radio button sits at the top of its row.
        assertEquals(0, addresses.getChildAt(0).findViewById(R.id.address_radio).getTop());
        ((EditText) add.findViewById(R.id.full_name)).setText("Meena");
        ((EditText) add.findViewById(R.id.mobile_number)).setText("12345");
        // A five-digit mobile is refused with a field error and the dialog stays open.
        click(add.findViewById(R.id.save_delivery_details));
        assertTrue(add.isShowing());
        assertTrue(((EditText) add.findViewById(R.id.mobile_number)).getError() != null);
        ((EditText) add.findViewById(R.id.mobile_number)).setText("9812345678");
        ((EditText) add.findViewById(R.id.city)).setText("Pune");
        ((EditText) add.findViewById(R.id.pincode)).setText("411001");
        ((EditText) add.findViewById(R.id.complete_address)).setText("5 Hill Road");
        click(add.findViewById(R.id.save_delivery_details));
        // The saved address adds a second row to the list.
        waitFor(() -> addresses.getChildCount() == 2);

        click(addresses.getChildAt(1).findViewById(R.id.edit));
        Dialog edit = latestDialog();
        // Saving an edit without changes only shows the nothing-to-update toast.
        click(edit.findViewById(R.id.save_delivery_details));
        assertEquals(checkout.getString(R.string.nothing_to_update), toast());
        click(addresses.getChildAt(1).findViewById(R.id.edit));
        Dialog edit2 = latestDialog();
        ((EditText) edit2.findViewById(R.id.landmark)).setText("Near the temple");
        // The landmark appears in the radio label once saved, and clearing it removes it again.
        click(edit2.findViewById(R.id.save_delivery_details));
        waitFor(() -> ((RadioButton) addresses.getChildAt(1).findViewById(R.id.address_radio)).getText().toString().contains("Near the temple"));
        click(addresses.getChildAt(1).findViewById(R.id.edit));
        Dialog edit3 = latestDialog();
        ((EditText) edit3.findViewById(R.id.landmark)).setText("");
        click(edit3.findViewById(R.id.save_delivery_details));
        waitFor(() -> !((RadioButton) addresses.getChildAt(1).findViewById(R.id.address_radio)).getText().toString().contains("Near the temple"));

        // Checking one address unchecks the other.
        click(addresses.getChildAt(1).findViewById(R.id.address_radio));
        assertTrue(((RadioButton) addresses.getChildAt(1).findViewById(R.id.address_radio)).isChecked());
        assertFalse(((RadioButton) addresses.getChildAt(0).findViewById(R.id.address_radio)).isChecked());

        click(addresses.getChildAt(0).findViewById(R.id.delete));
        Dialog confirm = latestDialog();
        assertTrue(confirm instanceof ConfirmationDailog);
        // Deleting waits for the confirmation; both rows remain until yes is clicked.
        assertEquals(2, addresses.getChildCount());
        click(confirm.findViewById(R.id.conf_yes));
        waitFor(() -> addresses.getChildCount() == 1);
        // After the delete, the remaining address is checked.
        assertTrue(((RadioButton) addresses.getChildAt(0).findViewById(R.id.address_radio)).isChecked());
    }

    @Test
    public void cashOnDeliveryIsConfirmedByTheOtpAndLowersTheStock() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        JSONObject product = seedProduct(dashboard, "9811111111", "Assam Tea", 3);
        // Two of three units are ordered, so the stock should drop to 1.
        CheckoutActivity checkout = checkout(cartWith(dashboard, product, 2));
        openOtpDialog(checkout);
        Dialog otpDialog = latestDialog();
        String first = server.lastOtp(BUYER);
        // A wrong code gets the "Invalid OTP" toast and leaves the dialog open.
        typeOtp(otpDialog.getWindow().getDecorView(), wrong(first));
        click(otpDialog.findViewById(R.id.place_order));
        waitFor(() -> "Invalid OTP".equals(toast()));

        // Resending within the first minute keeps the same OTP; after the main looper idles 61
        // seconds, resend issues a new one.
        click(otpDialog.findViewById(R.id.timeview));
        settle();
        assertEquals(first, server.lastOtp(BUYER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        click(otpDialog.findViewById(R.id.timeview));
        waitFor(() -> !first.equals(server.lastOtp(BUYER)));

        typeOtp(otpDialog.getWindow().getDecorView(), server.lastOtp(BUYER));
        click(otpDialog.findViewById(R.id.place_order));
        waitFor(checkout::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
        // A confirmed cash order has item code "1", an address of the form name, street, city,
        // state - pincode, mobile, stock 3 - 2 = 1 and an empty cart.
        assertEquals("1", firstItemCode(checkout));
        assertEquals("Ravi, 12 Park St, New Delhi, Delhi - 110001, " + BUYER, oldestOrder(checkout).optString("deliveryAddress"));
        assertEquals("1", stock(checkout, "Assam Tea"));
        assertEquals(0, serverCart(checkout).length());
    }

    @Test
    public void cancellingTheOtpOrPayingOnlineUnpaidLeavesTheOrderUnconfirmedAndTheCartRestored() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        JSONObject product = seedProduct(dashboard, "9811111111", "Assam Tea", 3);
        CheckoutActivity checkout = checkout(cartWith(dashboard, product, 2));
        openOtpDialog(checkout);
        // Cancelling the OTP dialog puts the line back in the cart with quantity 2 and leaves the
        // order at code "-2".
        click(latestDialog().findViewById(R.id.cancel));
        waitFor(() -> serverCart(checkout).length() == 1);
        assertEquals("2", serverCart(checkout).optJSONObject(0).optString("orderQuantity"));
        assertEquals("-2", firstItemCode(checkout));

        // A second checkout from the restored cart reuses the saved address.
        CheckoutActivity again = checkout(start(MyCartActivity.class, new Intent().putExtra("cart_details", serverCart(checkout).toString())));
        click(again, R.id.online);
        click(again, R.id.place_order);
        // Online payment fails with a toast, the screen stays open, the cart keeps its line, and
        // the stock is still 3.
        waitFor(() -> toast() != null && toast().startsWith("Payment failed"));
        assertFalse(again.isFinishing());
        assertEquals(1, serverCart(again).length());
        assertEquals("3", stock(again, "Assam Tea"));
        click(again, R.id.cod);
        openOtpDialog(again);
        // Opening the OTP step for a cash order already empties the server cart.
        assertEquals(0, serverCart(again).length());
    }

    @Test
    public void ordersAreListedNewestFirstAndCancelledWithAReason() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        JSONObject store = seedStore(dashboard, "9811111111", "Leaf Store", "Delhi", "New Delhi");
        JSONObject tea = seedProduct(dashboard, store, "Assam Tea", "Grocery", "120", 5);
        JSONObject honey = seedProduct(dashboard, store, "Forest Honey", "Grocery", "250", 5);
        EarnpenseApi.logout();
        // Two orders: the first with tea only, the second with tea and honey, both for the account
        // cartWith signed in.
        for (int n = 0; n < 2; n++) {
            // Only the first round uses cartWith, which signs up; the second adds to the same
            // account's cart.
            MyCartActivity cart = n == 0 ? cartWith(dashboard, tea, 1) : null;
            if (n == 1) {
                EarnpenseApi.addItemToCart(dashboard, tea.optString("id"), "1", null);
                EarnpenseApi.addItemToCart(dashboard, honey.optString("id"), "1", null);
                waitFor(() -> serverCart(dashboard).length() == 2);
                cart = start(MyCartActivity.class, new Intent().putExtra("cart_details", serverCart(dashboard).toString()));
            }
            placeCodOrder(cart, BUYER);
        }

        DashboardActivity home = start(DashboardActivity.class, null);
        home.openMenuItem("My Order History");
        MyOrdersActivity orders = Robolectric.buildActivity(MyOrdersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        // Orders are listed newest first, so row 0 is the two-item order.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        View newest = row(list, 0);
        LinearLayout items = newest.findViewById(R.id.itemsLayout);
        // One item is shown until more is tapped, which shows the second.
        assertEquals(1, items.getChildCount());
        click(newest.findViewById(R.id.moreLayout));
        assertEquals(2, items.getChildCount());

        click(newest.findViewById(R.id.cancelOrder));
        click(latestDialog().findViewById(R.id.conf_yes));
        Dialog reason = latestDialog();
        assertTrue(reason instanceof AskReasonToCancelOrderDialog);
        // An empty reason is refused with a field error and the dialog stays.
        click(reason.findViewById(R.id.submit));
        assertEquals(orders.getString(R.string.reason_req), ((EditText) reason.findViewById(R.id.reason_edittext)).getError());
        ((EditText) reason.findViewById(R.id.reason_edittext)).setText("Ordered twice");
        click(reason.findViewById(R.id.submit));
        waitFor(() -> !reason.isShowing());
        waitFor(() -> row(list, 0).findViewById(R.id.cancelOrder).getVisibility() == View.GONE);
        // Cancelling the newest order puts its honey unit back, so the stock is 5 again.
        assertEquals("5", stock(orders, "Forest Honey"));

        // Row 1 is the older one-item order; its item opens the item screen for a result.
        click(((LinearLayout) row(list, 1).findViewById(R.id.itemsLayout)).getChildAt(0));
        MyOrderItemActivity item = Robolectric.buildActivity(MyOrderItemActivity.class,
                shadowOf(orders).getNextStartedActivityForResult().intent).setup().get();
        View steps = item.findViewById(R.id.stepView);
        // The step view is measured at an exact width of 1080 with free height and must take some
        // height.
        steps.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(steps.getMeasuredHeight() > 0);
        click(item, R.id.cancelOrder);
        click(latestDialog().findViewById(R.id.conf_yes));
        ((EditText) latestDialog().findViewById(R.id.reason_edittext)).setText("Found it cheaper");
        click(latestDialog().findViewById(R.id.submit));
        waitFor(() -> item.findViewById(R.id.defaultView).getVisibility() == View.VISIBLE);
        assertEquals("-1", firstItemCode(item));
        // Unparseable order extras make the item screen finish at start.
        assertTrue(start(MyOrderItemActivity.class, new Intent().putExtra("order", "{").putExtra("orderItem", "{")).isFinishing());
    }

    @Test
    public void stockLimitsQuantityBoundsAndCancellingOnlyBeforeDispatch() throws Exception {
        DashboardActivity host = start(DashboardActivity.class, null);
        JSONObject product = seedProduct(host, "9811111111", "Assam Tea", 2);
        signUp(host, BUYER);
        // Both stock units go into the buyer's cart.
        EarnpenseApi.addItemToCart(host, product.optString("id"), "2", null);
        waitFor(() -> serverCart(host).length() == 1);
        String cartId = serverCart(host).optJSONObject(0).optString("cartId");
        // Neither 3 (above the stock of 2) nor 0 is taken; the quantity stays 2.
        EarnpenseApi.updateCartItemQuantity(host, cartId, "3", null);
        EarnpenseApi.updateCartItemQuantity(host, cartId, "0", null);
        settle();
        assertEquals("2", serverCart(host).optJSONObject(0).optString("orderQuantity"));

        // A second buyer orders 1 unit, which leaves the stock at 1.
        signUp(host, "9800000001");
        EarnpenseApi.addItemToCart(host, product.optString("id"), "1", null);
        waitFor(() -> serverCart(host).length() == 1);
        placeCodOrder(start(MyCartActivity.class, new Intent().putExtra("cart_details", serverCart(host).toString())), "9800000001");
        assertEquals("1", stock(host, "Assam Tea"));

        signInAs(host, BUYER, "secret1");
        // The first buyer's 2 units now exceed the stock, so the line shows an out-of-stock error
        // and buy now starts nothing.
        MyCartActivity tooMany = start(MyCartActivity.class, new Intent().putExtra("cart_details", serverCart(host).toString()));
        TextView stockError = row(tooMany.findViewById(R.id.recyclerView), 0).findViewById(R.id.ci_error_view);
        assertEquals(tooMany.getString(R.string.this_item_is_currently_out_of_stock), stockError.getText().toString());
        assertTrue(stockError.isShown());
        click(tooMany, R.id.buy_now);
        assertEquals(null, shadowOf(tooMany).getNextStartedActivityForResult());
        final JSONArray[] addresses = {null};
        EarnpenseApi.addDeliveryAddress(host, "Ravi", BUYER, "Delhi", "New Delhi", "110001", "12 Park St", null,
                found -> addresses[0] = found);
        waitFor(() -> addresses[0] != null);
        // Checkout through the API is also refused, naming the stock left.
        EarnpenseApi.checkout(host, new JSONArray().put(serverCart(host).optJSONObject(0).optString("cartId")),
                addresses[0].optJSONObject(0).optString("id"), null, true, null);
        waitFor(() -> "Assam Tea: only 1 in stock".equals(toast()));

        signInAs(host, "9811111111", "secret1");
        final JSONArray[] vendorOrders = {null};
        EarnpenseApi.getVendorOrderHistory(host, list -> vendorOrders[0] = list);
        waitFor(() -> vendorOrders[0] != null);
        // Only the second buyer's order exists, so the vendor's first order is that one.
        JSONObject order = vendorOrders[0].optJSONObject(0);
        EarnpenseApi.markReadyToDispatch(host, new JSONArray().put(order.optJSONArray("items").optJSONObject(0)
                .optString("shipmentId")).toString(), order.optString("order_id"), list -> vendorOrders[0] = list);
        // Marking the shipment ready sets the order status to "2".
        waitFor(() -> "2".equals(vendorOrders[0].optJSONObject(0).optString("status")));

        signInAs(host, "9800000001", "secret1");
        // After that step, the buyer's cancel is refused and the item code stays "2".
        EarnpenseApi.cancelOrder(host, order.optString("order_id"), null, "Changed my mind", null);
        waitFor(() -> "This order can no longer be cancelled".equals(toast()));
        assertEquals("2", firstItemCode(host));
        MyOrdersActivity orders = start(MyOrdersActivity.class, null);
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The orders list hides the cancel button for that order.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.cancelOrder).getVisibility());
    }
}
