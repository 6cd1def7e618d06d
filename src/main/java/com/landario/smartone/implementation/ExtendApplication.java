/*
 * Creates five notification channels on Android 8.0 and later, after the library's own application
 * setup runs. BLEManager posts to the BLE_DOOR id, so channel ids here must match the strings used
 * when notifications are built. On earlier versions the whole block is skipped, because
 * NotificationChannel is not available there.
 */
package com.landario.smartone.implementation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import m.client.android.library.core.common.MorpheusApplication;

public class ExtendApplication extends MorpheusApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before activities, services and receivers are created, so the
        // channels exist before anything posts to them.
        initNotiChannel();
    }

    private void initNotiChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These three locals are reused for each channel, so each constructor must run before
            // the next values are assigned.
            String channelId = null;
            String channelName = null;
            int nImportance = 0;
            NotificationManager nm = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            channelId = "com.landario.smartone.LOGIN";
            channelName = "Login Manager";
            nImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel_Login = new NotificationChannel(channelId, channelName, nImportance);
            channelId = "com.landario.smartone.CALL_REGISTER";
            channelName = "UC Call Register";
            nImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel_UC = new NotificationChannel(channelId, channelName, nImportance);
            channelId = "com.landario.smartone.BLE_DOOR";
            channelName = "Ble Door";
            // All five channels use IMPORTANCE_LOW, so their notifications make no sound.
            nImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel_Ble = new NotificationChannel(channelId, channelName, nImportance);
            channelId = "com.landario.smartone.EMERGENCY";
            channelName = "Emergency";
            nImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel_Emer = new NotificationChannel(channelId, channelName, nImportance);
            // MessageArrivedReceiver posts push messages to this id.
            NotificationChannel mChannel_Push = new NotificationChannel("com.landario.smartone", "Push", NotificationManager.IMPORTANCE_LOW);

            // Creating a channel whose id already exists does not make a duplicate, so repeating
            // this on every start keeps a single channel per id.
            nm.createNotificationChannel(mChannel_Login);
            nm.createNotificationChannel(mChannel_UC);
            nm.createNotificationChannel(mChannel_Ble);
            nm.createNotificationChannel(mChannel_Emer);
            nm.createNotificationChannel(mChannel_Push);
        }
    }
}
