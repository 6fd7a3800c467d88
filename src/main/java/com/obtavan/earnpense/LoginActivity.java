/*
 * Signs a user in either through the Facebook SDK login button or with a contact number and
 * password that are checked locally and then sent to EarnpenseApi.login, and also offers password
 * reset and registration. onCreate must run first: it sets the shared preferences, binds the input
 * views and registers the Facebook callback on a CallbackManager. onActivityResult passes every
 * result to that manager so the SDK can deliver its outcome. A Facebook success or an OK reply
 * from RegistrationActivity ends this screen with RESULT_OK for its caller.
 */
package com.obtavan.earnpense;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.dialog.ChangePasswordDialog;
import com.obtavan.earnpense.utils.C;
import com.obtavan.earnpense.utils.Util;
import com.obtavan.earnpense.view.CustomInputView;

import java.util.Arrays;

public class LoginActivity extends AppCompatActivity{

    private CallbackManager callbackManager;
    private LoginButton facebookLogin;
    /**
     * Public and static, and assigned in onCreate; the password-login callback reads it from here
     * and checks it for null before writing.
     */
    public static SharedPreferences preferences;
    private static final String EMAIL = "email";
    private static final int REQ_REGISTRATION = 301;
    private CustomInputView mContactNoView;
    private CustomInputView mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        preferences = getSharedPreferences(C.MY_PREFERENCES, MODE_PRIVATE);

        mContactNoView = findViewById(R.id.contact_no);
        mPasswordView = findViewById(R.id.password);

        facebookLogin = findViewById(R.id.facebook_login_button);

        // Only the email permission is requested from the Facebook login.
        facebookLogin.setPermissions(Arrays.asList(EMAIL));

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        System.out.println(loginResult);

                        // The LoginResult itself is not passed on; Util.loginWithFacbook is given
                        // this activity, and only its success ends the screen with RESULT_OK.
                        Util.loginWithFacbook(LoginActivity.this, new EarnpenseListener() {
                            @Override
                            public void onSuccess() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });


                    }

                    @Override
                    public void onCancel() { }

                    @Override
                    public void onError(FacebookException error) {
                        System.out.println(error);
                    }
                });

    }



    /**
     * Both checks always run, so each bad field shows its own error; the contact check comes
     * second, so when both fail the focus lands on the contact field. The server call is made only
     * when both checks pass.
     */
    private void attemptLogin(String contactNo, String password) {
        mContactNoView.setError(null);
        mPasswordView.setError(null);
        boolean cancel = false;
        View focusView = null;

        if (!Util.isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.invalid_pass));
            focusView = mPasswordView;
            cancel = true;
        }

        if (!Util.isContactValid(contactNo)) {
            mContactNoView.setError(getString(R.string.invalid_contact));
            focusView = mContactNoView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The checkbox is looked up now, but its state is read only when the server replies,
            // so a change made while waiting is what counts.
            CheckBox rememberMe = findViewById(R.id.remember);
            EarnpenseApi.login(this, contactNo, password, new EarnpenseListener() {
                @Override
                public void onSuccess() {
                    // Only a sign-in that the server accepted is remembered.
                    if(rememberMe.isChecked() && preferences != null){
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(C.USER_LOGIN_ID, contactNo);
                        editor.putString(C.USER_LOGIN_PASSWORD, password);
                        editor.apply();
                    }
                    // Util.updateCartDataToServer runs after every accepted sign-in, whether or
                    // not the credentials were stored.
                    Util.updateCartDataToServer(LoginActivity.this);
                }
            });
        }
    }



    public void forgotPassword(View view) {
        new ChangePasswordDialog(this, true).show();
    }

    public void logIn(View view) {
        attemptLogin(mContactNoView.getText(), mPasswordView.getText());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A registration that finishes OK counts as signed in, so this screen also closes with
        // RESULT_OK; the result is still passed to the callback manager below.
        if(requestCode == REQ_REGISTRATION && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

        // This forwarding is what lets the Facebook SDK call the callback registered in onCreate;
        // without it a Facebook login would never reach onSuccess.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode,resultCode,data);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    public void signUp(View view) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        // The moveToCart flag from whoever opened this screen is carried on to registration, and
        // it defaults to false when absent.
        if (getIntent().getBooleanExtra("moveToCart", false)) {
            intent.putExtra("moveToCart", true);
        }
        startActivityForResult(intent, REQ_REGISTRATION);
    }
}
