/*
 * Opens every activity listed in the manifest and every dialog and bottom sheet with the inputs
 * their callers supply, and asserts that each one is showing. One shared Intent of extras, built
 * partly from the PRODUCT fixture, is given to every screen, so each activity finds the keys it
 * reads. Dialogs are built against a dashboard host. The filter and sort sheets need their own
 * host screens and go through the fragment manager, where pending transactions are run before the
 * check.
 */
package com.obtavan.earnpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obtavan.earnpense.dialog.AskAadharDialog;
import com.obtavan.earnpense.dialog.AskForAddressDialog;
import com.obtavan.earnpense.dialog.AskMobileNoDialog;
import com.obtavan.earnpense.dialog.AskReasonToCancelOrderDialog;
import com.obtavan.earnpense.dialog.BuyerFilterDialog;
import com.obtavan.earnpense.dialog.BuyerSortDialog;
import com.obtavan.earnpense.dialog.ChangePasswordDialog;
import com.obtavan.earnpense.dialog.ConfirmationDailog;
import com.obtavan.earnpense.dialog.DemandDetailsDialog;
import com.obtavan.earnpense.dialog.MessageDialog;
import com.obtavan.earnpense.dialog.OrderConfirmationDialog;
import com.obtavan.earnpense.dialog.OtpSubmissionDialog;
import com.obtavan.earnpense.dialog.OutOfStockNotificationDialog;
import com.obtavan.earnpense.dialog.PickupDetailsDialog;
import com.obtavan.earnpense.dialog.ProfileSaveChangesDialog;
import com.obtavan.earnpense.dialog.VendorHistoryFilterDialog;
import com.obtavan.earnpense.dialog.VendorHistorySearchByDateDialog;
import com.obtavan.earnpense.dialog.ZoomPictureDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every screen of the manifest opens, and every dialog and sheet shows. */
public class ScreensTest extends AppTestBase {

    /**
     * Product JSON passed both as the product extra and to the out-of-stock dialog; productImages
     * holds relative upload paths.
     */
    private static final String PRODUCT = "{\"id\":\"P1\",\"productName\":\"Tea\",\"price\":\"120\",\"inStock\":\"In Stock\","
            + "\"productImages\":[\"uploads/tea.png\"],\"rating\":\"3\",\"storeName\":\"Leaf\"}";
    private static final String DEMAND = "{\"id\":\"D1\",\"packageTitle\":\"Books\",\"pickupLocation\":\"Delhi\","
            + "\"pickupDate\":\"2026-12-20\",\"pickupTime\":\"10:00:00\",\"deliveryLocation\":\"Jaipur\"}";

