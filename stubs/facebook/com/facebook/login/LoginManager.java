/* Stand-in for the Facebook SDK (com.facebook): a sign-in service that cannot be reached here. */
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.HashMap;
import java.util.Map;

/** Signs in the one stand-in account and tells the registered callback. */
public class LoginManager {

    public static final Map<String, String> ACCOUNT = new HashMap<>();

    static {
        ACCOUNT.put("id", "100000000000001");
        ACCOUNT.put("name", "Stand-in User");
        ACCOUNT.put("email", "standin.user@example.com");
    }

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logIn() {
        AccessToken token = new AccessToken(ACCOUNT.get("id"));
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
