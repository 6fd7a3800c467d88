/*
 * Success callback that hands a single JSONObject to its caller.
 */
package com.obtavan.earnpense.api;

import org.json.JSONObject;

public interface EarnpenseVendorListener {

    void onSuccess(JSONObject jsonObject);
}
