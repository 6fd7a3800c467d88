/*
 * Runs the app's main screen: it builds the drawer from MENU, wires the role buttons and, when no
 * user is loaded, signs in again from stored credentials. Screens that need a user go through
 * whenSignedIn. That method either runs them at once or stores them in afterLogin and opens
 * LoginActivity. onActivityResult runs the stored action only after a successful login.
 * updateUserData reflects the sign-in state in the header and the sign-in and sign-out buttons,
 * and is called on resume, after sign-out, after a login and when the stored-credential login
 * returns.
 */
package com.obtavan.earnpense;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obtavan.earnpense.adapter.MyMenuAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.dialog.AskMobileNoDialog;
import com.obtavan.earnpense.dialog.ChangePasswordDialog;
import com.obtavan.earnpense.utils.C;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONObject;

/**
 * The launcher: a navigation drawer of the user's screens and the four roles (shop, my stores,
 * send a package, travel), the cart, sign in and sign out.
 */
public class DashboardActivity extends BuyerBaseActivity {

    private static final int REQ_LOGIN = 101;
    /**
     * These labels are also the case keys in openMenuItem, so a renamed label must be changed in
     * both places.
     */
    static final String[] MENU = {"My Profile", "Passbook", "Notifications", "My Order History", "Demand History",
            "Traveler History", "Vendor Order History", "Change Password", "Help", "FAQ", "Legal", "Facebook",
            "Refer & Earn"};

    private DrawerLayout drawer;
    private TextView nameView, mobileView;
    // Runs once a sign-in that a screen asked for succeeds.
    private Runnable afterLogin;
    /**
     * Kept so that a later updateUserData call, made while this dialog is still up, does not open
     * a second one.
     */
    private AskMobileNoDialog mobileDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.app_name);
        drawer = findViewById(R.id.drawer);
        toolbar.setNavigationIcon(R.drawable.sm_my_profile);
        toolbar.setNavigationOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
        nameView = findViewById(R.id.user_name);
        mobileView = findViewById(R.id.user_mobile);

        ListView menu = findViewById(R.id.menu_list);
        menu.setAdapter(new MyMenuAdapter(this, MENU));
        menu.setOnItemClickListener((parent, view, position, id) -> {
            drawer.closeDrawer(GravityCompat.START);
            // Rows map to MENU by position, matching the array the adapter was given.
            openMenuItem(MENU[position]);
        });

        // Shopping is open to everyone; the other three role buttons go through open and need a
        // signed-in user.
        findViewById(R.id.shop).setOnClickListener(v -> startActivity(new Intent(this, StoreItemActivity.class)));
        findViewById(R.id.my_stores).setOnClickListener(v -> open(VendorStoreListActivity.class));
        findViewById(R.id.send_package).setOnClickListener(v -> open(CreateDemandActivity.class));
        findViewById(R.id.travel).setOnClickListener(v -> open(TravelerRegistrationActivity.class));
        // openCart works either way, using the local cart when nobody is signed in.
        findViewById(R.id.cart).setOnClickListener(v -> openCart());
        findViewById(R.id.sign_in).setOnClickListener(v -> startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN));
        findViewById(R.id.sign_out).setOnClickListener(v -> signOut());

        SharedPreferences preferences = getSharedPreferences(C.MY_PREFERENCES, MODE_PRIVATE);
        String id = preferences.getString(C.USER_LOGIN_ID, null);
        String password = preferences.getString(C.USER_LOGIN_PASSWORD, null);
        // Tried only when no user is loaded and both stored values exist; the header updates when
        // the login callback runs.
        if (EarnpenseApi.userData == null && id != null && password != null) {
            EarnpenseApi.login(this, id, password, this::updateUserData);
        }
    }

    /** What the header shows is refreshed each time the dashboard comes back to the front, as a sign-in may have happened elsewhere. */
    @Override
    protected void onResume() {
        super.onResume();
        updateUserData();
    }

    void openMenuItem(String item) {
        switch (item) {
            case "My Profile": open(ProfileActivity.class); break;
            case "Passbook": open(PassbookActivity.class); break;
            case "Notifications": open(NotificationActivity.class); break;
            case "My Order History": open(MyOrdersActivity.class); break;
            case "Demand History": open(CreateDemandHistoryActivity.class); break;
            case "Traveler History": open(TravelerHistoryActivity.class); break;
            case "Vendor Order History": open(VendorHistoryActivity.class); break;
            case "Change Password":
                // Also goes through whenSignedIn, so the dialog shows right after a login if one
                // was needed.
                whenSignedIn(() -> new ChangePasswordDialog(this, false).show());
                break;
            case "Help": Util.openUrlOnWebView(this, getString(R.string.help_url)); break;
            case "FAQ": Util.openUrlOnWebView(this, getString(R.string.faq_url)); break;
            case "Legal": Util.openUrlOnWebView(this, getString(R.string.legal_url)); break;
            case "Facebook": Util.facebook(this); break;
            case "Refer & Earn": Util.shareApp(this); break;
        }
    }

    /** Opens a screen that needs a signed-in user, signing in first where nobody is. */
    private void open(Class<?> screen) {
        whenSignedIn(() -> startActivity(new Intent(this, screen)));
    }

    private void whenSignedIn(Runnable action) {
        if (EarnpenseApi.userData != null) {
            action.run();
        } else {
            // Only the latest request is kept; a newer one replaces any pending action.
            afterLogin = action;
            startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
        }
    }

    private void signOut() {
        EarnpenseApi.logout();
        // Removing the stored values stops onCreate from signing in again on the next launch.
        getSharedPreferences(C.MY_PREFERENCES, MODE_PRIVATE).edit()
                .remove(C.USER_LOGIN_ID).remove(C.USER_LOGIN_PASSWORD).apply();
        updateUserData();
    }

    /**
     * Shows the user's name and mobile, or that nobody is signed in; a signed-in user whose mobile
     * is not verified is asked to verify it.
     */
    public void updateUserData() {
        JSONObject user = EarnpenseApi.userData;
        findViewById(R.id.sign_in).setVisibility(user == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.sign_out).setVisibility(user == null ? View.GONE : View.VISIBLE);
        if (user == null) {
            nameView.setText("Not signed in");
            mobileView.setText("");
        } else {
            nameView.setText(user.optString("name"));
            mobileView.setText(user.optString("mobileNo"));
            // Asks only when mobileVerified is false and no dialog from an earlier call is
            // showing.
            if (!user.optBoolean("mobileVerified") && (mobileDialog == null || !mobileDialog.isShowing())) {
                mobileDialog = new AskMobileNoDialog(this);
                mobileDialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The header is refreshed even when the login was cancelled.
        if (requestCode == REQ_LOGIN) {
            updateUserData();
            // Cleared before it runs, so a cancelled or failed login drops the action instead of
            // leaving it for a later sign-in.
            Runnable action = afterLogin;
            afterLogin = null;
            if (resultCode == RESULT_OK && action != null && EarnpenseApi.userData != null) action.run();
        }
    }
}
