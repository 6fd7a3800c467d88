/*
 * Drives the account screens end to end under Robolectric. Each test starts real activities and
 * dialogs, types into their fields and clicks. It then checks both the screen and the records kept
 * by the server object from AppTestBase. Steps are separated by settle or waitFor calls, so checks
 * run after the API callbacks and toasts they wait on. The tests cover remembered sign-in, sign
 * up, sign in with a local cart, Facebook sign-in, password reset and change, OTP verification,
 * the profile, push messages and menu links.
 */
package com.obtavan.earnpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.dialog.AskAadharDialog;
import com.obtavan.earnpense.dialog.AskMobileNoDialog;
import com.obtavan.earnpense.dialog.ChangePasswordDialog;
import com.obtavan.earnpense.dialog.ProfileSaveChangesDialog;
import com.obtavan.earnpense.fcm.MyFirebaseMessagingService;
import com.obtavan.earnpense.utils.C;
import com.obtavan.earnpense.utils.Util;
import com.obtavan.earnpense.view.CustomInputView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The account jobs, each from the app's own start against the API replacement. */
public class AccountJobsTest extends AppTestBase {

    /**
     * Mobile number of the main account in most tests; the friend and seller accounts use
     * 9811111111.
     */
    private static final String MOBILE = "9876543210";

    /**
     * Clicks the menu row whose label is given. The row's index comes from DashboardActivity.MENU,
     * and that row's view is built and passed to performItemClick. The label must therefore appear
     * in MENU exactly as written, or indexOf returns -1.
     */
    private static void openMenu(DashboardActivity dashboard, String label) {
        ListView menu = dashboard.findViewById(R.id.menu_list);
        int position = Arrays.asList(DashboardActivity.MENU).indexOf(label);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        settle();
    }

