/* Stand-in for the Facebook SDK (com.facebook): a sign-in service that cannot be reached here. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers a "me" request with the stand-in account's fields that were asked for. */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Fills the answer from LoginManager.ACCOUNT instead of asking the Graph API over the network
     * as the SDK does, and the response carries nothing.
     */
    public void executeAsync() {
        JSONObject me = new JSONObject();
        if (token != null) {
            try {
                for (String field : parameters.getString("fields", "id").split(",")) {
                    String value = LoginManager.ACCOUNT.get(field.trim());
                    if (value != null) me.put(field.trim(), value);
                }
            } catch (JSONException ignored) {
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }
}
