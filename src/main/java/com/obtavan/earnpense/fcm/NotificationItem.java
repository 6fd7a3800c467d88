package com.obtavan.earnpense.fcm;

import java.io.Serializable;

/**
 * One saved push message; Util keeps a user's list of them in a file by serialization.
 */
public class NotificationItem implements Serializable {

    public String id;
    public String title;
    public String message;
    public String timeStamp;
    public boolean isReaded;
}