    /**
     * The form fields are CustomInputView, so text is set through its own setText.
     */
    private static void fill(Activity activity, int id, String text) {
        ((CustomInputView) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns whether login ran its callback once pending work settled; a refused login leaves the
     * flag false.
     */
    private static boolean signIn(Activity host, String mobile, String password) {
        final boolean[] done = {false};
        EarnpenseApi.login(host, mobile, password, () -> done[0] = true);
        settle();
        return done[0];
    }

    @Test
    public void startSignsInWithTheRememberedIdAndPassword() {
        DashboardActivity first = start(DashboardActivity.class, null);
        signUp(first, MOBILE);
        EarnpenseApi.logout();
        first.getSharedPreferences(C.MY_PREFERENCES, 0).edit()
                .putString(C.USER_LOGIN_ID, MOBILE).putString(C.USER_LOGIN_PASSWORD, "secret1").apply();

        DashboardActivity dashboard = start(DashboardActivity.class, null);
        waitFor(() -> EarnpenseApi.userData != null);
        assertEquals("Asha Rao", ((TextView) dashboard.findViewById(R.id.user_name)).getText().toString());
        assertEquals(MOBILE, ((TextView) dashboard.findViewById(R.id.user_mobile)).getText().toString());
    }

    @Test
    public void signUpWithCountryStateAndCityAndATakenMobileIsRefused() {
        LoginActivity login = start(LoginActivity.class, null);
        click(withText(login, "Sign up"));
        // Returning RESULT_CANCELED from registration must leave the login screen open.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());
        click(withText(login, "Sign up"));
        // The second tap on Sign up opens registration for a result, so the login screen is
        // finished when registration succeeds.
        Activity registration = startedForResult(login, RegistrationActivity.class);
        fill(registration, R.id.name, "Ravi Kumar");
        fill(registration, R.id.mobile, MOBILE);
        fill(registration, R.id.password, "secret1");
        fill(registration, R.id.email, "ravi@mail.in");
        fill(registration, R.id.pincode, "570001");
        CustomInputView state = registration.findViewById(R.id.state);
        // Settling lets the country spinner's first selection fill the state list before a state
        // is picked; the same happens after the state is picked, for the cities.
        settle();
        // The state's position is looked up in the India array, so the test follows the resource's
        // order.
        state.setSelection(Arrays.asList(registration.getResources().getStringArray(R.array.India)).indexOf("Karnataka"));
        settle();
        ((CustomInputView) registration.findViewById(R.id.city)).setSelection(1);
        settle();
        click(registration, R.id.register);
        waitFor(registration::isFinishing);
        // The typed password must not appear in the query text that the registration request sent.
        assertFalse(server.lastQueries.get("/reg.php").contains("secret1"));
        JSONObject user = server.userByMobile(MOBILE);
        assertEquals("Karnataka", user.optString("state"));
        assertEquals("Mysuru", user.optString("district"));
        assertEquals("India", user.optString("country"));

        EarnpenseApi.logout();
        // Started directly with no saved places, so the first entries stay selected and the form
        // can still be submitted.
        Activity again = start(RegistrationActivity.class, null);
        fill(again, R.id.name, "Someone Else");
        fill(again, R.id.mobile, MOBILE);
        fill(again, R.id.password, "secret2");
        fill(again, R.id.email, "else@mail.in");
        fill(again, R.id.pincode, "110001");
        click(again, R.id.register);
        // The refusal arrives only as a toast, and no user is signed in.
        waitFor(() -> "Mobile number already registered".equals(toast()));
        assertNull(EarnpenseApi.userData);
    }

    @Test
    public void signInMarksBadFieldsRefusesAWrongPasswordAndSendsTheLocalCart() throws Exception {
        DashboardActivity host = start(DashboardActivity.class, null);
        JSONObject product = seedProduct(host, "9811111111", "Assam Tea", 5);
        signUp(host, MOBILE);
        EarnpenseApi.logout();
        // Clearing the preferences removes the remembered login left by sign-up.
        host.getSharedPreferences(C.MY_PREFERENCES, 0).edit().clear().commit();
        JSONObject local = Util.getItemForCart(product).put("orderQuantity", 2);
        Util.saveCartData(host, new JSONArray().put(local));

        LoginActivity login = start(LoginActivity.class, null);
        fill(login, R.id.contact_no, "98765");
        fill(login, R.id.password, "abc");
        click(withText(login, "Sign in"));
        // A five-digit mobile and a three-letter password both get their error messages.
        assertEquals(login.getString(R.string.invalid_contact), errorOf(login.findViewById(R.id.contact_no)));
        assertEquals(login.getString(R.string.invalid_pass), errorOf(login.findViewById(R.id.password)));

        fill(login, R.id.contact_no, MOBILE);
        fill(login, R.id.password, "wrong1");
        // Remember is ticked before the wrong attempt, and the id must still not be saved when the
        // server refuses it.
        click(login, R.id.remember);
        click(withText(login, "Sign in"));
        waitFor(() -> "Wrong mobile number or password".equals(toast()));
        assertNull(EarnpenseApi.userData);
        SharedPreferences preferences = login.getSharedPreferences(C.MY_PREFERENCES, 0);
        assertNull(preferences.getString(C.USER_LOGIN_ID, null));

        fill(login, R.id.password, "secret1");
        click(withText(login, "Sign in"));
        waitFor(login::isFinishing);
        assertEquals(MOBILE, preferences.getString(C.USER_LOGIN_ID, null));
        // After a successful sign-in the local cart is emptied and the server cart holds the
        // product with quantity 2.
        assertEquals(0, Util.getCartData(login).length());
        final JSONArray[] cart = {null};
        EarnpenseApi.getItemsInCart(host, items -> cart[0] = items, true);
        waitFor(() -> cart[0] != null);
        assertEquals(product.optString("id"), cart[0].optJSONObject(0).optString("id"));
        assertEquals("2", cart[0].optJSONObject(0).optString("orderQuantity"));

        String userId = EarnpenseApi.userData.optString("id");
        // The device token reaches the server asynchronously and must equal the token
        // FirebaseMessaging gives in this environment.
        waitFor(() -> server.deviceToken(userId) != null);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.deviceToken(userId));

        EarnpenseApi.logout();
        // A copy of the local item with another id; it must be posted to addToCart and still be in
        // the local cart afterwards.
        Util.saveCartData(host, new JSONArray().put(new JSONObject(local.toString()).put("id", "withdrawn")));
        LoginActivity again = start(LoginActivity.class, null);
        fill(again, R.id.contact_no, MOBILE);
        fill(again, R.id.password, "secret1");
        click(withText(again, "Sign in"));
        waitFor(() -> server.lastParams.containsKey("/addToCart.php")
                && "withdrawn".equals(server.lastParams.get("/addToCart.php").get("productId")));
        settle();
        assertEquals("withdrawn", Util.getCartData(again).optJSONObject(0).optString("id"));
    }

    @Test
    public void facebookSignInSignsInTheUserOfThatFacebookId() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.facebook_login_button);
        waitFor(login::isFinishing);
        assertEquals("Stand-in User", EarnpenseApi.userData.optString("name"));
        String userId = EarnpenseApi.userData.optString("id");

