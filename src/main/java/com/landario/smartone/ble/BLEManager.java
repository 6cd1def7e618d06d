/*
 * Holds one shared instance that sends the app's own start, stop and rescan broadcasts for the DDL
 * background service, and posts or removes the ongoing BLE notification. Each action string is the
 * package name plus a suffix from BleConstants, which is the same string BleServiceHandleReceiver
 * compares against. Every getInstance call replaces the stored context, so later calls use
 * whichever context was passed last.
 */
package com.landario.smartone.ble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.landario.smartone.Log;
import com.landario.smartone.R;

public class BLEManager {
    private static BLEManager mInstance = null;
    private Context mContext;

    /**
     * Not synchronized. The first call creates the instance and every call overwrites the context,
     * so the last caller's context stays referenced until the next call.
     */
    public static BLEManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BLEManager();
            mInstance.mContext = context;
        } else {
            mInstance.mContext = context;
        }
        return mInstance;
    }

    public void startBLEService() {
        // With package "com.landario.smartone" this gives the action
        // "com.landario.smartone.START_DDLSERVICE", which the receiver matches.
        Intent i = new Intent(mContext.getPackageName() + BleConstants.ACTION_START_DDLSERVICE);
        // setPackage restricts delivery to receivers inside this app's package.
        i.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(i);
    }

    public void stopBLEService() {
        Intent i = new Intent(mContext.getPackageName() + BleConstants.ACTION_STOP_DDLSERVICE);
        i.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(i);
    }

    public void startBLEReScan() {
        Intent i = new Intent(mContext.getPackageName() + BleConstants.ACTION_RESCAN_DDLSERVICE);
        mContext.sendBroadcast(i);
    }

    public void setNotification() {
        Log.d();
        Intent notificationIntent = new Intent(mContext, BleNotificationOpen.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // update it instead of stacking new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        // On Android 8.0 and later this id must match a channel created in ExtendApplication.
        builder = new NotificationCompat.Builder(mContext, "com.landario.smartone.BLE_DOOR");

        builder.setSmallIcon(R.drawable.icon_smartone_noti);
        builder.setContentTitle(mContext.getString(R.string.ble_noti_title));
        builder.setContentText(mContext.getString(R.string.ble_noti_content));
        builder.setShowWhen(false);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContent(new RemoteViews(mContext.getPackageName(), R.layout.notification_ble));
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Together with setOngoing, FLAG_NO_CLEAR keeps clear-all from removing the notification;
        // only cancelNotification removes it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The fixed id makes a second post replace the first, and it lets cancelNotification
        // target this same notification.
        notificationManager.notify(BleConstants.BLE_NOTI_ID, notification);
    }

    public void cancelNotification() {
        Log.d();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(BleConstants.BLE_NOTI_ID);
    }
}
