/*
 * Holds fixed string constants: a preferences file name, plus key names for login details, a
 * nearby setting, and first-launch and referral flags.
 */
package com.obtavan.earnpense.utils;

public class C {
    public final static String MY_PREFERENCES = "my_app_preferences";
    public final static String USER_LOGIN_ID = "user_id";
    public final static String USER_LOGIN_PASSWORD = "user_password";
    public final static String NEAR_BY = "nearBy";

    public final static String APP_LAUNCHED_FIRST_TIME = "app_launched_first_time";
    public final static String REFERRED_BY_CHECKED = "referred_by_checked";
}
