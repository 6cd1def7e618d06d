/*
 * Static helpers shared across the app: API-level tests, a Wi-Fi-or-mobile network check, current
 * locale lookup, and timestamp formatting. It also holds ID and name string constants for
 * notification categories, plus emerTest, which broadcasts four sample emergencyReport push
 * messages at staggered delays on the calling thread's Looper.
 */
package com.landario.smartone;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * True for API 16 and above, since the test is greater than 15.
     */
    public static boolean isIcsLater() {
        return Build.VERSION.SDK_INT > 15;
    }

    /**
     * True for API 19 and above, since the test is greater than 18.
     */
    public static boolean isKitKatLater() {
        return Build.VERSION.SDK_INT > 18;
    }

    public static boolean isLolliPopLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isMarshMalowLater() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isNougatLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }

    /**
     * True only when there is an active network of Wi-Fi or mobile type. It returns false when
     * getActiveNetworkInfo gives null, and also for any other type, such as Ethernet.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            return (ConnectivityManager.TYPE_WIFI == activeNetworkInfo.getType()) || (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
        }
        return false;
    }

    /**
     * On API 24 and later this takes the first entry of the configuration's locale list; before
     * that, it reads the single locale field.
     */
    public static Locale getCurrentLocale(Context context) {
        if (isNougatLater())
            return context.getResources().getConfiguration().getLocales().get(0);

        return context.getResources().getConfiguration().locale;
    }

    /**
     * Timestamp is in milliseconds since the epoch. On API 18 and later the pattern is the
     * locale's best arrangement of the skeleton's fields; below that the fixed pattern is used.
     * SimpleDateFormat(String) formats month and am/pm names in the default locale.
     */
    public static String getDateFormat(Context context, long Timestamp) {
        SimpleDateFormat simpleDataFormat = Build.VERSION.SDK_INT >= 18 ? new SimpleDateFormat(getDateFormat(getCurrentLocale(context))) : new SimpleDateFormat("yyyy.MM.dd hh:mm:ss aaa"); // yyyy.MM.dd hh:mm:ss aaa
        return simpleDataFormat.format(new Date(Timestamp));
    }

    @TargetApi(18)
    private static String getDateFormat(Locale locale) {
        return android.text.format.DateFormat.getBestDateTimePattern(locale, "yyyy.MM.dd hh:mm:ss aaa");
    }

    /**
     * The constants pair up: each *_ID or NOTI_CH_* string goes with the NOTI_NAME_* string
     * declared beside it.
     */
    public static final String NOTI_CH_BLE_DOOR_ID = "com.landario.smartone.BLE_DOOR";
    public static final String NOTI_NAME_BLE_DOOR = "Ble Door";

    public static final String NOTI_CH_EMERGENCY = "com.landario.smartone.EMERGENCY";
    public static final String NOTI_NAME_EMERGENCY = "Emergency";

    public static final String NOTI_CH_LOGIN_MANAGER_ID = "com.landario.smartone.LOGIN";
    public static final String NOTI_NAME_LOGIN_MANAGER = "Login Manager";

    public static final String NOTI_CH_UC_CALL_REGISTER_ID = "com.landario.smartone.CALL_REGISTER";
    public static final String NOTI_NAME_UC_CALL_REGISTER = "UC Call Register";



    /**
     * Posts four broadcasts through Handlers bound to the calling thread's Looper, at 2, 5, 8 and
     * 11 seconds, with the reasons emerEvent, fireEvent, gasEvent and ladderEvent. The no-argument
     * Handler constructor throws RuntimeException if the calling thread has no Looper.
     */
    public static void emerTest(Context context){
        final Context appContext = context;
        // A single Bundle is shared by all four runnables. Each run overwrites the "message" key
        // before attaching the bundle, so each broadcast is built with its own message.
        final Bundle bundle = new Bundle();

        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent("com.smarthub.iot.GCM_MESSAGE_ARRIVED");
                // The message has an "aps" block with badge, sound and alert, and an "mps" block
                // whose "ext" field is itself an escaped JSON string holding the command and
                // object.emergencyReason. seqno rises by one for each of the four messages.
                String message = "{\"aps\":{\"badge\":\"1\",\"sound\":\"alert.aif\",\"alert\":\"emerEvent\"},\"mps\":{\"appid\":\"com.smarthub.iot\",\"ext\":\"{\\\"command\\\":\\\"emergencyReport\\\",\\\"object\\\":{\\\"emergencyReason\\\":\\\"emerEvent\\\"}}\",\"seqno\":\"41356\",\"sender\":\"admin\",\"senddate\":\"2018040914\",\"db_in\":\"N\"}}";
                bundle.putString("message", message);
                intent.putExtras(bundle);
                appContext.sendBroadcast(intent);
                Log.e("emerEvent");
            }
        }, 2000);

        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent("com.smarthub.iot.GCM_MESSAGE_ARRIVED");
                // Same layout as the first message, with alert and emergencyReason set to
                // fireEvent and the next seqno.
                String message = "{\"aps\":{\"badge\":\"1\",\"sound\":\"alert.aif\",\"alert\":\"fireEvent\"},\"mps\":{\"appid\":\"com.smarthub.iot\",\"ext\":\"{\\\"command\\\":\\\"emergencyReport\\\",\\\"object\\\":{\\\"emergencyReason\\\":\\\"fireEvent\\\"}}\",\"seqno\":\"41357\",\"sender\":\"admin\",\"senddate\":\"2018040914\",\"db_in\":\"N\"}}";
                bundle.putString("message", message);
                intent.putExtras(bundle);
                appContext.sendBroadcast(intent);
                Log.e("fireEvent");
            }
        }, 5000);

        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent("com.smarthub.iot.GCM_MESSAGE_ARRIVED");
                // Same layout again, for gasEvent.
                String message = "{\"aps\":{\"badge\":\"1\",\"sound\":\"alert.aif\",\"alert\":\"gasEvent\"},\"mps\":{\"appid\":\"com.smarthub.iot\",\"ext\":\"{\\\"command\\\":\\\"emergencyReport\\\",\\\"object\\\":{\\\"emergencyReason\\\":\\\"gasEvent\\\"}}\",\"seqno\":\"41358\",\"sender\":\"admin\",\"senddate\":\"2018040914\",\"db_in\":\"N\"}}";
                bundle.putString("message", message);
                intent.putExtras(bundle);
                appContext.sendBroadcast(intent);
                Log.e("gasEvent");
            }
        }, 8000);

        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent("com.smarthub.iot.GCM_MESSAGE_ARRIVED");
                // Last of the four, for ladderEvent, sent 11 seconds after the call.
                String message = "{\"aps\":{\"badge\":\"1\",\"sound\":\"alert.aif\",\"alert\":\"ladderEvent\"},\"mps\":{\"appid\":\"com.smarthub.iot\",\"ext\":\"{\\\"command\\\":\\\"emergencyReport\\\",\\\"object\\\":{\\\"emergencyReason\\\":\\\"ladderEvent\\\"}}\",\"seqno\":\"41359\",\"sender\":\"admin\",\"senddate\":\"2018040914\",\"db_in\":\"N\"}}";
                bundle.putString("message", message);
                intent.putExtras(bundle);
                appContext.sendBroadcast(intent);
                Log.e("ladderEvent");
            }
        }, 11000);
    }
}