        EarnpenseApi.logout();
        click(start(LoginActivity.class, null), R.id.facebook_login_button);
        waitFor(() -> EarnpenseApi.userData != null);
        assertEquals(userId, EarnpenseApi.userData.optString("id"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordWithThePrintedOtp() {
        signUp(start(DashboardActivity.class, null), MOBILE);
        EarnpenseApi.logout();
        LoginActivity login = start(LoginActivity.class, null);
        click(withText(login, "Forgot password?"));
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof ChangePasswordDialog);
        ((CustomInputView) dialog.findViewById(R.id.mobile_no)).setText(MOBILE);
        ((CustomInputView) dialog.findViewById(R.id.new_password1)).setText("newpass1");
        ((CustomInputView) dialog.findViewById(R.id.new_password2)).setText("newpass1");
        click(dialog.findViewById(R.id.change));
        waitFor(() -> server.lastOtp(MOBILE) != null);
        String otp = server.lastOtp(MOBILE);

        typeOtp(dialog.getWindow().getDecorView(), wrong(otp));
        click(dialog.findViewById(R.id.submit));
        waitFor(() -> "Invalid OTP".equals(toast()));
        assertTrue(dialog.isShowing());

        typeOtp(dialog.getWindow().getDecorView(), otp);
        click(dialog.findViewById(R.id.submit));
        waitFor(() -> !dialog.isShowing());
        assertFalse(signIn(login, MOBILE, "secret1"));
        assertTrue(signIn(login, MOBILE, "newpass1"));
    }

    @Test
    public void changePasswordFromTheMenuChecksTheOldOneAndSignOutForgetsTheSignIn() {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        signUp(dashboard, MOBILE);
        openMenu(dashboard, "Change Password");
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ChangePasswordDialog).findFirst().get();
        ((CustomInputView) dialog.findViewById(R.id.old_password)).setText("wrong1");
        ((CustomInputView) dialog.findViewById(R.id.new_password1)).setText("newpass1");
        ((CustomInputView) dialog.findViewById(R.id.new_password2)).setText("newpass1");
        click(dialog.findViewById(R.id.change));
        waitFor(() -> "Current password is wrong".equals(toast()));
        ((CustomInputView) dialog.findViewById(R.id.old_password)).setText("secret1");
        click(dialog.findViewById(R.id.change));
        waitFor(() -> !dialog.isShowing());
        // No part of the query may contain "pass", which rules out a password parameter name as
        // well as the new value.
        assertFalse(server.lastQueries.get("/changePassword.php").contains("pass"));
        assertEquals("newpass1", dashboard.getSharedPreferences(C.MY_PREFERENCES, 0).getString(C.USER_LOGIN_PASSWORD, null));

        click(dashboard, R.id.sign_out);
        assertNull(EarnpenseApi.userData);
        assertNull(dashboard.getSharedPreferences(C.MY_PREFERENCES, 0).getString(C.USER_LOGIN_ID, null));
        start(DashboardActivity.class, null);
        settle();
        assertNull(EarnpenseApi.userData);
        assertTrue(signIn(dashboard, MOBILE, "newpass1"));
    }

