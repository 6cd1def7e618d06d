/*
 * Connects web-page JavaScript calls to the PushWNHandler singleton for remote push registration,
 * stored user info, saved notifications and local scheduled notifications. Most bridge methods
 * parse a JSON string, read the required keys with getString and reply with a JSON string whose
 * status is PROCESSING, SUCCESS or FAIL, with an error text on failure. The register, unregister,
 * register-user and read-confirm calls post their handler work to the UI thread and return
 * PROCESSING before that work runs, so their reply only acknowledges the request. fireNotification
 * delivers a saved payload either by starting an activity on the configured push page or by
 * calling onReceiveNotification in the top web view. It clears the shared payload, push-type and
 * status variables on both paths.
 */
package m.client.library.plugin.push;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.UUID;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.PushManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfacePush extends PluginInterface
{
    /**
     * Request code built from the class's hash plus a fixed offset; int addition wraps on
     * overflow, so the value can be negative and can differ between processes.
     */
    public static final int	ACTY_PUSH = WNInterfacePush.class.hashCode() + 0xff01;
    private static final String TAG = WNInterfacePush.class.getSimpleName();

	/**
	 * Banner strings that are only written to the log by onPluginCreate.
	 */
	String version			= "version [ 2.1.0.1 ]";
    String date				= "release_date\t[ 2015.03.15 ]";
    String name				= "name\t[ Plug-In Push ]";

    public WNInterfacePush(AbstractActivity caller, WebView webview) {
        super(caller, webview);
    }

    /**
     * No activity results are handled here; every request code is ignored.
     */
    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String arg)
    {
    }

    @Override
    public void onPluginCreate(Activity activity) {
        Logger.w("==================================\n"+name+"\n"+version+"\n"+date);

    }

    /**
     * Only the callback key is required; a malformed string or a missing key throws JSONException
     * and the reply becomes FAIL with no PROCESSING entry.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteRegisterService(final String jsonData){
        JSONObject jsonObject				= new JSONObject();
        try {
            JSONObject jobject = new JSONObject(jsonData);
            final String callback = jobject.getString("callback");

            // JavascriptInterface methods are invoked on a WebView background thread, so the
            // handler call is posted to the activity's UI thread and runs after this method may
            // already have returned.
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.i("wn2PluginPushNetworkRegisterService : "+jsonData);
                    m.client.library.plugin.push.PushWNHandler.getInstance ().pushRegisterService(callerObject, callback);
                }
            });

            // PROCESSING is added after the runnable is posted, and the reply says nothing about
            // whether registration later succeeds; only the callback name given to the handler
            // carries that.
            jsonObject.put("status", "PROCESSING");
        }
        catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushNetworkRegisterService:: "+e.getMessage());

            try {
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "JSON exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    /**
     * Same flow as service registration, but the posted work also deletes the stored push user
     * info once the unregister call has been made.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteUnregisterService(final String jsonData){
        JSONObject jsonObject = new JSONObject();
        try{
            JSONObject jobject = new JSONObject(jsonData);
            final String callback = jobject.getString("callback");

            jsonObject.put("status", "PROCESSING");

            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.i("wn2PluginPushNetworkUnregisterService : "+jsonData);
                    m.client.library.plugin.push.PushWNHandler.getInstance ().pushUnregisterService(callerObject, callback);
                    // Runs after pushUnregisterService in the same runnable, so the user info is
                    // still available to the unregister call.
                    m.client.library.plugin.push.PushWNHandler.getInstance ().removePushUserInfo(callerObject);
                }
            });
        }
        catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushNetworkUnregisterService:: "+e.getLocalizedMessage());
            try {
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    /**
     * Requires cuid, name and callback; if any one is missing, nothing is posted and the reply is
     * FAIL.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteRegisterUser(final String jsonData){
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jobject = new JSONObject(jsonData);
            final String cuid 		= jobject.getString("cuid");
            // This local name shadows the banner field of the same name, so the runnable sees the
            // parsed value.
            final String name 		= jobject.getString("name");
            final String callback 	= jobject.getString("callback");

            jsonObject.put("status", "PROCESSING");

            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.i("wn2PluginPushNetworkRegisterUser : "+jsonData);
                    m.client.library.plugin.push.PushWNHandler.getInstance ().pushRegisterUser(callerObject, cuid, name, callback);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushNetworkRegisterUser:: "+e.getLocalizedMessage());
            try {
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    /**
     * Posts a read confirmation for one notification; all three keys must be present before
     * anything is posted.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteReadNotification(final String jsonData){
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jobject = new JSONObject(jsonData);
            final String cuid 			= jobject.getString("cuid");
            final String notification 	= jobject.getString("notification");
            final String callback 		= jobject.getString("callback");

            jsonObject.put("status", "PROCESSING");

            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.i("wn2PluginPushNetworkReadNotification : "+notification);
                    m.client.library.plugin.push.PushWNHandler.getInstance ().sendMessageReadConfirm(callerObject, cuid, notification, callback);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushNetworkReadNotification:: "+e.getLocalizedMessage());
            try {
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    /**
     * Runs synchronously on the bridge thread and returns nothing, so the page gets no sign of a
     * missing key; on JSONException nothing is stored and the error is only logged.
     */
    @JavascriptInterface
    public void wn2PluginSetPushInfo(String jsonData){
        try {
            Logger.i(jsonData);
            JSONObject jobject = new JSONObject(jsonData);
            String cuid 		= jobject.getString("cuid");
            String cname		= jobject.getString("cname");
            String phonenumber	= jobject.getString("phonenumber");
            m.client.library.plugin.push.PushWNHandler.getInstance ().setPushUserInfo(callerObject, cuid, cname, phonenumber);
        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginSetUserInfo:: "+e.getLocalizedMessage());
        }
    }

    /**
     * Returns whatever the handler's stored user-info object prints as, without wrapping it in a
     * status object.
     */
    @JavascriptInterface
    public String wn2PluginPushInfo(){
        return m.client.library.plugin.push.PushWNHandler.getInstance ().getPushUserInfo(callerObject).toString();
    }

    @JavascriptInterface
    public void wn2PluginRemovePushInfo(){
        m.client.library.plugin.push.PushWNHandler.getInstance ().removePushUserInfo(callerObject);
    }

    /**
     * The status key must be present or the call fails, though its value is not read further.
     */
    @JavascriptInterface
    public String wn2PluginPushNotificationCenterLastOne(String jsonData){
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jobject = new JSONObject(jsonData);
            String status = jobject.getString("status");
            String notification = m.client.library.plugin.push.PushWNHandler.getInstance ().getLastPushNotification(callerObject);
            // Both an empty string and a literal {} count as no notification; a stored value of {}
            // therefore yields status FAIL with error "notification is empty."
            if(!TextUtils.isEmpty(notification) && !notification.equals("{}")){
                jsonObject.put("status", "SUCCESS");
                jsonObject.put("notification", notification);
            }
            else{
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "notification is empty.");
            }
        } catch (JSONException e) {
            try {
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        Log.d("NAVITE_INTERFACE", "wn2PluginPushNotificationCenterLastOne:: "+jsonObject.toString());
        return jsonObject.toString();
    }

    @JavascriptInterface
    public void wn2PluginSetPushNotification(String jsonData){
        // The raw string is passed through unparsed, so any format checking is left to the
        // handler.
        m.client.library.plugin.push.PushWNHandler.getInstance ().setPushNotification(callerObject, jsonData);
    }

    @JavascriptInterface
    public void wn2PluginPushNotificationCenterClear()
    {
        m.client.library.plugin.push.PushWNHandler.getInstance ().removePushNotification(callerObject);
    }

    @JavascriptInterface
    public String wn2PluginPushNotificationCenterHasNotification()
    {
        return m.client.library.plugin.push.PushWNHandler.getInstance ().hasPushNotification(callerObject);
    }

    public String wn2PluginUpnsPSID() {return m.client.library.plugin.push.PushWNHandler.getInstance ().getPushPSID(callerObject);}
    public String wn2PluginGetUpnsAppID(){
        // Read straight from the global library handler, not from the push handler.
        return CommonLibHandler.getInstance().g_strAppID;
    }
    public String wn2PluginGetUpnsUUID(){
        return CommonLibHandler.getInstance().g_strDeviceID;
    }
    public String wn2PluginGetUpnsCUID(){
        return m.client.library.plugin.push.PushWNHandler.getInstance ().getPushCUID(callerObject);
    }
    public void wn2PluginPushAgentInstall() {
        m.client.library.plugin.push.PushWNHandler.getInstance ().installPushAgent(callerObject);
    }
    /**
     * The installed state comes back as a string chosen by the handler, not as a JSON status
     * object.
     */
    public String wn2PluginPushAgentIsInstalled() {
        return m.client.library.plugin.push.PushWNHandler.getInstance ().checkPushAgentInstalled(callerObject);
    }
    /**
     * Needs cuid, serviceCode, message, ext and callback; ext must be present even when it is
     * empty. Unlike the other remote calls, the handler is called directly on the calling thread.
     */
    public String wn2PluginPushRemoteSendNotification(String jsonData){
        JSONObject jsonObject = new JSONObject();
        Logger.i(jsonData);
        try
        {
            JSONObject jobject = new JSONObject(jsonData);
            String cuid 		= jobject.getString("cuid");
            String serviceCode 	= jobject.getString("serviceCode");
            String message 		= jobject.getString("message");
            String ext 			= jobject.getString("ext");
            String callback 	= jobject.getString("callback");

            jsonObject.put("status", "PROCESSING");
            // The handler's argument order is message before serviceCode, which differs from the
            // order the keys are read above.
            m.client.library.plugin.push.PushWNHandler.getInstance ().sendPushNotification(callerObject, cuid, message, serviceCode, ext, callback);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "wn2PluginPushNetworkSendNotification:: "+e.getMessage());
            try
            {
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "JSON Exception occurred.");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
        }
        return jsonObject.toString();
    }
    /**
     * Here FAIL only means push is disabled, not an error; no error key is ever added.
     */
    public String wn2PluginPushRemoteGetEnabled()
    {
        boolean enabled = m.client.library.plugin.push.PushWNHandler.getInstance ().pushRemoteGetEnabled();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", enabled ? "SUCCESS" : "FAIL");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
    /**
     * The enabled text is handed to the handler as is, and SUCCESS is set before that call, so
     * only a JSONException changes the reply to FAIL.
     */
    public String wn2PluginPushRemoteSetEnabled(String jsonData)
    {
        JSONObject jsonObject = new JSONObject();
        Logger.i(jsonData);
        try
        {
            JSONObject jobject = new JSONObject(jsonData);
            String enable 	= jobject.getString("enabled");

            jsonObject.put("status", "SUCCESS");
            m.client.library.plugin.push.PushWNHandler.getInstance ().pushRemoteSetEnabled(enable);

            // Deliver a pending push payload once notifications are enabled again
            final String payloadVal = CommonLibUtil.getVariable("payload");
            // The comparison is case-sensitive: "Y" delivers a saved payload, while "y" or "N"
            // leaves it stored.
            if(enable.equals("Y") && !TextUtils.isEmpty(payloadVal))
                fireNotification(payloadVal);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "wn2PluginPushRemoteSetEnabled:: "+e.getMessage());
            try
            {
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "JSON Exception occurred.");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    // Opens the configured push page, or hands the payload to the web view's onReceiveNotification when none is set
    public void fireNotification(final String payloadVal)
    {
        // An empty or missing push page sends delivery down the script path below instead of
        // opening a page.
        String PushURL = PushManager.getInstance().getPushConfigInfo(callerObject).getPushPage();
        if(!TextUtils.isEmpty(PushURL)){
            Log.d("fireNotification", "fireNotification activity:: "+payloadVal);
            // For a relative page such as push.html, the target is the web HTML directory plus
            // push.html, opened in a transparent activity.
            String ActivityPage = CommonLibHandler.getInstance().g_strHTMLDirForWeb + PushURL;
            // local HTML page unless the push page is a web address
            int actyType = LibDefinitions.libactivities.ACTY_TRANSPARENT;
            if(PushURL.startsWith("http://") || PushURL.startsWith("https://")) {
                actyType = LibDefinitions.libactivities.ACTY_MAIN;
                ActivityPage = PushURL;
            }

            Parameters params = new Parameters();
            params.putParam("payload", payloadVal);
            params.putParam("push-type", CommonLibUtil.getVariable("push-type"));
            params.putParam("ORIENT_TYPE", "DEFAULT");
            params.putParam("TARGET_URL", ActivityPage);
            params.putParam("status", "START");
            // PARAMETERS holds the text of params taken before this put, so it includes the five
            // earlier entries but not itself.
            params.putParam("PARAMETERS", params.toString());

            //clear param variable
            CommonLibUtil.setVariable("payload", "");
            CommonLibUtil.setVariable("push-type", "");
            CommonLibUtil.setVariable("status", "");
            int HISTORY_TYPE = CommonLibUtil.getActionType("NO_HISTORY");
            // The move uses the NO_HISTORY action type.
            Controller.getInstance().actionMoveActivity(actyType, HISTORY_TYPE, callerObject, "NONE", params);
        }
        else
        {
            Log.d("fireNotification", "fireNotification script:: "+payloadVal);
            // The top activity must be a MainActivity; any other type throws ClassCastException
            // and a null top activity throws NullPointerException.
            final MainActivity activity	= (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();
            // push-type is read now, not inside the runnable, because the variables are cleared
            // below before the runnable is guaranteed to run.
            final String pushType = CommonLibUtil.getVariable("push-type");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonData = new JSONObject();
                    try
                    {
                        TextUtils.isEmpty(CommonLibUtil.getVariable("push-type"));
                        jsonData.put("payload", payloadVal);
                        jsonData.put("push-type", pushType);
                        jsonData.put("status", "START");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The JSON text is placed inline as an object-literal argument, so the page
                    // must define a global onReceiveNotification; loadUrl runs inside the posted
                    // runnable because WebView calls belong on the UI thread.
                    activity.getWebView().loadUrl("javascript:"+"onReceiveNotification"+"("+jsonData.toString()+")");
                }
            });
            //clear param variable
            CommonLibUtil.setVariable("payload", "");
            CommonLibUtil.setVariable("push-type", "");
            CommonLibUtil.setVariable("status", "");
        }
    }


    /**
     * The param value is only logged; the list comes entirely from the handler.
     */
    public String wn2PluginPushLocalNotifications(String param)
    {
        Logger.i("wn2PluginPushLocalNotifications: " + param);
        JSONObject jsonResResult = new JSONObject();
        try
        {
            JSONArray jsonResVal = m.client.library.plugin.push.PushWNHandler.getInstance ().pushLocalNotifications();

            jsonResResult.put("status", "SUCCESS");
            jsonResResult.put("notifications", jsonResVal);

            Logger.i("wn2PluginPushLocalNotifications: " + jsonResResult.toString() );
        }
        catch(Exception ex){
            Log.e(TAG, "wn2PluginPushLocalNotifications:: "+ex.getMessage());
            try
            {
                jsonResResult.put("status", "FAIL");
                jsonResResult.put("error", ex.getMessage());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return jsonResResult.toString();
    }

    /**
     * Requires message, ext, wait, badge and icon; a missing key or any handler exception turns
     * the reply into FAIL.
     */
    public String wn2PluginPushLocalSchedule(String param)
    {
        JSONObject jsonResResult = new JSONObject();
        Logger.i(param);
        try
        {
            JSONObject jobject = new JSONObject(param);
            String message = jobject.getString("message");
            String ext = jobject.getString("ext");
            String wait = jobject.getString("wait");
            String badge = jobject.getString("badge");
            String icon = jobject.getString("icon");

            JSONObject jsonReceiver = new JSONObject();
            // A fresh id is made for every call, so scheduling the same message twice gives two
            // separate notifications.
            String messageUID = createLocalNotificationId();

            // The receiver payload repeats the id, message, extra data and wait under the keys
            // read back by the receiver side.
            jsonReceiver.put("messageUID", messageUID);
            jsonReceiver.put("MESSAGE", message);
            jsonReceiver.put("EXT", ext);
            jsonReceiver.put("WAIT", wait);

            jsonResResult.put("status", "SUCCESS");

            // MessageArrivedReceiver is passed as a plain string naming the receiver that gets the
            // payload.
            m.client.library.plugin.push.PushWNHandler.getInstance ().pushLocalSchedule(callerObject, messageUID, message, ext, wait, icon, "MessageArrivedReceiver", jsonReceiver.toString());
        }
        catch(Exception ex){
            Log.e(TAG, "wn2PluginPushLocalSchedule:: "+ex.getMessage());
            try
            {
                jsonResResult.put("status", "FAIL");
                jsonResResult.put("error", ex.getMessage());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return jsonResResult.toString();
    }

    /**
     * Shows an already scheduled notification immediately by rescheduling its messageUID with a
     * wait of "0".
     */
    public String wn2PluginPushLocalPresent(String param)
    {
        JSONObject jsonResResult = new JSONObject();
        Logger.i(param);
        try
        {
            JSONObject jobject = new JSONObject(param);
            String messageUID = jobject.getString("messageUID");

            jsonResResult.put("status", "SUCCESS");

            m.client.library.plugin.push.PushWNHandler.getInstance ().pushLocalReSchedule(callerObject, messageUID, "0");
        }
        catch(Exception ex){
            Log.e(TAG, "wn2PluginPushLocalPresent:: "+ex.getMessage());
            try
            {
                jsonResResult.put("status", "FAIL");
                jsonResResult.put("error", ex.getMessage());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return jsonResResult.toString();
    }

    public String wn2PluginPushLocalCancel(String param)
    {
        JSONObject jsonResResult = new JSONObject();
        Logger.i(param);
        try
        {
            JSONObject jobject = new JSONObject(param);
            String messageUID = jobject.getString("messageUID");

            jsonResResult.put("status", "SUCCESS");

            // The exact text ALL cancels every local notification; any other value, including
            // "all", is treated as one message id.
            if(messageUID.equals("ALL"))
            {
                m.client.library.plugin.push.PushWNHandler.getInstance ().pushLocalScheduleCancelAll(callerObject);
            }
            else
            {
                m.client.library.plugin.push.PushWNHandler.getInstance ().pushLocalScheduleCancel(callerObject, messageUID);
            }
        }
        catch(Exception ex){
            Log.e(TAG, "wn2PluginPushLocalCancel:: "+ex.getMessage());
            try
            {
                jsonResResult.put("status", "FAIL");
                jsonResResult.put("error", ex.getMessage());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return jsonResResult.toString();
    }

    /**
     * SUCCESS is put first; if the handler throws, the later put overwrites it with FAIL, since
     * JSONObject keeps one value per key.
     */
    public String wn2PluginPushLocalCancelAll()
    {
        JSONObject jsonResResult = new JSONObject();
        try
        {
            jsonResResult.put("status", "SUCCESS");
            m.client.library.plugin.push.PushWNHandler.getInstance ().pushLocalScheduleCancelAll(callerObject);
        }
        catch(Exception ex){
            Log.e(TAG, "wn2PluginPushLocalCancelAll:: "+ex.getMessage());
            try
            {
                jsonResResult.put("status", "FAIL");
                jsonResResult.put("error", ex.getMessage());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return jsonResResult.toString();
    }

    /**
     * Ids have the form L_ followed by the 32 hex digits of a random UUID with its four hyphens
     * removed, 34 characters in all.
     */
    public String createLocalNotificationId()
    {
        String prefix   = "L_";
        String UUIDVal  = UUID.randomUUID().toString().replace("-", "");
        return prefix + UUIDVal;
    }
}
