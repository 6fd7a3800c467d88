/*
 * Drives the parcel flows end to end through the real screens and EarnpenseApi calls, answered by
 * the local ApiServer that AppTestBase starts. A sender creates demands, a traveler registers a
 * trip and accepts them, then pickup and delivery codes are checked. The signed-in user in
 * EarnpenseApi is shared state: signUp and signInAs switch it, so each step must run as the right
 * user. For example, the codes are read as the sender and then typed in as the traveler. Each
 * helper stores its callback's answer in a one-element array and waits with waitFor until that
 * answer is set.
 */
package com.obtavan.earnpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.earnpense.adapter.MyCdhItemAdapter;
import com.obtavan.earnpense.adapter.MyPackageAdapter;
import com.obtavan.earnpense.adapter.TravelerHistoryAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.dialog.DemandDetailsDialog;
import com.obtavan.earnpense.dialog.OtpSubmissionDialog;
import com.obtavan.earnpense.dialog.PickupDetailsDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowListPopupWindow;

/** The sender's and the traveler's jobs, each from the app's own start against the API replacement. */
public class ParcelJobsTest extends AppTestBase {

    /**
     * Both users sign up with the password "secret1" from signUp, which is why signInAs can switch
     * between them by mobile number alone.
     */
    private static final String SENDER = "9876543210", TRAVELER = "9811111111";