    @Test
    public void dashboardAsksForTheMobileOtpUntilItIsVerified() {
        signUp(start(DashboardActivity.class, null), MOBILE);
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof AskMobileNoDialog && dialog.isShowing());
        click(dialog.findViewById(R.id.submit));
        waitFor(() -> server.lastOtp(MOBILE) != null);
        typeOtp(dialog.getWindow().getDecorView(), server.lastOtp(MOBILE));
        click(dialog.findViewById(R.id.verify_otp));
        waitFor(() -> !dialog.isShowing());
        assertTrue(EarnpenseApi.userData.optBoolean("mobileVerified"));
        assertTrue(server.userByMobile(MOBILE).optBoolean("mobileVerified"));
        assertEquals(MOBILE, ((TextView) dashboard.findViewById(R.id.user_mobile)).getText().toString());
        start(DashboardActivity.class, null);
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AskMobileNoDialog).count());
    }

    @Test
    public void profileSavesDetailsAadharAndAFriendsReferralCodeOnce() {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        String friendCode = signUp(dashboard, "9811111111").optString("referralCode");
        EarnpenseApi.logout();
        signUp(dashboard, MOBILE);
        openMenu(dashboard, "My Profile");
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();

        fill(profile, R.id.name, "Asha R");
        fill(profile, R.id.pincode, "110002");
        click(profile, R.id.save);
        Dialog save = latestDialog();
        assertTrue(save instanceof ProfileSaveChangesDialog);
        click(save.findViewById(R.id.save_changes_yes));
        waitFor(() -> "Asha R".equals(server.userByMobile(MOBILE).optString("name")));
        assertEquals("110002", server.userByMobile(MOBILE).optString("pincode"));

        click(profile, R.id.aadhar_button);
        Dialog aadhar = latestDialog();
        assertTrue(aadhar instanceof AskAadharDialog);
        ((CustomInputView) aadhar.findViewById(R.id.aadhar_view)).setText("499012345679");
        click(aadhar.findViewById(R.id.save));
        settle();
        assertEquals(profile.getString(R.string.invalid_aadhar), errorOf(aadhar.findViewById(R.id.aadhar_view)));
        assertEquals("", server.userByMobile(MOBILE).optString("aadhar"));
        ((CustomInputView) aadhar.findViewById(R.id.aadhar_view)).setText("499012345678");
        click(aadhar.findViewById(R.id.save));
        waitFor(() -> !aadhar.isShowing());
        assertEquals("499012345678", server.userByMobile(MOBILE).optString("aadhar"));

        ((TextView) profile.findViewById(R.id.referral_code)).setText(friendCode);
        click(profile, R.id.apply_referral);
        waitFor(() -> friendCode.equals(EarnpenseApi.userData.optString("referredBy")));
        // Once referredBy is set, showUser disables the apply button.
        assertFalse(profile.findViewById(R.id.apply_referral).isEnabled());
        // Calling the API directly, past the disabled button, checks the refusal toast for a
        // second code.
        EarnpenseApi.updateReferralManually(profile, friendCode, null);
        waitFor(() -> "A referral code has already been applied".equals(toast()));
        assertTrue(((TextView) profile.findViewById(R.id.my_referral_code)).getText().toString()
                .contains(EarnpenseApi.userData.optString("referralCode")));
    }

    @Test
    public void profilePictureComesThroughTheImagePicker() throws Exception {
        signUp(start(DashboardActivity.class, null), MOBILE);
        Activity profile = start(ProfileActivity.class, null);
        // pickPicture drives the picker from the profile picture view with a generated file; the
        // saved name must then match the server's record.
        pickPicture(profile, profile.findViewById(R.id.profile_pic), picture(profile, "me.png"));
        waitFor(() -> !EarnpenseApi.userData.optString("profile_pic").isEmpty());
        assertEquals(server.userByMobile(MOBILE).optString("profile_pic"), EarnpenseApi.userData.optString("profile_pic"));
    }

    @Test
    public void pushMessagesAreSavedListedReadAndDeleted() {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        signUp(dashboard, MOBILE);
        Bundle data = new Bundle();
        data.putString("title", "Order shipped");
        data.putString("message", "Your tea is on its way");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        openMenu(dashboard, "Notifications");
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        RecyclerView list = notifications.recyclerView;
        // Measuring and laying out give the RecyclerView a size, so it creates child rows that can
        // be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        String userId = EarnpenseApi.userData.optString("id");
        assertFalse(Util.getAllSavedNotificationItems(notifications, userId).get(0).isReaded);

        click(list.getChildAt(0));
        assertTrue(Util.getAllSavedNotificationItems(notifications, userId).get(0).isReaded);
        assertTrue(latestDialog().isShowing());
        click(list.getChildAt(0).findViewById(R.id.cross));
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(Util.getAllSavedNotificationItems(notifications, userId).isEmpty());
    }

    @Test
    public void helpFaqLegalOpenTheirPagesAndShareItemsStartTheirIntents() {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        String[][] pages = {{"Help", dashboard.getString(R.string.help_url)}, {"FAQ", dashboard.getString(R.string.faq_url)},
                {"Legal", dashboard.getString(R.string.legal_url)}};
        for (String[] page : pages) {
            openMenu(dashboard, page[0]);
            // The WebView is the first child of the dialog's custom panel.
            WebView web = (WebView) ((android.view.ViewGroup) latestDialog().findViewById(android.R.id.custom)).getChildAt(0);
            assertEquals(page[1], shadowOf(web).getLastLoadedUrl());
        }
        openMenu(dashboard, "Facebook");
        Intent facebook = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertTrue(facebook.getDataString().contains("facebook.com"));
        openMenu(dashboard, "Refer & Earn");
        Intent share = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
