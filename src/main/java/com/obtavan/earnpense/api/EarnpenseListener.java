/*
 * Success callback with no payload, passed to API calls and dialogs.
 */
package com.obtavan.earnpense.api;

public interface EarnpenseListener {
    void onSuccess();
}
