/*
 * Drives the vendor side of the app in Robolectric: registering as a vendor, creating, editing and
 * deleting a store, managing products, and filtering the vendor order history. Each test builds
 * the next activity from the intent the previous one started, then passes results back with
 * receiveResult so the caller reloads. Checks combine on-screen state (field errors, toasts,
 * visibility, list rows) with what the server recorded: stored records and server.lastParams, the
 * latest request parameters per endpoint path. Helpers fill inputs, pick entries by their text and
 * produce an oversized picture.
 */
package com.obtavan.earnpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.utils.Util;
import com.obtavan.earnpense.dialog.ConfirmationDailog;
import com.obtavan.earnpense.view.CustomInputView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/** The vendor's jobs, each from the app's own start against the API replacement. */
public class VendorJobsTest extends AppTestBase {

    /**
     * Two different numbers let the order-history test switch between a buyer account and the
     * vendor account.
     */
    private static final String VENDOR = "9811111111", BUYER = "9876543210";

    /**
     * CustomInputView has its own setText; any other view is cast to TextView, so an id naming
     * another view type throws ClassCastException.
     */
    private static void fill(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        if (view instanceof CustomInputView) ((CustomInputView) view).setText(text);
        else ((TextView) view).setText(text);
    }

    /**
     * Selects the first entry whose String.valueOf equals item, in a plain Spinner or in a
     * CustomInputView's adapter; e.g. asking for "Pune" in [Mumbai, Pune] selects index 1.
     */
    private static void select(View spinner, String item) {
        Spinner list = spinner instanceof Spinner ? (Spinner) spinner : null;
        CustomInputView input = spinner instanceof CustomInputView ? (CustomInputView) spinner : null;
        int count = list != null ? list.getCount() : input.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            Object value = list != null ? list.getItemAtPosition(i) : input.getAdapter().getItem(i);
            if (item.equals(String.valueOf(value))) {
                if (list != null) list.setSelection(i);
                else input.setSelection(i);
                // Selection listeners may start server calls (such as switching a store inactive),
                // so settle runs them before the next step reads the form.
                settle();
                return;
            }
        }
        // Failing here names the missing entry instead of letting later assertions fail on a wrong
        // selection.
        throw new AssertionError("no " + item);
    }

    /**
     * Returns the first store in the host's vendor details, or null when the store list is empty;
     * the delete checks rely on that null.
     */
    private static JSONObject store(String vendorMobile, Activity host) {
        JSONArray stores = vendorDetails(host).optJSONArray("storeList");
        return stores.length() == 0 ? null : stores.optJSONObject(0);
    }

    /**
     * Writes a 480×800 PNG of random opaque pixels to the cache dir; 384,000 pixels with 24 random
     * bits each hardly compress, so the file lands far above the 200 KB size the registration form
     * refuses. Seed 7 makes the file identical on every run.
     */
    private static File noise(Activity host) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        int[] pixels = new int[480 * 800];
        // 0xFF000000 sets full alpha and nextInt(0x1000000) fills the 24 colour bits.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        bitmap.setPixels(pixels, 0, 480, 0, 0, 480, 800);
        File file = new File(host.getCacheDir(), "noise.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The store list loads vendor details asynchronously; waiting for the field means its rows and
     * menu actions have data.
     */
    private static VendorStoreListActivity openStores(Activity host) {
        VendorStoreListActivity stores = start(VendorStoreListActivity.class, null);
        waitFor(() -> stores.vendorDetails != null);
        return stores;
    }

    @Test
    public void becomingAVendorChecksTheFormAndTheSignature() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        // A freshly signed-up user has no vendor record, so opening My Stores leads the store list
        // to start registration for a result, which the test builds from that intent.
        signUp(dashboard, VENDOR);
        click(dashboard, R.id.my_stores);
        VendorStoreListActivity stores = Robolectric.buildActivity(VendorStoreListActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        Intent registrationIntent = shadowOf(stores).getNextStartedActivityForResult().intent;
        Activity registration = Robolectric.buildActivity(VendorRegistration.class, registrationIntent).setup().get();

        // Submitting the blank form raises the signature toast and per-field errors.
        click(registration, R.id.vreg_complete_button);
        assertEquals(registration.getString(R.string.signature_req), toast());
        assertEquals(registration.getString(R.string.prov_gstin_req), errorOf(registration.findViewById(R.id.vreg_prov_gstin_et)));
        assertEquals(registration.getString(R.string.acc_no_req), errorOf(registration.findViewById(R.id.vreg_acc_number_et)));
        // Each of these values fails one check: the PAN is rejected, the re-entered account number
        // differs in its last digit (…012 vs …013), and the IFSC is shorter than the accepted
        // SBIN0001234.
        fill(registration, R.id.vreg_prov_gstin_et, "07AAAAA0000A1Z5");
        fill(registration, R.id.vreg_pan_et, "ABCDE12");
        fill(registration, R.id.vreg_acc_holder_name_et, "Asha Rao");
        fill(registration, R.id.vreg_acc_number_et, "123456789012");
        fill(registration, R.id.vreg_re_acc_number_et, "123456789013");
        fill(registration, R.id.vreg_ifsc_et, "SBIN01");
        click(registration, R.id.vreg_complete_button);
        assertEquals(registration.getString(R.string.invalid_pan_no), errorOf(registration.findViewById(R.id.vreg_pan_et)));
        assertEquals(registration.getString(R.string.acc_no_mismatch), errorOf(registration.findViewById(R.id.vreg_re_acc_number_et)));
        assertEquals(registration.getString(R.string.invalid_ifsc), errorOf(registration.findViewById(R.id.vreg_ifsc_et)));

        // The noise picture is over the size limit and is refused with a toast; the small picture
        // is then picked as the signature.
        pickPicture(registration, registration.findViewById(R.id.vreg_sign_imageview), noise(registration));
        assertEquals(registration.getString(R.string.file_size_less_than_200kb), toast());
        pickPicture(registration, registration.findViewById(R.id.vreg_sign_imageview), picture(registration, "sign.png"));

        // Checking update-later hides the GST block, and the server then records haveGST as "0".
        click(registration, R.id.vreg_update_later_checkbox);
        assertEquals(View.GONE, registration.findViewById(R.id.vreg_gst_layout).getVisibility());
        // The second radio button is what the server reports as vendorFallInCategory "1".
        click(registration, R.id.vreg_radio2);
        fill(registration, R.id.vreg_re_acc_number_et, "123456789012");
        fill(registration, R.id.vreg_ifsc_et, "SBIN0001234");
        click(registration, R.id.vreg_complete_button);
        // Registration finishes itself after a successful request, so isFinishing marks
        // completion.
        waitFor(registration::isFinishing);
        assertEquals("0", server.vendorOf(VENDOR).optString("haveGST"));
        assertEquals("1", server.vendorOf(VENDOR).optString("vendorFallInCategory"));
        assertTrue(server.vendorOf(VENDOR).optString("signImg").startsWith("uploads/"));

        // Passing RESULT_OK back makes the store list reload vendor details; with no store yet,
        // its error layout shows.
        shadowOf(stores).receiveResult(registrationIntent, Activity.RESULT_OK, null);
        waitFor(() -> stores.vendorDetails != null);
        assertEquals(View.VISIBLE, stores.findViewById(R.id.my_stores_error_layout).getVisibility());
    }

    @Test
    public void creatingAStoreMarksMissingFieldsAndSendsEveryField() throws Exception {
        DashboardActivity host = start(DashboardActivity.class, null);
        // seedVendor registers the vendor directly, so this test starts at the store list rather
        // than at registration.
        seedVendor(host, VENDOR);
        VendorStoreListActivity stores = openStores(host);
        click(stores, R.id.my_stores_floating_button);
        Intent creationIntent = shadowOf(stores).getNextStartedActivityForResult().intent;
        ActivityController<StoreCreationActivity> controller = Robolectric.buildActivity(StoreCreationActivity.class, creationIntent).setup();
        // Categories arrive from the server; selecting "Food" later needs the adapter to be set.
        waitFor(() -> ((CustomInputView) controller.get().findViewById(R.id.nsc_store_category)).getAdapter() != null);
        // The picker for slot 2 is started, then the activity is recreated before the answer
        // arrives; minus2 showing on the new instance proves the pending slot survived recreation.
        click(controller.get(), R.id.nsc_picture2);
        Intent pickerIntent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.recreate();
        StoreCreationActivity creation = controller.get();
        answerPicker(creation, pickerIntent, picture(creation, "turned.png"));
        assertEquals(View.VISIBLE, creation.findViewById(R.id.nsc_minus2).getVisibility());
        // Clearing slot 2 before submit leaves only the front picture in the created store.
        click(creation, R.id.nsc_minus2);
        assertEquals(View.GONE, creation.findViewById(R.id.nsc_minus2).getVisibility());

        // The open time is a plain TextView, so its error is read directly rather than through
        // errorOf.
        click(creation, R.id.nsc_submit);
        assertEquals(creation.getString(R.string.store_add_req), errorOf(creation.findViewById(R.id.nsc_store_address_et)));
        assertEquals(creation.getString(R.string.store_open_time_req), ((TextView) creation.findViewById(R.id.nsc_open_time)).getError());

        fill(creation, R.id.nsc_store_name_et, "Green Grocer");
        fill(creation, R.id.nsc_store_address_et, "12 Market Road");
        fill(creation, R.id.nsc_store_contact_et, "9822222222");
        select(creation.findViewById(R.id.nsc_state), "Maharashtra");
        select(creation.findViewById(R.id.nsc_city), "Pune");
        select(creation.findViewById(R.id.nsc_store_category), "Food");
        fill(creation, R.id.nsc_description, "Fresh food");
        // Times are given as hour and minute and reach the server zero-padded with seconds: 9,0
        // becomes "09:00:00" and 21,30 becomes "21:30:00".
        pickTime(creation, R.id.nsc_open_time, 9, 0);
        pickTime(creation, R.id.nsc_close_time, 21, 30);
        // Sunday is sent as weekOff 0, as checked below.
        select(creation.findViewById(R.id.nsc_weekly_off), "Sunday");
        pickPicture(creation, creation.findViewById(R.id.nsc_picture1), picture(creation, "front.png"));
        click(creation, R.id.nsc_submit);
        waitFor(creation::isFinishing);

        JSONObject store = store(VENDOR, host);
        assertEquals("Green Grocer", store.optString("name"));
        assertEquals("Maharashtra", store.optString("state"));
        assertEquals("Pune", store.optString("district"));
        assertEquals("Food", store.optString("category"));
        assertEquals("09:00:00", store.optString("openTime"));
        assertEquals("21:30:00", store.optString("closeTime"));
        assertEquals(0, store.optInt("weekOff"));
        // Only slot 1 held a picture at submit time, since slot 2 was cleared, hence one image.
        assertEquals(1, store.optJSONArray("storeImages").length());

        // RESULT_OK makes the store list refetch, and the new store becomes its only row.
        shadowOf(stores).receiveResult(creationIntent, Activity.RESULT_OK, null);
        RecyclerView list = stores.findViewById(R.id.my_stores_recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Green Grocer", ((TextView) row(list, 0).findViewById(R.id.my_store_name)).getText().toString());
    }

    @Test
    public void editingAStoreSendsOnlyChangesSwitchesItRemovesAPictureAndDeletesIt() throws Exception {
        DashboardActivity host = start(DashboardActivity.class, null);
        // The seeded store's values come back pre-filled in the edit form, including an existing
        // picture (minus1 visible).
        seedStore(host, VENDOR, "Leaf Store", "Delhi", "New Delhi");
        VendorStoreListActivity stores = openStores(host);
        RecyclerView list = stores.findViewById(R.id.my_stores_recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // The row's side menu opens a popup; choosing "Edit" starts the edit form for a result.
        click(row(list, 0).findViewById(R.id.my_store_side_menubar));
        choose("Edit");
        Intent editIntent = shadowOf(stores).getNextStartedActivityForResult().intent;
        // catList is a static cache; clearing it first means the wait below ends only when
        // categories have been loaded anew for this form.
        EarnpenseApi.catList = null;
        StoreCreationActivity edit = Robolectric.buildActivity(StoreCreationActivity.class, editIntent).setup().get();
        waitFor(() -> EarnpenseApi.catList != null);
        settle();
        assertEquals("Leaf Store", ((CustomInputView) edit.findViewById(R.id.nsc_store_name_et)).getText());
        assertEquals("Delhi", ((CustomInputView) edit.findViewById(R.id.nsc_state)).getSelectedItem());
        assertEquals("New Delhi", ((CustomInputView) edit.findViewById(R.id.nsc_city)).getSelectedItem());
        assertEquals("Grocery", ((CustomInputView) edit.findViewById(R.id.nsc_store_category)).getSelectedItem());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.nsc_minus1).getVisibility());
        // A picture added and removed before submit never reaches the server, so the last
        // updateStore call must not be a deleteStoreImage action.
        pickPicture(edit, edit.findViewById(R.id.nsc_picture3), picture(edit, "spare.png"));
        click(edit, R.id.nsc_minus3);
        settle();
        assertEquals(View.GONE, edit.findViewById(R.id.nsc_minus3).getVisibility());
        assertFalse("deleteStoreImage".equals(server.lastParams.get("/updateStore.php").get("action")));

        // front is the stored path of the existing first picture; later checks use it to show that
        // edits leave slot 1 untouched.
        String front = store(VENDOR, host).optJSONArray("storeImages").optString(0);

        // Changing the activation status is sent at once, without submit, so the test waits for
        // the stored status to become "0".
        select(edit.findViewById(R.id.nsc_activation_status), "Inactive");
        waitFor(() -> "0".equals(store(VENDOR, host).optString("status")));
        pickPicture(edit, edit.findViewById(R.id.nsc_picture2), picture(edit, "side.png"));
        fill(edit, R.id.nsc_store_contact_et, "9833333333");
        // Submit sends only the fields that changed: the contact goes out as storeContact, while
        // the unchanged name and state are absent from the parameters.
        click(edit, R.id.nsc_submit);
        waitFor(edit::isFinishing);
        assertEquals("9833333333", store(VENDOR, host).optString("contact"));
        assertEquals("9833333333", server.lastParams.get("/updateStore.php").get("storeContact"));
        assertFalse(server.lastParams.get("/updateStore.php").containsKey("storeName"));
        assertFalse(server.lastParams.get("/updateStore.php").containsKey("state"));
        JSONArray pictures = store(VENDOR, host).optJSONArray("storeImages");
        // The new side picture is added after the untouched front one, giving two images.
        assertEquals(front, pictures.optString(0));
        assertEquals(2, pictures.length());

        // The edit form's own result code is passed on, and the list refetches until the row has
        // the new contact.
        shadowOf(stores).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        waitFor(() -> "9833333333".equals(stores.vendorDetails.optJSONArray("storeList").optJSONObject(0).optString("contact")));
        click(row(list, 0).findViewById(R.id.my_store_side_menubar));
        choose("Edit");
        StoreCreationActivity again = Robolectric.buildActivity(StoreCreationActivity.class,
                shadowOf(stores).getNextStartedActivityForResult().intent).setup().get();
        // Removing an uploaded picture goes through the server, so the test waits for minus2 to
        // hide before filling the slot again.
        click(again, R.id.nsc_minus2);
        waitFor(() -> again.findViewById(R.id.nsc_minus2).getVisibility() == View.GONE);
        pickPicture(again, again.findViewById(R.id.nsc_picture2), picture(again, "back.png"));
        click(again, R.id.nsc_submit);
        waitFor(again::isFinishing);
        JSONArray kept = store(VENDOR, host).optJSONArray("storeImages");
        assertEquals(front, kept.optString(0));
        assertEquals(2, kept.length());
        // After replacing slot 2 there are still two images, the front is unchanged and the second
        // path differs from the earlier side picture.
        assertFalse(kept.optString(1).equals(pictures.optString(1)));

        click(row(list, 0).findViewById(R.id.my_store_side_menubar));
        choose("Delete");
        // Delete asks first through a ConfirmationDailog; only conf_yes removes the store, after
        // which store returns null.
        Dialog confirm = latestDialog();
        assertTrue(confirm instanceof ConfirmationDailog);
        click(confirm.findViewById(R.id.conf_yes));
        waitFor(() -> store(VENDOR, host) == null);
    }

    @Test
    public void productsAreAddedEditedSwitchedStrippedOfAPictureAndDeleted() throws Exception {
        DashboardActivity host = start(DashboardActivity.class, null);
        seedStore(host, VENDOR, "Leaf Store", "Delhi", "New Delhi");
        VendorStoreListActivity stores = openStores(host);
        RecyclerView storeList = stores.findViewById(R.id.my_stores_recyclerview);
        waitFor(() -> storeList.getAdapter() != null && storeList.getAdapter().getItemCount() == 1);
        // Tapping the row body, not its side menu, opens the product list for that store with its
        // name and id.
        click(row(storeList, 0).findViewById(R.id.my_stores_data_layout));
        MyProductsActivity products = Robolectric.buildActivity(MyProductsActivity.class,
                shadowOf(stores).getNextStartedActivity()).setup().get();
        assertEquals("Leaf Store", products.storeName);

        click(products, R.id.action);
        Intent addIntent = shadowOf(products).getNextStartedActivityForResult().intent;
        Activity add = Robolectric.buildActivity(NewProductSubmissionActivity.class, addIntent).setup().get();
        // Categories load asynchronously into the spinner; the selections below need them.
        waitFor(() -> ((Spinner) add.findViewById(R.id.ps_product_category)).getAdapter() != null);
        click(add, R.id.ps_submit);
        assertEquals(add.getString(R.string.product_title_req), ((EditText) add.findViewById(R.id.ps_title_et)).getError());
        fill(add, R.id.ps_title_et, "Forest Honey");
        select(add.findViewById(R.id.ps_product_category), "Grocery");
        select(add.findViewById(R.id.ps_product_sub_category), "Staples");
        // Veg and non-veg exclude each other: checking veg clears non-veg, and the request later
        // carries productType "1".
        click(add, R.id.ps_nonveg_checkbox);
        click(add, R.id.ps_veg_checkbox);
        assertFalse(((CheckBox) add.findViewById(R.id.ps_nonveg_checkbox)).isChecked());
        // With both exchange and refund checked, the request carries returnType "2".
        click(add, R.id.ps_exchange_checkbox);
        click(add, R.id.ps_refund_checkbox);
        // The 5-digit FSSAI number gets a field error, the 14-digit one passes, and the missing
        // pictures then stop submission with a toast.
        fill(add, R.id.fssai_view, "12345");
        fill(add, R.id.ps_durability_et, "365");
        fill(add, R.id.ps_price_et, "250");
        fill(add, R.id.ps_weight_et, "500");
        select(add.findViewById(R.id.ps_unit), "gm");
        fill(add, R.id.ps_quantity_et, "10");
        fill(add, R.id.ps_description, "Raw honey");
        click(add, R.id.ps_submit);
        assertEquals(add.getString(R.string.invalid_fssai_license_no), ((EditText) add.findViewById(R.id.fssai_view)).getError());
        fill(add, R.id.fssai_view, "10012345678901");
        click(add, R.id.ps_submit);
        assertEquals(add.getString(R.string.product_images_req), toast());
        pickPicture(add, add.findViewById(R.id.ps_product_picture1), picture(add, "honey.png"));
        pickPicture(add, add.findViewById(R.id.ps_product_picture2), picture(add, "jar.png"));
        click(add, R.id.ps_submit);
        waitFor(add::isFinishing);
        shadowOf(products).receiveResult(addIntent, Activity.RESULT_OK, null);
        RecyclerView list = products.recyclerView;
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // lastParams maps each endpoint path to its latest parameter map; wrapping that map in a
        // JSONObject lets the checks use optString.
        JSONObject product = new JSONObject(server.lastParams.get("/addProduct.php"));
        assertEquals("1", product.optString("productType"));
        assertEquals("2", product.optString("returnType"));
        assertEquals("Staples", product.optString("subCategory"));

        click(row(list, 0).findViewById(R.id.my_products_side_menubar));
        choose("Edit");
        Intent editIntent = shadowOf(products).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(NewProductSubmissionActivity.class, editIntent).setup().get();
        settle();
        // The edit form is pre-filled from the stored product, including both return checkboxes.
        assertEquals("Forest Honey", ((EditText) edit.findViewById(R.id.ps_title_et)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.ps_exchange_checkbox)).isChecked());
        assertTrue(((CheckBox) edit.findViewById(R.id.ps_refund_checkbox)).isChecked());
        // Switching status sends an updateProduct call with action "inactive" at once;
        // getOrDefault with an empty map keeps the poll from failing before any updateProduct call
        // is recorded.
        select(edit.findViewById(R.id.ps_product_status), "Inactive");
        waitFor(() -> "inactive".equals(server.lastParams.getOrDefault("/updateProduct.php", new java.util.HashMap<>()).get("action")));
        // Each picture removal goes through the server; the second click is made only after the
        // first removal has hidden its button.
        click(edit, R.id.ps_minus1);
        waitFor(() -> edit.findViewById(R.id.ps_minus1).getVisibility() == View.GONE);
        click(edit, R.id.ps_minus2);
        waitFor(() -> edit.findViewById(R.id.ps_minus2).getVisibility() == View.GONE);
        fill(edit, R.id.ps_price_et, "275");
        // Submit sends only the changed price; productName stays out of the request.
        click(edit, R.id.ps_submit);
        waitFor(edit::isFinishing);
        assertEquals("275", server.lastParams.get("/updateProduct.php").get("price"));
        assertFalse(server.lastParams.get("/updateProduct.php").containsKey("productName"));
        // No activity result is fed back here, so the list is reloaded by calling fetchProducts
        // directly.
        products.fetchProducts();
        waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.my_products_price)).getText().toString().contains("275"));
        final JSONObject[] listed = {null};
        // A direct getProducts call checks what the row doesn't show: status "0" and no pictures
        // left. The one-element array lets the callback set a value that waitFor polls.
        EarnpenseApi.getProducts(host, products.storeId, data -> listed[0] = data.optJSONArray("productList").optJSONObject(0));
        waitFor(() -> listed[0] != null);
        assertEquals("0", listed[0].optString("status"));
        assertEquals(0, listed[0].optJSONArray("productImg").length());

        // Delete uses the same confirmation dialog; confirming empties the list.
        click(row(list, 0).findViewById(R.id.my_products_side_menubar));
        choose("Delete");
        click(latestDialog().findViewById(R.id.conf_yes));
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void vendorOrderHistoryFiltersByStoreStatusAndDateAndGetsReadyToDispatch() throws Exception {
        DashboardActivity host = start(DashboardActivity.class, null);
        // Two stores of one vendor with one product each: tea at Leaf Store for 120 and coffee at
        // Bean Store for 300. Bean Store reuses Leaf's vendorId.
        JSONObject leaf = seedStore(host, VENDOR, "Leaf Store", "Delhi", "New Delhi");
        JSONObject tea = seedProduct(host, leaf, "Assam Tea", "Grocery", "120", 5);
        JSONObject bean = addStore(host, leaf.optString("vendorId"), "Bean Store", "Delhi", "New Delhi");
        JSONObject coffee = seedProduct(host, bean, "Filter Coffee", "Grocery", "300", 5);
        // Orders must come from a buyer session, so the vendor logs out and the buyer signs up.
        EarnpenseApi.logout();
        signUp(host, BUYER);
        final JSONArray[] addresses = {null};
        EarnpenseApi.addDeliveryAddress(host, "Ravi", BUYER, "Delhi", "New Delhi", "110001", "12 Park St", null, a -> addresses[0] = a);
        waitFor(() -> addresses[0] != null);
        String[] orderIds = new String[2];
        // n=0 orders tea from Leaf Store and n=1 coffee from Bean Store; each pass adds one unit
        // to the cart, checks out that cart row to the first address and confirms with the OTP the
        // server issued to the buyer, polling a one-element array after every async call.
        for (int n = 0; n < 2; n++) {
            final JSONArray[] cart = {null};
            EarnpenseApi.addItemToCart(host, (n == 0 ? tea : coffee).optString("id"), "1", items -> cart[0] = items);
            waitFor(() -> cart[0] != null);
            final JSONObject[] order = {null};
            EarnpenseApi.checkout(host, new JSONArray().put(cart[0].optJSONObject(0).optString("cartId")),
                    addresses[0].optJSONObject(0).optString("id"), null, true, o -> order[0] = o);
            waitFor(() -> order[0] != null);
            orderIds[n] = order[0].optString("orderId");
            final boolean[] done = {false};
            EarnpenseApi.confirmCheckout(host, orderIds[n], server.lastOtp(BUYER), () -> done[0] = true);
            waitFor(() -> done[0]);
        }
        // Cancelling the second order leaves Bean Store with only a cancelled order and Leaf Store
        // with an open one, which the filter checks below depend on.
        EarnpenseApi.cancelOrder(host, orderIds[1], null, "Not needed", null);
        settle();
        signInAs(host, VENDOR, "secret1");

        DashboardActivity dashboard = start(DashboardActivity.class, null);
        dashboard.openMenuItem("Vendor Order History");
        VendorHistoryActivity history = Robolectric.buildActivity(VendorHistoryActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // The store spinner is loaded when it has three entries: the two stores plus one more.
        waitFor(() -> ((Spinner) history.findViewById(R.id.spinner)).getCount() == 3);
        select(history.findViewById(R.id.spinner), "Bean Store");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The Bean Store row shows the coffee's price as formatted by Util.getPrice, proving the
        // store filter matched.
        assertTrue(withText(row(list, 0), Util.getPrice(300)) != null);

        // The filter item shows a dialog fragment; executePendingTransactions makes it exist
        // before its dialog is read, and button5 picks the cancelled filter, which keeps Bean's
        // single order.
        shadowOf(history).clickMenuItem(R.id.filter);
        history.getSupportFragmentManager().executePendingTransactions();
        Dialog sheet = ((DialogFragment) history.getSupportFragmentManager().getFragments().get(0)).getDialog();
        click(sheet.findViewById(R.id.button5));
        click(sheet.findViewById(R.id.apply));
        assertEquals("Cancelled Orders", history.filterBy);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Filters combine with the store choice: Bean Store has no pending order, Leaf Store's
        // order gives one row, and applying the same filter again keeps it at one.
        history.applyFilter("Pending Orders");
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        select(history.findViewById(R.id.spinner), "Leaf Store");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        history.applyFilter("Pending Orders");
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        // The Leaf Store order does not appear under the online payment filter.
        history.applyFilter("Online/Debit/Credit Orders");
        waitFor(() -> list.getAdapter().getItemCount() == 0);

        // Search By Date opens another dialog fragment, taken as the last in the fragment list;
        // applying it without dates only shows a toast.
        history.applyFilter("Search By Date");
        history.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dates = (DialogFragment) history.getSupportFragmentManager().getFragments().get(
                history.getSupportFragmentManager().getFragments().size() - 1);
        click(dates.getDialog().findViewById(R.id.apply));
        assertEquals("Please Select Dates", toast());
        ((TextView) dates.getDialog().findViewById(R.id.from_date)).setText("01-01-2020");
        ((TextView) dates.getDialog().findViewById(R.id.to_date)).setText("31-12-2020");
        // The fixed range lies outside the day the orders were placed, so nothing matches; a range
        // from today to today brings the Leaf order back.
        select(dates.getDialog().findViewById(R.id.spinner), "No Filter");
        click(dates.getDialog().findViewById(R.id.apply));
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // The pattern matches the dialog's date text, e.g. "31-12-2020".
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        history.applyFilterByDates(today, today);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Clearing the filter keeps Leaf Store selected, so one order shows.
        history.applyFilter("No Filter");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // After ready-to-dispatch the list holds two rows, the second showing a pickup code in its
        // delivery details.
        click(row(list, 0).findViewById(R.id.readyToDispatch));
        waitFor(() -> list.getAdapter().getItemCount() == 2
                && ((TextView) row(list, 1).findViewById(R.id.deliveryDetailsView)).getText().toString().contains("Pickup Code"));
        final JSONArray[] orders = {null};
        EarnpenseApi.getVendorOrderHistory(host, o -> orders[0] = o);
        waitFor(() -> orders[0] != null);
        // The order with status "2" is taken from the first two entries; it must belong to Leaf
        // Store and carry a six-character pickup code.
        JSONObject ready = orders[0].optJSONObject(0).optString("status").equals("2") ? orders[0].optJSONObject(0) : orders[0].optJSONObject(1);
        assertEquals(6, ready.optString("pickup_code").length());
        assertEquals("Leaf Store", ready.optString("storeName"));
    }
}
