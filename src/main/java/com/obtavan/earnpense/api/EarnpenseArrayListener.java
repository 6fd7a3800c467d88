/*
 * Success callback carrying a JSONArray, used here for updated address lists.
 */
package com.obtavan.earnpense.api;

import org.json.JSONArray;

public interface EarnpenseArrayListener {

    void onSuccess(JSONArray jsonArray);

}
