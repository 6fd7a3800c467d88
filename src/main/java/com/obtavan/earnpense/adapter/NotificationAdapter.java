/*
 * Lists push notifications as rows whose text is black while unread and dark gray once read. The
 * hosting Activity must be a NotificationActivity: tapping a row passes its item to
 * showNotification, and the delete icon removes the item from the shared list and hands that list
 * to updateNotifications. The adapter never notifies the RecyclerView itself, so refreshing after
 * a delete or updateItems is left to the activity.
 */
package com.obtavan.earnpense.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.earnpense.NotificationActivity;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.fcm.NotificationItem;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    private Activity context;
    private ArrayList<NotificationItem> notifications;

    public NotificationAdapter(Activity context, ArrayList<NotificationItem> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    /**
     * ArrayList.remove(Object) drops the first element equal to the item and does nothing if none
     * is found. The list is the same one the activity passed in, not a copy.
     */
    private void deleteNotification(NotificationItem notificationItem) {
        notifications.remove(notificationItem);
        ((NotificationActivity) context).updateNotifications(notifications);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NotificationItem notification = getItem(position);
        holder.item = notification;

        holder.titleView.setText(notification.title);
        holder.messageView.setText(notification.message);
        holder.timeStampView.setText(notification.timeStamp);

        // Both branches set all three colours because rows are reused; a row shown as read must
        // not keep black text left from an earlier unread item.
        if (!notification.isReaded) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
            holder.messageView.setTextColor(context.getResources().getColor(R.color.black));
            holder.timeStampView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.dark_gray));
            holder.messageView.setTextColor(context.getResources().getColor(R.color.dark_gray));
            holder.timeStampView.setTextColor(context.getResources().getColor(R.color.dark_gray));
        }
    }

    public NotificationItem getItem(int position) {
        return notifications.get(position);
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged.
     */
    public void updateItems(ArrayList<NotificationItem> list) {
        notifications = list;
    }

    public String getNotificationId(int position) {
        return notifications.get(position).id;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView, deleteIconView;
        public TextView titleView, messageView, timeStampView;
        /**
         * Set on each bind; both click listeners read it at click time, so they act on the
         * notification now shown in the row.
         */
        public NotificationItem item;

        public ViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.image);
            deleteIconView = view.findViewById(R.id.cross);
            titleView = view.findViewById(R.id.title);
            messageView = view.findViewById(R.id.message);
            timeStampView = view.findViewById(R.id.timestamp);

            deleteIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteNotification(item);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NotificationActivity) context).showNotification(item);
                }
            });
        }
    }
}