    /**
     * Sets the text directly without a click or a looper idle, so the screen only validates the
     * field when submit is pressed.
     */
    private static void fill(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Takes a calendar month from 1 to 12, while DatePickerDialog counts months from 0. So
     * December, passed as 12, becomes 11 here.
     */
    private static void pickDate(Activity screen, int id, int year, int month, int day) {
        click(screen, id);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // The date only reaches the screen through the positive button's listener, so updateDate
        // alone would leave the field empty.
        picker.updateDate(year, month - 1, day);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Reads the signed-in user's demands through the API, not the screen, so checks do not depend
     * on what a list has drawn.
     */
    private static JSONArray demands(Activity host) {
        final JSONArray[] got = {null};
        EarnpenseApi.getDemandHistory(host, list -> got[0] = list);
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /**
     * Same pattern as demands, for the signed-in user's trips, each carrying its accepted entries
     * under "pickupPackage".
     */
    private static JSONArray trips(Activity host) {
        final JSONArray[] got = {null};
        EarnpenseApi.getTravelerHistory(host, list -> got[0] = list);
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /** A sender's demand from Delhi to Jaipur, made through the app's API call; the sender stays signed in. */
    private static void seedDemand(Activity host, String title, String charge) {
        final boolean[] done = {false};
        // Route and dates match seedTrip: pickup in Delhi on the 20th, delivery in Jaipur on the
        // 22nd, around the trip on the 21st. The charge argument is what the traveler is later
        // credited; the passbook check looks for 150.
        EarnpenseApi.createDemand(host, null, "Delhi", "2026-12-20", "10:00:00", "Asha Rao", SENDER, "1 Ring Road",
                "Jaipur", "2026-12-22", "18:00:00", "Vijay", "9822222222", "4 Pink Street", title, "Books", "Small", "2",
                "kg", "Normal", "500", "INR", null, null, null, charge, "Handle with care", () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** A trip from Delhi to Jaipur for this many packages; answers the trip. */
    private static JSONObject seedTrip(Activity host, int packages) {
        final JSONObject[] trip = {null};
        // A car trip for Small packages up to 5 kg. The packages argument becomes the trip's
        // package count as a string, for example 1 → "1", and the callback hands over the created
        // trip.
        EarnpenseApi.registerTraveler(host, "Delhi", "2026-12-21", "08:00:00", null, null, null, "Jaipur", "2026-12-21",
                "14:00:00", null, null, null, "Car", null, null, null, null, null, "DL01AB1234", null, null, "Small", "5", "kg",
                String.valueOf(packages), t -> trip[0] = t);
        waitFor(() -> trip[0] != null);
        return trip[0];
    }

    private static void accept(Activity host, JSONObject trip, String... ids) {
        final boolean[] done = {false};
        // The ids are packed into one JSONArray, so a single call accepts several demands, or one
        // store shipment, onto the same trip.
        EarnpenseApi.acceptPackage(host, trip.optString("id"), new JSONArray(java.util.Arrays.asList(ids)), () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private static TravelerHistoryActivity travelerHistory() {
        TravelerHistoryActivity history = start(TravelerHistoryActivity.class, null);
        // Waits for at least one trip row, because the history loads asynchronously and row 0 must
        // exist before packages reads it.
        waitFor(() -> history.recyclerView.getAdapter() != null && history.recyclerView.getAdapter().getItemCount() > 0);
        return history;
    }

    /** The package rows under the first trip of the traveler's history. */
    private static android.widget.LinearLayout packages(TravelerHistoryActivity history) {
        // Lays out the list again on each call, so the rows returned reflect the latest binding
        // after a reload.
        return row(history.recyclerView, 0).findViewById(R.id.lower_view);
    }

    private static void submitCode(String menuOption, View packageRow, String code) {
        // The code dialog is reached through the row's popup menu, so the option title must match
        // the menu text exactly, or choose throws.
        click(packageRow.findViewById(R.id.side_menu));
        choose(menuOption);
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof OtpSubmissionDialog);
        // typeOtp fills six boxes one character each, so the code must be at least six characters
        // long.
        typeOtp(dialog.getWindow().getDecorView(), code);
        click(dialog.findViewById(R.id.confirm));
        // settle is used instead of waitFor because the outcome is either a toast or a status
        // change, and callers check the one they expect.
        settle();
    }

    @Test
    public void sendingAPackageMarksMissingFieldsAndTheDemandIsListed() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        signUp(dashboard, SENDER);
        click(dashboard, R.id.send_package);
        CreateDemandActivity demand = Robolectric.buildActivity(CreateDemandActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // An empty submit must mark missing fields "Required" rather than send anything.
        click(demand, R.id.submit);
        assertEquals("Required", ((TextView) demand.findViewById(R.id.pkg_title)).getError());
        assertEquals("Required", ((TextView) demand.findViewById(R.id.pickup_date)).getError());

        fill(demand, R.id.pkg_title, "Books");
        fill(demand, R.id.pkg_category, "Stationery");
        ((Spinner) demand.findViewById(R.id.package_size)).setSelection(1);
        fill(demand, R.id.package_weight, "2");
        fill(demand, R.id.delivery_charge, "150");
        fill(demand, R.id.approx_price, "1200");
        fill(demand, R.id.description, "Three novels");
        fill(demand, R.id.pickup_location, "Delhi");
        pickDate(demand, R.id.pickup_date, 2026, 12, 20);
        // Picking a date clears the earlier "Required" error on that field.
        assertEquals(null, ((TextView) demand.findViewById(R.id.pickup_date)).getError());
        pickTime(demand, R.id.pickup_time, 10, 30);
        fill(demand, R.id.consignor_name, "Asha Rao");
        // A five-digit contact makes the next submit fail with invalid_contact, even with every
        // other field filled.
        fill(demand, R.id.consignor_contact, "98765");
        fill(demand, R.id.consignor_address, "1 Ring Road");
        fill(demand, R.id.delivery_location, "Jaipur");
        pickDate(demand, R.id.delivery_date, 2026, 12, 22);
        pickTime(demand, R.id.delivery_time, 18, 0);
        fill(demand, R.id.receiver_name, "Vijay");
        fill(demand, R.id.receiver_contact, "9822222222");
        fill(demand, R.id.receiver_address, "4 Pink Street");
        click(demand, R.id.submit);
        assertEquals(demand.getString(R.string.invalid_contact), ((TextView) demand.findViewById(R.id.consignor_contact)).getError());
        fill(demand, R.id.consignor_contact, SENDER);
        // All three photo slots are filled through the image picker. Each stored picture path
        // starts with "uploads/".
        for (int id : new int[]{R.id.photo1, R.id.photo2, R.id.photo3}) {
            pickPicture(demand, demand.findViewById(id), picture(demand, "box.png"));
        }
        click(demand, R.id.submit);
        // The screen finishes only after the server accepts the demand, so waiting on isFinishing
        // is waiting for the saved demand.
        waitFor(demand::isFinishing);

        JSONObject sent = demands(demand).optJSONObject(0);
        assertEquals("Books", sent.optString("packageTitle"));
        assertEquals("Medium", sent.optString("packageSize"));
        assertEquals("2026-12-20", sent.optString("pickupDate"));
        assertEquals("10:30:00", sent.optString("pickupTime"));
        for (String pic : new String[]{"unboxedPic", "widePic", "boxedPic"}) assertTrue(sent.optString(pic).startsWith("uploads/"));

        dashboard.openMenuItem("Demand History");
        CreateDemandHistoryActivity history = Robolectric.buildActivity(CreateDemandHistoryActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        waitFor(() -> history.recyclerView.getAdapter() != null && history.recyclerView.getAdapter().getItemCount() == 1);
        // A newly sent demand with no traveler yet shows "In Progress" as its title.
        assertEquals("In Progress", ((TextView) row(history.recyclerView, 0).findViewById(R.id.cdh_title)).getText().toString());
    }

    @Test
    public void demandHistoryFiltersShowsDetailsAndEditsOnlyOpenDemands() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        signUp(dashboard, SENDER);
        seedDemand(dashboard, "Books", "150");
        seedDemand(dashboard, "Lamp", "200");
        String lampId = demands(dashboard).optJSONObject(0).optString("id");
        signUp(dashboard, TRAVELER);
        // A one-package trip takes only the Lamp, so afterwards Books is open and Lamp is
        // assigned, which the two filters below separate.
        accept(dashboard, seedTrip(dashboard, 1), lampId);
        signInAs(dashboard, SENDER, "secret1");

        CreateDemandHistoryActivity history = start(CreateDemandHistoryActivity.class, null);
        RecyclerView list = history.recyclerView;
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        MyCdhItemAdapter adapter = (MyCdhItemAdapter) list.getAdapter();
        // Laying out row 1 creates its view holder, which is then rebound with position 0's data
        // to check arrowLayout on a reused holder.
        row(list, 1);
        MyCdhItemAdapter.ViewHolder books = (MyCdhItemAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        adapter.bindViewHolder(books, 0);
        assertEquals(View.VISIBLE, books.itemView.findViewById(R.id.arrowLayout).getVisibility());
        JSONArray odd = demands(history);
        // A status whose inner value is the string "null", with no deliveryCharge, must still bind
        // as "In Progress" and not fail.
        odd.optJSONObject(0).put("status", new JSONObject().put("status", "null")).remove("deliveryCharge");
        adapter.updateItems(odd);
        adapter.bindViewHolder(books, 0);
        assertEquals("In Progress", ((TextView) books.itemView.findViewById(R.id.cdh_title)).getText().toString());
        // The real list is put back before filtering, so later rows come from server data.
        adapter.updateItems(demands(history));
        adapter.notifyDataSetChanged();
        Spinner filter = history.findViewById(R.id.filter);
        // Filter position 2 keeps the assigned Lamp. Its row shows the pickup code and its menu
        // has one option, with no Edit.
        filter.setSelection(2);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Lamp", ((TextView) row(list, 0).findViewById(R.id.cdh_item_name)).getText().toString());
        assertTrue(((TextView) row(list, 0).findViewById(R.id.code)).getText().toString().startsWith("Pickup Code"));
        click(row(list, 0).findViewById(R.id.side_menu));
        assertEquals(1, ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter().getCount());
        choose("Demand Details");
        assertTrue(latestDialog() instanceof DemandDetailsDialog);
        latestDialog().dismiss();

        // Filter position 1 keeps the open Books, whose menu offers Edit.
        filter.setSelection(1);
        waitFor(() -> list.getAdapter().getItemCount() == 1
                && "Books".equals(((TextView) row(list, 0).findViewById(R.id.cdh_item_name)).getText().toString()));
        click(row(list, 0).findViewById(R.id.side_menu));
        choose("Edit");
        // Edit opens CreateDemandActivity for a result, filled from the chosen demand.
        Intent editIntent = shadowOf(history).getNextStartedActivityForResult().intent;
        CreateDemandActivity edit = Robolectric.buildActivity(CreateDemandActivity.class, editIntent).setup().get();
        assertEquals("Books", ((EditText) edit.findViewById(R.id.pkg_title)).getText().toString());
        assertEquals("Delhi", ((EditText) edit.findViewById(R.id.pickup_location)).getText().toString());
        fill(edit, R.id.pkg_title, "Old books");
        click(edit, R.id.submit);
        waitFor(edit::isFinishing);
        // The edit screen's finish is handed back as RESULT_OK, which makes the history reload and
        // show "Old books".
        shadowOf(history).receiveResult(editIntent, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getItemCount() == 1
                && "Old books".equals(((TextView) row(list, 0).findViewById(R.id.cdh_item_name)).getText().toString()));

        // Passing lampId as the first argument edits an existing demand. Lamp is assigned, so the
        // server answers with the refusal toast.
        EarnpenseApi.createDemand(history, lampId, null, null, null, null, null, null, null, null, null, null, null, null,
                "New lamp", null, null, null, null, null, null, null, null, null, null, null, null, null);
        waitFor(() -> "Only an open demand can be edited".equals(toast()));
    }

    @Test
    public void aTripListsTheOpenPackagesAlongItsRouteUpToItsNumberAndAcceptsThem() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        signUp(dashboard, SENDER);
        seedDemand(dashboard, "Books", "150");
        seedDemand(dashboard, "Lamp", "200");
        seedDemand(dashboard, "Quilt", "250");
        final boolean[] done = {false};
        // A demand picked up in Mumbai that must not be offered to a trip leaving Delhi.
        EarnpenseApi.createDemand(dashboard, null, "Mumbai", "2026-12-20", "10:00:00", "Asha Rao", SENDER, "1 Ring Road",
                "Jaipur", "2026-12-22", "18:00:00", "Vijay", "9822222222", "4 Pink Street", "Elsewhere", "Books", "Small",
                "2", "kg", "Normal", "500", "INR", null, null, null, "100", null, () -> done[0] = true);
        waitFor(() -> done[0]);
        // A third user with a profile picture adds Kettle, so the offers include a creator who has
        // a picture.
        signUp(dashboard, "9800000003");
        done[0] = false;
        EarnpenseApi.updateProfilePic(dashboard, picture(dashboard, "me.png").getPath(), () -> done[0] = true);
        waitFor(() -> done[0]);
        seedDemand(dashboard, "Kettle", "150");
        EarnpenseApi.logout();
        signUp(dashboard, TRAVELER);
        click(dashboard, R.id.travel);
        TravelerRegistrationActivity travel = Robolectric.buildActivity(TravelerRegistrationActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ((Spinner) travel.findViewById(R.id.travel_mode)).setSelection(0);
        settle();
        assertEquals(View.VISIBLE, travel.findViewById(R.id.flight_pnr).getVisibility());
        assertEquals(View.GONE, travel.findViewById(R.id.car_no).getVisibility());
        click(travel, R.id.submit);
        assertEquals("Required", ((TextView) travel.findViewById(R.id.dep_location)).getError());
        assertEquals("Required", ((TextView) travel.findViewById(R.id.flight_number)).getError());
        // The lowercase "delhi" must still match the Delhi pickups for the four offers expected
        // below: Books, Lamp, Quilt and Kettle, but not the Mumbai one.
        fill(travel, R.id.dep_location, "delhi");
        pickDate(travel, R.id.dep_date, 2026, 12, 21);
        pickTime(travel, R.id.dep_time, 8, 0);
        fill(travel, R.id.arrival_location, "Jaipur");
        pickDate(travel, R.id.arrival_date, 2026, 12, 21);
        pickTime(travel, R.id.arrival_time, 9, 15);
        fill(travel, R.id.flight_name, "Sky Air");
        fill(travel, R.id.flight_number, "SA101");
        fill(travel, R.id.flight_pnr, "PNR123");
        fill(travel, R.id.package_weight, "5");
        fill(travel, R.id.no_of_package, "2");
        click(travel, R.id.submit);
        waitFor(travel::isFinishing);

        PackageDetailsActivity offers = Robolectric.buildActivity(PackageDetailsActivity.class,
                shadowOf(travel).getNextStartedActivity()).setup().get();
        RecyclerView offered = offers.recyclerView;
        waitFor(() -> offered.getAdapter() != null && offered.getAdapter().getItemCount() == 4);
        // The title counts selected packages against the trip's limit of 2 from no_of_package.
        assertEquals("Package Details (0/2)", offers.getTitle().toString());
        row(offered, 0);
        MyPackageAdapter.ViewHolder first = (MyPackageAdapter.ViewHolder) offered.findViewHolderForAdapterPosition(0);
        ImageView creator = first.itemView.findViewById(R.id.pd_profile_imageview);
        ((MyPackageAdapter) offered.getAdapter()).bindViewHolder(first, 3);
        offered.getAdapter().notifyDataSetChanged();
        row(offered, 0);
        settle();
        assertEquals(R.drawable.default_dp, shadowOf(creator.getDrawable()).getCreatedFromResId());

        // Ticking three boxes with a limit of 2 leaves the third unchecked and the count at 2/2.
        for (int i = 0; i < 3; i++) click(row(offered, i).findViewById(R.id.checkbox));
        assertEquals("Package Details (2/2)", offers.getTitle().toString());
        assertFalse(((CheckBox) row(offered, 2).findViewById(R.id.checkbox)).isChecked());
        // Detaching and reattaching the adapter rebinds every row, so the checked state must be
        // kept in the adapter, not in the views.
        RecyclerView.Adapter<?> packages = offered.getAdapter();
        offered.setAdapter(null);
        offered.setAdapter(packages);
        assertTrue(((CheckBox) row(offered, 0).findViewById(R.id.checkbox)).isChecked());
        assertEquals("Package Details (2/2)", offers.getTitle().toString());
        // Accepting finishes the offers and opens TravelerHistoryActivity.
        click(offers, R.id.action);
        waitFor(offers::isFinishing);
        assertEquals(TravelerHistoryActivity.class.getName(), shadowOf(offers).getNextStartedActivity().getComponent().getClassName());

        JSONObject trip = trips(offers).optJSONObject(0);
        assertEquals("Flight", trip.optJSONObject("travelingDetails").optString("travelMode"));
        assertEquals("SA101", trip.optJSONObject("travelingDetails").optString("flightNumber"));
        // The saved trip keeps the flight details and exactly the two chosen packages.
        assertEquals(2, trip.optJSONArray("pickupPackage").length());
    }

    @Test
    public void aPackageIsCancelledWithinAnHourPickedUpAndDeliveredWithItsCodes() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        signUp(dashboard, SENDER);
        seedDemand(dashboard, "Books", "150");
        seedDemand(dashboard, "Lamp", "200");
        JSONArray sent = demands(dashboard);
        signUp(dashboard, TRAVELER);
        // A trip for two packages accepts both demands, in the order demands returned them.
        accept(dashboard, seedTrip(dashboard, 2), sent.optJSONObject(0).optString("id"), sent.optJSONObject(1).optString("id"));

        TravelerHistoryActivity history = travelerHistory();
        JSONArray carried = ((TravelerHistoryAdapter.ViewHolder) history.recyclerView.findViewHolderForAdapterPosition(0))
                .item.optJSONArray("pickupPackage");
        // The adapter's own entries are edited in place. "12" sorts before "2" as text but after
        // it as a number, and the pickup from row 1 must still send entry 1's id.
        carried.optJSONObject(0).put("packageId", "12");
        carried.optJSONObject(1).put("packageId", "2");
        // Expanding the trip row shows one package row per accepted entry.
        click(row(history.recyclerView, 0).findViewById(R.id.moreLayout));
        assertEquals(2, packages(history).getChildCount());
        assertEquals(View.VISIBLE, packages(history).getChildAt(1).findViewById(R.id.side_menu).getVisibility());
        // The code "000000" is typed in, and the check below is only on which ids reached
        // /pickParcel.php, as recorded in lastParams.
        submitCode("Confirm Pickup", packages(history).getChildAt(1), "000000");
        assertEquals(new JSONArray().put(carried.optJSONObject(1).optString("id")).toString(),
                server.lastParams.get("/pickParcel.php").get("packageIds"));
        assertEquals("Qty - 1", ((TextView) packages(history).getChildAt(0).findViewById(R.id.quantity)).getText().toString());
        click(packages(history).getChildAt(0).findViewById(R.id.side_menu));
        choose("Pickup Details");
        assertTrue(latestDialog() instanceof PickupDetailsDialog);
        assertEquals("Delhi", ((TextView) latestDialog().findViewById(R.id.location)).getText().toString());
        latestDialog().dismiss();
        click(packages(history).getChildAt(0).findViewById(R.id.side_menu));
        choose("Cancel Package");
        // conf_yes confirms the cancel. The trip is then read through the API until only one
        // package remains.
        click(latestDialog().findViewById(R.id.conf_yes));
        waitFor(() -> trips(history).optJSONObject(0).optJSONArray("pickupPackage").length() == 1);

        signInAs(history, SENDER, "secret1");
        JSONObject books = demands(history).optJSONObject(0);
        // The demand still on the trip is PICKUP_ASSIGNED, and only the sender can read its
        // pickupCode.
        assertEquals("PICKUP_ASSIGNED", books.optJSONObject("status").optString("status"));
        String pickupCode = books.optString("pickupCode");
        signInAs(history, TRAVELER, "secret1");
        TravelerHistoryActivity traveler = travelerHistory();
        // A code with a different first digit must be refused with "Invalid code" before the right
        // code is tried.
        submitCode("Confirm Pickup", packages(traveler).getChildAt(0), wrong(pickupCode));
        waitFor(() -> "Invalid code".equals(toast()));
        submitCode("Confirm Pickup", packages(traveler).getChildAt(0), pickupCode);
        waitFor(() -> trips(traveler).optJSONObject(0).optJSONArray("pickupPackage").optJSONObject(0)
                .optJSONObject("status").optString("status").equals("PACKAGE_PICKEDUP"));

        signInAs(traveler, SENDER, "secret1");
        books = demands(traveler).optJSONObject(0);
        // After pickup the sender no longer gets a pickupCode, only a six-character deliveryCode.
        assertFalse(books.has("pickupCode"));
        String deliveryCode = books.optString("deliveryCode");
        assertEquals(6, deliveryCode.length());
        signInAs(traveler, TRAVELER, "secret1");
        TravelerHistoryActivity carrying = travelerHistory();
        submitCode("Confirm Delivery", packages(carrying).getChildAt(0), wrong(deliveryCode));
        waitFor(() -> "Invalid code".equals(toast()));
        submitCode("Confirm Delivery", packages(carrying).getChildAt(0), deliveryCode);
        signInAs(carrying, SENDER, "secret1");
        waitFor(() -> "PACKAGE_DELIVERED".equals(demands(carrying).optJSONObject(0).optJSONObject("status").optString("status")));
        // The cancelled demand comes back with an empty status string.
        assertEquals("", demands(carrying).optJSONObject(1).optJSONObject("status").optString("status"));
    }

    @Test
    public void aPackageCannotBeCancelledAnHourAfterTheTripWasMade() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        signUp(dashboard, SENDER);
        seedDemand(dashboard, "Books", "150");
        String bookId = demands(dashboard).optJSONObject(0).optString("id");
        signUp(dashboard, TRAVELER);
        // Shifting the server clock back 61 minutes makes the trip look more than an hour old. The
        // clock is reset before accepting, so only the trip's time is shifted.
        server.clockOffsetMs = -61 * 60 * 1000;
        JSONObject trip = seedTrip(dashboard, 1);
        server.clockOffsetMs = 0;
        accept(dashboard, trip, bookId);

        TravelerHistoryActivity history = travelerHistory();
        click(packages(history).getChildAt(0).findViewById(R.id.side_menu));
        android.widget.ListAdapter options = ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter();
        for (int i = 0; i < options.getCount(); i++) {
            // The menu must not offer Cancel Package. The direct API call after it must still be
            // refused with its toast.
            assertFalse("Cancel Package".equals(((JSONObject) options.getItem(i)).optString("title")));
        }
        EarnpenseApi.cancelPackage(history, trip.optString("id"), bookId, null);
        waitFor(() -> toast() != null && toast().startsWith("A package can be cancelled only within an hour"));
    }

    @Test
    public void aStoresShipmentIsPickedUpAsOneAndItsBuyerGetsTheDeliveryCode() throws Exception {
        DashboardActivity host = start(DashboardActivity.class, null);
        // The vendor stays signed in after seedStore, so both products are added to this store.
        JSONObject store = seedStore(host, "9833333333", "Leaf Store", "Delhi", "Delhi");
        JSONObject tea = seedProduct(host, store, "Assam Tea", "Grocery", "120", 5);
        JSONObject honey = seedProduct(host, store, "Forest Honey", "Grocery", "250", 5);
        EarnpenseApi.logout();
        signUp(host, SENDER);
        final JSONArray[] cart = {null}, addresses = {null};
        EarnpenseApi.addItemToCart(host, tea.optString("id"), "1", items -> cart[0] = items);
        waitFor(() -> cart[0] != null);
        EarnpenseApi.addItemToCart(host, honey.optString("id"), "2", items -> cart[0] = items);
        waitFor(() -> cart[0].length() == 2);
        EarnpenseApi.addDeliveryAddress(host, "Asha", SENDER, "Rajasthan", "Jaipur", "302001", "4 Pink Street", null, a -> addresses[0] = a);
        waitFor(() -> addresses[0] != null);
        final JSONObject[] order = {null};
        EarnpenseApi.checkout(host, new JSONArray().put(cart[0].optJSONObject(0).optString("cartId")).put(cart[0].optJSONObject(1).optString("cartId")),
                addresses[0].optJSONObject(0).optString("id"), null, true, o -> order[0] = o);
        waitFor(() -> order[0] != null);
        // The checkout OTP is read from the server, and no callback is given, so settle gives the
        // confirmation time to land.
        EarnpenseApi.confirmCheckout(host, order[0].optString("orderId"), server.lastOtp(SENDER), null);
        settle();
        signInAs(host, "9833333333", "secret1");
        final JSONArray[] vendorOrders = {null};
        EarnpenseApi.getVendorOrderHistory(host, list -> vendorOrders[0] = list);
        waitFor(() -> vendorOrders[0] != null);
        JSONArray shipmentIds = new JSONArray();
        for (int i = 0; i < 2; i++) shipmentIds.put(vendorOrders[0].optJSONObject(0).optJSONArray("items").optJSONObject(i).optString("shipmentId"));
        // Marking both shipments ready moves the order to status "2" and gives the vendor a
        // pickup_code.
        EarnpenseApi.markReadyToDispatch(host, shipmentIds.toString(), order[0].optString("orderId"), list -> vendorOrders[0] = list);
        waitFor(() -> "2".equals(vendorOrders[0].optJSONObject(0).optString("status")));
        String pickupCode = vendorOrders[0].optJSONObject(0).optString("pickup_code");

        signUp(host, TRAVELER);
        JSONObject trip = seedTrip(host, 1);
        final JSONArray[] offered = {null};
        EarnpenseApi.getPackageDetailsForTraveler(host, trip.optString("id"), list -> offered[0] = list);
        waitFor(() -> offered[0] != null);
        assertEquals(1, offered[0].length());
        // The store's order is offered as one entry holding both items, so a trip for one package
        // can take it.
        assertEquals(2, offered[0].optJSONObject(0).optJSONArray("items").length());
        accept(host, trip, offered[0].optJSONObject(0).optString("id"));

        TravelerHistoryActivity history = travelerHistory();
        click(row(history.recyclerView, 0).findViewById(R.id.moreLayout));
        assertEquals(2, packages(history).getChildCount());
        assertEquals("Qty - 2", ((TextView) packages(history).getChildAt(1).findViewById(R.id.quantity)).getText().toString());
        // Only the first item row has a menu, so one code picks up the whole shipment; the second
        // row's PACKAGE_PICKEDUP below shows this.
        assertEquals(View.VISIBLE, packages(history).getChildAt(0).findViewById(R.id.side_menu).getVisibility());
        assertEquals(View.GONE, packages(history).getChildAt(1).findViewById(R.id.side_menu).getVisibility());
        submitCode("Confirm Pickup", packages(history).getChildAt(0), pickupCode);
        waitFor(() -> "PACKAGE_PICKEDUP".equals(trips(history).optJSONObject(0).optJSONArray("pickupPackage")
                .optJSONObject(1).optJSONObject("status").optString("status")));

        signInAs(history, SENDER, "secret1");
        final JSONArray[] orders = {null};
        EarnpenseApi.getOrderHistory(history, list -> orders[0] = list);
        waitFor(() -> orders[0] != null);
        JSONArray items = orders[0].optJSONObject(0).optJSONArray("items");
        // The buyer sees shipment status "3" after pickup, and both items share one delivery code.
        assertEquals("3", items.optJSONObject(0).optString("shipmentStatusCode"));
        String deliveryCode = items.optJSONObject(0).optString("deliveryCode");
        assertEquals(deliveryCode, items.optJSONObject(1).optString("deliveryCode"));

        signInAs(history, TRAVELER, "secret1");
        TravelerHistoryActivity carrying = travelerHistory();
        submitCode("Confirm Delivery", packages(carrying).getChildAt(0), deliveryCode);
        signInAs(carrying, SENDER, "secret1");
        orders[0] = null;
        EarnpenseApi.getOrderHistory(carrying, list -> orders[0] = list);
        waitFor(() -> orders[0] != null);
        // The delivery code is entered once on row 0, and item 1 reaching status "4" shows both
        // items were delivered.
        assertEquals("4", orders[0].optJSONObject(0).optJSONArray("items").optJSONObject(1).optString("shipmentStatusCode"));
    }

    @Test
    public void passbookShowsTheTravelersCreditAndFiltersIt() throws Exception {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        signUp(dashboard, SENDER);
        seedDemand(dashboard, "Books", "150");
        JSONObject books = demands(dashboard).optJSONObject(0);
        signUp(dashboard, TRAVELER);
        accept(dashboard, seedTrip(dashboard, 1), books.optString("id"));
        signInAs(dashboard, SENDER, "secret1");
        String pickupCode = demands(dashboard).optJSONObject(0).optString("pickupCode");
        signInAs(dashboard, TRAVELER, "secret1");
        final boolean[] done = {false};
        JSONArray ids = new JSONArray().put(books.optString("id"));
        // Pickup and delivery go straight through the API here, since the passbook only needs a
        // delivered package.
        EarnpenseApi.confirmPickup(dashboard, ids.toString(), pickupCode, () -> done[0] = true);
        waitFor(() -> done[0]);
        signInAs(dashboard, SENDER, "secret1");
        String deliveryCode = demands(dashboard).optJSONObject(0).optString("deliveryCode");
        signInAs(dashboard, TRAVELER, "secret1");
        done[0] = false;
        EarnpenseApi.confirmDelivery(dashboard, ids.toString(), deliveryCode, () -> done[0] = true);
        waitFor(() -> done[0]);

        // A fresh dashboard is started, since the traveler is now signed in and the passbook is
        // theirs.
        DashboardActivity home = start(DashboardActivity.class, null);
        home.openMenuItem("Passbook");
        PassbookActivity passbook = Robolectric.buildActivity(PassbookActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> passbook.recyclerView.getAdapter() != null && passbook.recyclerView.getAdapter().getItemCount() == 1);
        // The traveler's only entry carries the 150 charge set in seedDemand, and a "Ref No: "
        // reference.
        assertTrue(((TextView) row(passbook.recyclerView, 0).findViewById(R.id.passbook_amount)).getText().toString().contains("150"));
        assertTrue(((TextView) row(passbook.recyclerView, 0).findViewById(R.id.passbook_reference_number)).getText().toString().startsWith("Ref No: "));
        Spinner filter = passbook.findViewById(R.id.filter);
        // Filter position 1 leaves no entries, and the empty-state view appears. Position 2 brings
        // the entry back.
        filter.setSelection(1);
        waitFor(() -> passbook.recyclerView.getAdapter().getItemCount() == 0);
        waitFor(() -> passbook.defaultView.getVisibility() == View.VISIBLE);
        filter.setSelection(2);
        waitFor(() -> passbook.recyclerView.getAdapter().getItemCount() == 1);

        signInAs(home, SENDER, "secret1");
        final JSONArray[] wallet = {null};
        EarnpenseApi.getWalletDetails(home, entries -> wallet[0] = entries);
        waitFor(() -> wallet[0] != null);
        // The sender's first wallet entry is a DEBIT.
        assertEquals("DEBIT", wallet[0].optJSONObject(0).optString("transactionType"));
    }
}