    @Test
    public void everyScreenOpensWithTheExtrasItsCallersPass() throws Exception {
        signUp(start(DashboardActivity.class, null), "9876543210");
        // One Intent carries the union of the extras that different screens read, so a screen
        // reading only some keys ignores the rest; JSON-valued extras hold minimal objects or
        // empty arrays.
        Intent extras = new Intent()
                .putExtra("cart_details", "[]").putExtra("items_total_price", "0")
                .putExtra("vendorId", "V1").putExtra("storeId", "ST1").putExtra("storeName", "Leaf")
                .putExtra("product", PRODUCT).putExtra("trip", "{\"id\":\"T1\",\"noOfPackage\":\"2\"}")
                .putExtra("order", "{\"orderId\":\"OD1\",\"items\":[]}")
                .putExtra("orderItem", "{\"productId\":\"P1\",\"shipmentStatusCode\":\"1\",\"remarks\":[]}");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] screens = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // The lower bound fails the test if the package query returns too few activities, which
        // would otherwise let the loop pass while checking almost nothing.
        assertTrue(screens.length >= 24);
        for (ActivityInfo info : screens) {
            if (info.name.contains("imagepicker")) continue;
            Class<? extends Activity> screen = Class.forName(info.name).asSubclass(Activity.class);
            // new Intent(extras) gives each screen its own copy of the same extras, and setClass
            // aims that copy at the current screen; setup drives the activity through create,
            // start and resume.
            Activity activity = Robolectric.buildActivity(screen, new Intent(extras).setClass(RuntimeEnvironment.getApplication(), screen))
                    .setup().get();
            assertFalse(info.name + " closed itself", activity.isFinishing());
            // Every screen that has an action bar, apart from the dashboard, must set its own
            // title rather than keep the app name.
            if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                    && !(activity instanceof DashboardActivity)) {
                assertNotEquals(info.name, activity.getString(R.string.app_name),
                        String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle()));
            }
        }
    }

    @Test
    public void everyDialogAndSheetShows() throws Exception {
        DashboardActivity host = start(DashboardActivity.class, null);
        signUp(host, "9876543210");
        JSONObject demand = new JSONObject(DEMAND);
        // Listeners and optional values are passed as null. The order matters, because the checks
        // below read back indices 2 and 6.
        Dialog[] dialogs = {
                new AskAadharDialog(host, "Aadhar", null), new AskForAddressDialog(host, null, null),
                new AskMobileNoDialog(host), new AskReasonToCancelOrderDialog(host, "OD1", null, null),
                new ChangePasswordDialog(host, true), new ChangePasswordDialog(host, false),
                new ConfirmationDailog(host, "Sure?", "Really", null), new DemandDetailsDialog(host, demand),
                new MessageDialog(host, "Title", "Text", "OK", null), new OrderConfirmationDialog(host, "9876543210", "OD1", null),
                new OtpSubmissionDialog(host, "Confirm Pickup", true, "[\"D1\"]", null),
                new OutOfStockNotificationDialog(host, new JSONObject(PRODUCT), null),
                new PickupDetailsDialog(host, demand, false, null), new PickupDetailsDialog(host, demand, true, null),
                new ProfileSaveChangesDialog(host, "U1", "Asha", "a@b.in", "India", "Delhi", "New Delhi", "110001", null),
                new ZoomPictureDialog(host, "uploads/tea.png")};
        for (Dialog dialog : dialogs) {
            dialog.show();
            assertTrue(dialog.getClass().getSimpleName(), dialog.isShowing());
            dialog.dismiss();
        }
        // Index 6 is the confirmation dialog, whose yes button must be tinted with the primary
        // colour in its current state; index 2 is the mobile number dialog, whose contact text
        // must be black.
        Button yes = dialogs[6].findViewById(R.id.conf_yes);
        assertEquals(host.getColor(R.color.colorPrimary), yes.getBackgroundTintList().getColorForState(yes.getDrawableState(), 0));
        assertEquals(host.getColor(R.color.black), ((TextView) dialogs[2].findViewById(R.id.contact)).getCurrentTextColor());

        StoreItemActivity shop = start(StoreItemActivity.class, null);
        Dialog filter = new BuyerFilterDialog(shop, "All states", "All categories", "All stores");
        filter.show();
        assertTrue(filter.isShowing());
        showSheet(shop, new BuyerSortDialog(), "sortBy", "Newest First");

        VendorHistoryActivity history = start(VendorHistoryActivity.class, null);
        // Clicking the filter menu item opens the filter sheet; running pending transactions puts
        // the fragment in the manager, and the first fragment is taken to be that sheet.
        shadowOf(history).clickMenuItem(R.id.filter);
        history.getSupportFragmentManager().executePendingTransactions();
        DialogFragment filterSheet = (DialogFragment) history.getSupportFragmentManager().getFragments().get(0);
        assertTrue(filterSheet instanceof VendorHistoryFilterDialog && filterSheet.getDialog().isShowing());
        showSheet(history, new VendorHistorySearchByDateDialog(), "filterBy", "No Filter");
    }

    /**
     * Gives a sheet one string argument, shows it with the key as its fragment tag, and asserts
     * that its dialog is showing.
     */
    private static void showSheet(FragmentActivity activity, DialogFragment sheet, String key, String value) {
        Bundle args = new Bundle();
        args.putString(key, value);
        sheet.setArguments(args);
        sheet.show(activity.getSupportFragmentManager(), key);
        // show only schedules the transaction, so running the pending ones now makes sure the
        // dialog exists when it is checked.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(sheet.getDialog().isShowing());
    }
}
