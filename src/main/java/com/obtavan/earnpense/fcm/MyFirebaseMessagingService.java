/*
 * Stores each incoming push message for the signed-in user, marked unread, at the front of that
 * user's saved notification list, and forwards each new device token to the server. Messages that
 * arrive while no one is signed in are dropped. Only the data payload's title and message are
 * kept.
 */
package com.obtavan.earnpense.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Saves each push message, unread, for the signed-in user, and sends a new device token to the
 * server.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Without a user there is no list to save into, so the message is discarded.
        if (EarnpenseApi.userData == null) return;
        String userId = EarnpenseApi.userData.optString("id");
        Map<String, String> data = remoteMessage.getData();
        NotificationItem item = new NotificationItem();
        item.id = UUID.randomUUID().toString();
        item.title = data.get("title");
        item.message = data.get("message");
        // Day-month-year with a twelve-hour clock and an AM/PM marker; Locale.US keeps the digits
        // and the marker in English.
        item.timeStamp = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US).format(new Date());
        item.isReaded = false;
        ArrayList<NotificationItem> items = Util.getAllSavedNotificationItems(this, userId);
        // Inserting at index 0 keeps the newest message first; the whole list is then written
        // back.
        items.add(0, item);
        Util.saveNotificationItem(this, userId, items);
    }

    @Override
    public void onNewToken(String token) {
        EarnpenseApi.pushGCMTokenToServer(token);
    }
}
