/*
 * Keeps the user's notification list in memory and in Util's per-user store in step.
 * updateNotifications saves the whole list, hands it to the adapter and updates the empty message.
 * Without a signed-in user the screen closes at once, because the store is keyed by the user's id.
 */
package com.obtavan.earnpense;

import android.os.Bundle;

import com.obtavan.earnpense.adapter.NotificationAdapter;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.fcm.NotificationItem;
import com.obtavan.earnpense.utils.Util;

import java.util.ArrayList;

/**
 * The signed-in user's saved push messages; a deletion is saved, and showing one marks it read.
 */
public class NotificationActivity extends ListScreenActivity {

    private String userId;
    private NotificationAdapter adapter;
    private ArrayList<NotificationItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpList("Notifications");
        if (EarnpenseApi.userData == null) {
            finish();
            return;
        }
        userId = EarnpenseApi.userData.optString("id");
        items = Util.getAllSavedNotificationItems(this, userId);
        adapter = new NotificationAdapter(this, items);
        showList(adapter, items.isEmpty());
    }

    /**
     * Saves the full list rather than a single item, so whatever the caller changed in it is
     * stored.
     */
    public void updateNotifications(ArrayList<NotificationItem> items) {
        this.items = items;
        Util.saveNotificationItem(this, userId, items);
        adapter.updateItems(items);
        adapter.notifyDataSetChanged();
        showList(adapter, items.isEmpty());
    }

    public void showNotification(NotificationItem item) {
        // The item is marked read and the list saved before the dialog shows.
        item.isReaded = true;
        updateNotifications(items);
        Util.showSimpleDialog(this, item.title, item.message);
    }
}
