/*
 * Wraps PushManager behind a lazily created singleton and schedules local notifications through
 * AlarmManager. Registration calls first check connectivity and only reach PushManager when
 * online. Most other push calls forward straight to PushManager. Local notifications are kept in a
 * static map keyed by schedule name, and the request code for each alarm comes from that name's
 * hashCode. Because reschedule and cancel rebuild the PendingIntent from the intent stored in that
 * map, pushLocalSchedule must run for a schedule name before either of them can act on it.
 */
package m.client.library.plugin.push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import m.client.android.library.core.utils.Logger;
import m.client.push.library.PushManager;
import m.client.push.library.network.PushConnectivityManager;
import m.client.push.library.utils.PushUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushWNHandler
{
    public static final String NOTI_TAG = "NOTIFICATION";
    public static final int NOTI_SINGLE_INDEX = 9999;
    
    /**
     * Maps each schedule name to its stored intent, delay and JSON. The map is static, so the
     * single handler instance and every caller share it.
     */
    private static HashMap<String, LocalNotification> mLocalNotificationMap = new HashMap<String, LocalNotification>();
    
    private static PushWNHandler pushInstance;
    
    private PushWNHandler()
    {
    }
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PushWNHandler getInstance()
    {
        if (pushInstance == null)
            pushInstance = new PushWNHandler();
        
        return pushInstance;
    }

    /**
     * Any exception from server initialisation is printed and swallowed, so callers never see an
     * initialisation failure.
     */
    public void pushInit(Context context)
    {
        try
        {
            PushManager.getInstance().initPushServer(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * When offline, the only effect is the toast from checkNetwork. The callback is stored before
     * the user info and registration calls, and the device phone number goes into the same
     * argument position that setPushUserInfo fills with a user name.
     */
    public void pushRegisterUser(Context context, String clientuid, String deviceuid, String pushCallback)
    {
        boolean isNetworkAvailable = checkNetwork(context);
        
        if (isNetworkAvailable)
        {
            PushManager.getInstance().setCurrentCallback(context, pushCallback);
            
            String phonenum = PushUtils.getPhoneNumber(context);
            PushManager.getInstance().setUserInfo(context, clientuid, deviceuid, phonenum);
            PushManager.getInstance().registerPushUser(context, clientuid, deviceuid);
        }
    }
    
    /**
     * Initialises the push server again right before registering, so registration does not depend
     * on pushInit having been called earlier.
     */
    public void pushRegisterService(Context context, String pushCallback)
    {
    	Logger.i("pushRegisterService : pushRegisterService");
    			
    	boolean isNetworkAvailable = checkNetwork(context);
        
        if (isNetworkAvailable)
        {
            PushManager.getInstance().setCurrentCallback(context, pushCallback);
            PushManager.getInstance().initPushServer(context);
            PushManager.getInstance().registerPushService(context);
        }
    }
    
    public void pushUnregisterService(Context context, String pushCallback)
    {
        boolean isNetworkAvailable = checkNetwork(context);
        
        if (isNetworkAvailable)
        {
            PushManager.getInstance().setCurrentCallback(context, pushCallback);
            PushManager.getInstance().unregisterPushService(context);
        }
    }
    
    public String getPushPSID(Context context)
    {
        return PushManager.getInstance().getPushPsid(context);
    }

    public void setPushUserInfo(Context context, String clientuid, String deviceuid, String username)
    {
        PushManager.getInstance().setUserInfo(context, clientuid, deviceuid, username);
    }

    public JSONObject getPushUserInfo(Context context)
    {
        return PushManager.getInstance().getUserInfo(context);
    }

    public void removePushUserInfo(Context context)
    {
        PushManager.getInstance().removeUserInfo(context);
    }
    
    public String getLastPushNotification(Context context)
    {
        return PushManager.getInstance().getPushJsonData(context);
    }
    
    public void setPushNotification(Context context, String jsonOption)
    {
        PushManager.getInstance().setPushJsonData(context, jsonOption);
    }
    
    public void removePushNotification(Context context)
    {
        PushManager.getInstance().removePushJsonData(context);
    }
    
    public String hasPushNotification(Context context)
    {
        return PushManager.getInstance().hasPushJsonData(context);
    }
    
    /**
     * The confirm call is wrapped so that any exception is printed rather than thrown to the
     * caller.
     */
    public void sendMessageReceiveConfirm(Context context, String pushCompId, String pushCallback)
    {
        try
        {
        	Logger.i("sendMessageReceiveConfirm:: " + pushCompId);
            PushManager.getInstance().pushMessageReceiveConfirm(context, pushCompId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the callback before sending the read confirmation, and does so outside the try block.
     */
    public void sendMessageReadConfirm(Context context, String pushJsonData, String pushCompId, String pushCallback)
    {
        PushManager.getInstance().setCurrentCallback(context, pushCallback);

        try
        {
        	Logger.i("sendMessageReadConfirm:: " + pushCompId);
            PushManager.getInstance().pushMessageReadConfirm(context, pushCompId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public String getPushCUID(Context context)
    {
        return PushManager.getInstance().getPushCuid(context);
    }
    
    public void installPushAgent(Context context)
    {
        PushManager.getInstance().installPushAgent(context);
    }
    
    /**
     * Reports the agent state as the string "YES" or "NO" instead of a boolean.
     */
    public String checkPushAgentInstalled(Context context)
    {
        boolean isInstalled = PushManager.getInstance().isInstalledPushAgent(context);

        if (isInstalled)
            return "YES";
        else
            return "NO";
    }
    
    /**
     * The sender PSID is read from the push type in the config, and the timestamp uses the pattern
     * year/month/day hours:minutes:seconds in the default locale and time zone.
     */
    public void sendPushNotification(Context context, String toClientuid, String title, String message, String toPsid, String pushCallback)
    {
        PushManager.getInstance().setCurrentCallback(context, pushCallback);

        Date todayNow = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        
        String todayString = dateFormat.format(todayNow);
        String fromPsid    = PushManager.getInstance().getPushConfigInfo(context).getPushType();
        String fromCuid    = PushManager.getInstance().getPushCuid(context);

        // An empty or null recipient falls back to the stored CLIENT_UID. If that key is missing,
        // the trace is printed and the original empty value is sent.
        if (TextUtils.isEmpty(toClientuid))
        {
        	try
        	{
        		toClientuid = getPushUserInfo(context).getString("CLIENT_UID");
        	}
        	catch (JSONException e)
        	{
        		e.printStackTrace();
        	}
        }
        
        PushManager.getInstance().sendPushMessage(context, toClientuid, context.getPackageName(), title, "alert.aif", todayString, fromPsid, fromCuid, toPsid, "3", fromPsid, message);
    }
    
    /**
     * Re-parses each stored JSON string into an object. An entry whose string fails to parse is
     * left out, and the order follows HashMap iteration, not the order of scheduling.
     */
    public JSONArray pushLocalNotifications()
    {
        JSONArray jsonArray = new JSONArray();

        Set<String> localSet = mLocalNotificationMap.keySet();
        
        for (String schedule : localSet)
        {
            LocalNotification localNotification = mLocalNotificationMap.get(schedule);

            String jsonStr = localNotification.getJsonData();
            
            try
            {
            	JSONObject jsonObj = new JSONObject(jsonStr);
            	jsonArray.put(jsonObj);
            }
            catch (JSONException e)
            {
            	e.printStackTrace();
            }
        }
        
        return jsonArray;
    }
    
	public void pushLocalSchedule(Context context, String schedule, String psid, String title, String milisecond, String message, String recvClass, String jsonData)
    {
        String packageName = context.getPackageName();
        // The delay must be a decimal int in milliseconds. Non-numeric text throws
        // NumberFormatException before any alarm is set.
        int sendTime = Integer.parseInt(milisecond);

        Class<?> recvObj = null;
        
        try
        {
            // The receiver name is relative to the app package, e.g. "com.app" and "Recv" give
            // "com.app.receiver.Recv". If loading fails, the trace is printed and recvObj stays null.
            recvClass = packageName + ".receiver." + recvClass;
            recvObj = this.getClass().getClassLoader().loadClass(recvClass);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        // Uses a package-specific action string, so the broadcast is tied to this app's receiver.
        String pushAction = packageName + ".LOCAL_MESSAGE_ARRIVED";

        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), recvObj);
        intent.setAction(pushAction);
        intent.putExtra("JSON", jsonData);
        // Local messages carry an empty PSID, which marks them apart from server pushes that
        // arrive on the same receiver path.
        intent.putExtra("PSID", "");

        // Lets the broadcast reach the app even when it is in the stopped state, on platforms
        // where the version check passes.
        if (PushUtils.higherVersion3dot1())
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        
        // Extras are not part of PendingIntent matching, so the request code is taken from the
        // schedule name to keep a separate PendingIntent and JSON extra for each schedule.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, schedule.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Fire time is now plus the delay, so a milisecond value of "5000" fires about five
        // seconds after this call.
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MILLISECOND, sendTime);

        // From KitKat on, set may be batched and delivered late, so setExact is used there to keep
        // the requested time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, last.getTimeInMillis(), alarmIntent);
        }
        else
        {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, last.getTimeInMillis(), alarmIntent);
        }
        
        LocalNotification localNoti = new LocalNotification(intent, sendTime, jsonData);
        
        // Reusing a schedule name overwrites its map entry. Because the request code and intent
        // also match, the new alarm replaces the old one instead of adding a second.
        mLocalNotificationMap.put(schedule, localNoti);
    }
    
    /**
     * Rebuilds the PendingIntent from the stored intent and the same request code, so it matches
     * the original and setting the alarm moves that alarm to the new time.
     */
    public void pushLocalReSchedule(Context context, String schedule, String milisecond)
    {
    	int sendTime = Integer.parseInt(milisecond);

        LocalNotification localNotification = mLocalNotificationMap.get(schedule);
        
        Intent intent = localNotification.getIntent();

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, schedule.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MILLISECOND, sendTime);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, last.getTimeInMillis(), alarmIntent);
        }
        else
        {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, last.getTimeInMillis(), alarmIntent);
        }
        
        // The entry is dropped from the map after the alarm is moved.
        mLocalNotificationMap.remove(schedule);
    }
    
    /**
     * Does nothing for a name that was never scheduled.
     */
    public void pushLocalScheduleCancel(Context context, String schedule)
    {
        LocalNotification localNotification = mLocalNotificationMap.get(schedule);

        if (localNotification == null)
            return;

        Intent intent = localNotification.getIntent();
        
        // Cancelling only works if this PendingIntent matches the scheduled one, which is why it
        // is built from the stored intent and the schedule name's hashCode.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, schedule.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        if (intent != null)
        {
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(alarmIntent);
        }
        
        mLocalNotificationMap.remove(schedule);
    }
    
    /**
     * Cancels the alarm for each stored schedule.
     */
    public void pushLocalScheduleCancelAll(Context context)
    {
        Set<String> localSet = mLocalNotificationMap.keySet();
        
        for (String schedule : localSet)
        {
            LocalNotification localNotification = mLocalNotificationMap.get(schedule);
            Intent intent = localNotification.getIntent();
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, schedule.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            if (intent != null)
            {
                AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarmMgr.cancel(alarmIntent);
            }
        }
        
        // The map is cleared after the loop, not inside it, because removing keys while iterating
        // the keySet would throw ConcurrentModificationException.
        mLocalNotificationMap.clear();
    }
    
    /**
     * Removes the notifications this app has already posted. It leaves pending alarms alone, so
     * scheduled local notifications still fire later.
     */
    public void clear(Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancelAll();
    }
    
    /**
     * Exists only in memory and is shared by all callers, so it returns to "N" whenever the
     * process starts again.
     */
    public static String PUSH_ENABLED = "N";
    
    public boolean pushRemoteGetEnabled()
    {
        // Only the exact string "Y" counts as enabled. Any other value, including lowercase "y",
        // reads as disabled.
        return PUSH_ENABLED.equals("Y") ? true : false;
    }
    
    public void pushRemoteSetEnabled(String enable) {
        
        PUSH_ENABLED = enable;
    }
    
    /**
     * Builds a new connectivity checker on each call and shows a short toast when not connected.
     * Because Toast needs a Looper, this is expected to run on a thread that has one.
     */
    public boolean checkNetwork(Context context) {
        PushConnectivityManager mng = new PushConnectivityManager(context);
        boolean isNetworkAvailable = mng.isConnected();

        if(!isNetworkAvailable)
        {
            Toast.makeText(context, "Network Error: Not connected.", Toast.LENGTH_SHORT).show();
        }
        return isNetworkAvailable;
    }
}
