/*
 * Entry point through which the host app sets up and drives the push client, forwarding each call
 * to the PushHandler singleton, PushUtils storage or an app-scoped broadcast after optional
 * network and initialisation checks. One shared instance from getInstance holds the mIsInitialised
 * flag. Only the JSONObject overload of initPushServer sets that flag, and the
 * unregisterPushService overloads clear it. Until the flag is set, other methods either load the
 * configuration without setting it, so they reload it on every call, or call initPushServer
 * themselves. Receive and read confirmations parse a JSON message and choose a payload layout from
 * the configured protocol version and push type.
 */
package m.client.push.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import m.client.push.library.common.CheckUpPushAgent;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.network.PushNetworkManager;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateful facade; callers are expected to reach it through getInstance rather than constructing
 * their own, so that the initialisation flag is shared.
 */
public class PushManager {

    private static final String TAG = "PushManager";

    /**
     * Lazily created on the first getInstance call and kept for the life of the class.
     */
    private static PushManager mPushInstance;
    /**
     * True once initPushServer(context, extra) has run; reset by every unregisterPushService
     * overload so the next initPushServer call reloads configuration and extras.
     */
    private boolean mIsInitialised = false;
    /**
     * Set to true after getSecurityKey's POST returns without throwing.
     */
    private boolean mIsSecurityKey = false;

    /**
     * Creates the instance on first use with a plain null check and returns the same object on
     * later calls.
     */
    public static PushManager getInstance() {
        if (mPushInstance == null) {
            mPushInstance = new PushManager();
        }
        return mPushInstance;
    }

    @Override
    protected void finalize() throws Throwable {
        // Asks the handler to drop its cached configuration when this instance is collected.
        PushHandler.getInstance().removePushConfigInfo();
        super.finalize();
    }

    public void initPushServer(Context context) {
        // Same as passing a null extra object to the two-argument overload.
        initPushServer(context, null);
    }

    /**
     * Persists a non-empty STB id under "STB_ID" and in PushUtils before the initialisation check,
     * so the id is updated even if the library was already initialised; an empty or null id is
     * only logged.
     */
    public void initPushServer(Context context, JSONObject extra, String stbid) {
        if (!TextUtils.isEmpty(stbid)) {
            PushUtils.setStringToStorage("STB_ID", stbid, context);
            PushUtils.setStbId(stbid);
            PushLog.e(TAG, "[initPushServer] stbId is not null.");
        } else {
            PushLog.e(TAG, "[initPushServer] stbId is null.");
        }
        initPushServer(context, extra);
    }

    /**
     * Idempotent: a second call only logs and leaves the loaded configuration and stored extras
     * unchanged until an unregister clears the flag.
     */
    public void initPushServer(Context context, JSONObject extra) {
        if (mIsInitialised) {
            PushLog.d(TAG, "[initPushServer] Already Registered.");
        } else {
            // Configuration is loaded before the extras are written to storage, and the flag is
            // set only after both steps.
            initPushConfigInfo(context, extra);
            PushUtils.setExtraInfoToStarage(context, extra);

            mIsInitialised = true;

            // Banner written to the Android log on each real initialisation, whatever the PushLog
            // debug setting.
            Log.i(TAG, "============================ Push Library Info ============================");
            Log.i(TAG, "Push Library Release Version : 3.9.0.3");
            Log.i(TAG, "Push Library Release Date : 2018.07.17");
            Log.i(TAG, "Push Library Release Type : FCM");
            Log.i(TAG, "===========================================================================");
        }
    }
    
    /**
     * Fetches a key from the receiver server with a synchronous POST and returns the response
     * body, or null if building the URL or the request throws.
     */
    public String getSecurityKey(Context context,String rsp,String encVer){
        // Above API level 9 the thread policy is replaced with one that allows everything, so the
        // blocking network call below can run on the calling thread even when it is the main
        // thread.
        if(Build.VERSION.SDK_INT > 9 ){
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy); 

          }
        // Form parameters: the caller's RSP and ENC_VER values plus the app id stored by
        // PushUtils.
        Map<String, String> params = new HashMap<String, String>();
        params.put("RSP", rsp);
        params.put("ENC_VER", encVer);
        params.put("APP_ID", PushUtils.getAppId(context));
        try {
            // The endpoint is the configured receiver server URL with "getEncriptKey.ctl" appended
            // directly, so the configured URL needs its own trailing separator.
            String getEncriptKeyUrl = PushHandler.getInstance().getPushConfigInfo(context).getReceiverServerUrl()+"getEncriptKey.ctl";
            PushNetworkManager pushNetworkManager = new PushNetworkManager();
            // Timeout is read from storage key KEY_RECEIVER_SERVER_TIMEOUT, with 10000 used when
            // nothing is stored.
            pushNetworkManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String encriptKey = pushNetworkManager.post(getEncriptKeyUrl, params);
            mIsSecurityKey = true;
            return encriptKey;

          } catch (Exception e1) {
              e1.printStackTrace();
          }
       return null;
    }

    public void startPushService(Context context) {
        PushHandler.getInstance().startPushService(context);
    }

    public void stopPushService(Context context) {
        PushHandler.getInstance().stopPushService(context);
    }

    /**
     * Loads configuration without extras when initPushServer has not run; that path does not set
     * the flag, so the load repeats on each such call.
     */
    public PushConfigInfo getPushConfigInfo(Context context) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }
        return PushHandler.getInstance().getPushConfigInfo(context);
    }

    private void initPushConfigInfo(Context context) {
        PushHandler.getInstance().initPushConfigInfo(context);
    }

    private void initPushConfigInfo(Context context, JSONObject extra) {
        PushHandler.getInstance().initPushConfigInfo(context, extra);
    }

    /**
     * Expects a non-null extra object; it is stored as the extra info before registration, and its
     * optional CNAME chooses which handler overload registers the service.
     */
    public void registerPushService(Context context, JSONObject extra) {
        // Without a network connection the request is dropped after logging; nothing is queued for
        // a later retry.
        if (PushUtils.checkNetwork(context) == false) {
            PushLog.e(TAG, "registerPushService: network is not connected.");
            return;
        }

        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushUtils.getVariable(context, "GCM_AUTHKEY", "");
        PushUtils.getVariable(context, "UPNS_AUTHKEY", "");
        PushUtils.setExtraInfoToStarage(context, extra);

        // A missing CNAME key and an empty CNAME value both lead to the plain
        // registerPushService(context) call.
        String cname = "";
        try {
            if (extra.has("CNAME")) {
                cname = extra.getString("CNAME");
            }

            if ( TextUtils.isEmpty(cname) ) {
                PushHandler.getInstance().registerPushService(context);
            } else {
                PushHandler.getInstance().registerPushService(context, cname);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * stbId, appId 입력케이스
     * @param context
     * @param stbId
     * @param appId
     */
    public void registerPushService(Context context, String stbId, String appId) {
        if (PushUtils.checkNetwork(context) == false) {
            PushLog.e(TAG, "registerPushService: network is not connected.");
            return;
        }

        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushUtils.getVariable(context, "GCM_AUTHKEY", "");
        PushUtils.getVariable(context, "UPNS_AUTHKEY", "");

        if (!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
            PushLog.e(TAG, "registerPushService: stbId is not null.");
        } else {
            PushLog.e(TAG, "registerPushService: stbId is null.");
        }
        PushHandler.getInstance().registerPushService(context, appId);
    }

    /**
     * Stores a non-empty stbId and then calls the single-argument overload, which repeats the
     * network and initialisation checks.
     */
    public void registerPushService(Context context, String stbId) {
        if (PushUtils.checkNetwork(context) == false) {
            PushLog.e(TAG, "registerPushService: network is not connected.");
            return;
        }

        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushUtils.getVariable(context, "GCM_AUTHKEY", "");
        PushUtils.getVariable(context, "UPNS_AUTHKEY", "");

        if (!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
            PushLog.e(TAG, "registerPushService: stbId is not null.");
        } else {
            PushLog.e(TAG, "registerPushService: stbId is null.");
        }
        registerPushService(context);
    }

    /**
     * Returns silently, without logging, when the network is down.
     */
    public void registerPushService(Context context) {
        if (PushUtils.checkNetwork(context) == false) {
            return;
        }

        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushUtils.getVariable(context, "GCM_AUTHKEY", "");
        PushUtils.getVariable(context, "UPNS_AUTHKEY", "");
        PushHandler.getInstance().registerPushService(context);
    }

    /**
     * Clears the initialisation flag after the handler unregisters, so a later initPushServer call
     * reloads configuration.
     */
    public void unregisterPushService(Context context) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }
        
        PushHandler.getInstance().unregisterPushService(context);
        mIsInitialised = false;
    }

    /**
     * Stores the given extras before unregistering, then clears the initialisation flag.
     */
    public void unregisterPushService(Context context, JSONObject extra) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushUtils.setExtraInfoToStarage(context, extra);
        PushHandler.getInstance().unregisterPushService(context);
        mIsInitialised = false;
    }

    /**
     * Persists a non-empty stbId before unregistering so the handler runs with the updated id;
     * clears the flag afterwards.
     */
    public void unregisterPushService(Context context, String stbId) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        if (!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
            PushLog.e(TAG, "unregisterPushService: stbId is not null.");
        } else {
            PushLog.e(TAG, "unregisterPushService: stbId is null.");
        }

        PushHandler.getInstance().unregisterPushService(context);
        mIsInitialised = false;
    }

    /**
     * Stores the extras first; an absent CUID or CNAME key is passed to the handler as an empty
     * string.
     */
    public void registerPushUser(Context context, JSONObject extra) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        try {
            PushUtils.setExtraInfoToStarage(context, extra);
            String cuid = extra.has("CUID") ? extra.getString("CUID") : "";
            String cname = extra.has("CNAME") ? extra.getString("CNAME") : "";
            PushHandler.getInstance().registPushUser(context, cuid, cname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void registerPushUser(Context context, String cuid, String cname) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushHandler.getInstance().registPushUser(context, cuid, cname);
    }

    /**
     * Unlike registerPushUser, the extras are not written to storage here; only CUID and CNAME are
     * read, defaulting to empty strings.
     */
    public void unregisterPushUser(Context context, JSONObject extra) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        try {
            String cuid = extra.has("CUID") ? extra.getString("CUID") : "";
            String cname = extra.has("CNAME") ? extra.getString("CNAME") : "";
            PushHandler.getInstance().unregistPushUser(context, cuid, cname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void unregisterPushUser(Context context, String cuid, String cname) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushHandler.getInstance().unregistPushUser(context, cuid, cname);
    }

    /**
     * Registers the service and the user in one handler call; returns silently when offline, and a
     * JSONException while reading CUID or CNAME is printed and the call is skipped.
     */
    public void registerServiceAndUser(Context context, JSONObject extra) {
        if (PushUtils.checkNetwork(context) == false) {
            return;
        }

        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        try {
            PushUtils.setExtraInfoToStarage(context, extra);
            String cuid = extra.has("CUID") ? extra.getString("CUID") : "";
            String cname = extra.has("CNAME") ? extra.getString("CNAME") : "";
            PushHandler.getInstance().registerServiceAndUser(context, cuid, cname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void registerServiceAndUser(Context context, String cuid, String cname) {
        if (PushUtils.checkNetwork(context) == false) {
            return;
        }

        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushHandler.getInstance().registerServiceAndUser(context, cuid, cname);
    }

    /**
     * Same as the three-argument overload, except that a non-empty stbId is persisted before the
     * handler is called.
     */
    public void registerServiceAndUser(Context context, String cuid, String cname, String stbId) {
        if (PushUtils.checkNetwork(context) == false) {
            return;
        }

        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        if (!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
            PushLog.e(TAG, "registerServiceAndUser: stbId is not null.");
        } else {
            PushLog.e(TAG, "registerServiceAndUser: stbId is null.");
        }
        PushHandler.getInstance().registerServiceAndUser(context, cuid, cname);
    }


    /**
     * Passes every field through unchanged, except that an empty or null receiver is replaced by
     * the CUID held in storage.
     */
    public void sendPushMessage(Context context, String receiver, String psid,
                                String message, String msgTpl, String sender, String senddate,
                                String msgType, String deviceType, String extra, String expireInterval, String delay) {
        String cuid = !TextUtils.isEmpty(receiver) ? receiver : PushUtils.getStringFromStorage("CUID", context);
        PushHandler.getInstance().sendPushMessage(context, cuid, psid, message, msgTpl, sender, senddate, msgType, deviceType, extra, expireInterval, delay);
    }

    /**
     * Fills the remaining message fields with fixed values and a send date formatted as
     * year/month/day hour:minute:second in the default locale; the app's package name is the
     * sender and applId travels in the extra slot.
     */
    public void sendPushMessage(Context context, String message, String applId, String loginID) {
        Date currentTime = new Date();
        String sender = context.getPackageName();
        String psid = "alert.aif";
        String msgType = "E";
        String deviceType = "device-android";
        String expireInterval = "3";
        String delay = "0001";
        String SDFormat = "yyyy/MM/dd HH:mm:ss";
        SimpleDateFormat customFormat = new SimpleDateFormat(SDFormat);
        String senddate = customFormat.format(currentTime);

        // An empty or null loginID falls back to the CUID held in storage, as in the longer
        // overload.
        String cuid = !TextUtils.isEmpty(loginID) ? loginID : PushUtils.getStringFromStorage("CUID", context);
        String extra = applId;
        PushHandler.getInstance().sendPushMessage(context, cuid, sender, message, psid, senddate, msgType, deviceType, extra, expireInterval, "N", delay);
    }

    /**
     * A confirmation broadcast goes out only when the configured receive-confirm type is non-empty
     * and not "auto"; for an empty or "auto" type the call just logs "Not Supported."
     */
    public void upnsMessageReceiveConfirm(Context context, String msgUniqueKey) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }

        final String receivConfirmType = getInstance().getPushConfigInfo(context).getReceiveConfirmType();
        if (!TextUtils.isEmpty(receivConfirmType)
                && !"auto".equals(receivConfirmType)) {
            // Status "1" and pnsid "UPNS" are fixed; only the message key comes from the caller.
            ReadMessageInfo readMessageInfo = new ReadMessageInfo();
            readMessageInfo.setStatus("1");
            readMessageInfo.setMsgUniqueKey(msgUniqueKey);
            readMessageInfo.setPnsid("UPNS");

            // The action is the app's package name followed by ".UPNS_RECEIVE_CONFIRM", and the
            // info object travels under the "receive_msg_info" extra.
            Intent upnsReceiveConfirmIntent = new Intent(context.getPackageName() + ".UPNS_RECEIVE_CONFIRM");
            upnsReceiveConfirmIntent.putExtra("receive_msg_info", readMessageInfo);
            PushUtils.sendBroadcast(context, upnsReceiveConfirmIntent);
        } else {
            PushLog.d(TAG, "Not Supported.");
        }
    }

    /**
     * Broadcasts the package-prefixed ".UPNS_SUBSCRIBE" action; nothing besides the action is
     * attached.
     */
    public void upnsSubscribe(Context context) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }

        Intent upnsSubscribeIntent = new Intent(context.getPackageName() + ".UPNS_SUBSCRIBE");
        PushUtils.sendBroadcast(context, upnsSubscribeIntent);
    }

    public void pushMessageReceiveConfirm_36(Context context, String cuid, String psid, String sender, String messageId, String seqno, String senddate) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }

        PushHandler.getInstance().pushMessageReceiveConfirm_36(context, cuid, psid, sender, messageId, seqno, senddate);
    }

    /**
     * Forwards every argument except messageId to the handler.
     */
    public void pushMessageReceiveConfirm_37(Context context, String cuid, String psid, String sender, String messageId, String seqno, String senddate, String dbIn) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }

        PushHandler.getInstance().pushMessageReceiveConfirm_37(context, cuid, psid, sender, seqno, senddate, dbIn);
    }

    /**
     * Returns an empty string when the key is absent.
     */
    private String getStringJson(JSONObject dataObject, String key) {
        return getStringJson(dataObject, key, "");
    }

    /**
     * Returns def when the key is absent or getString throws; the exception is printed rather than
     * passed on.
     */
    private String getStringJson(JSONObject dataObject, String key, String def) {
        String value = def;
        try {
            if (dataObject.has(key)) value = dataObject.getString(key);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Expects readMsgInfo to be a JSON object; the configured version and push type decide which
     * fields are read and whether the 3.6 or 3.7 confirmation is sent.
     */
    public void pushMessageReceiveConfirm(Context context, String readMsgInfo) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }

        try {
            // Any exception from here on, including malformed JSON or a missing "mps" object, is
            // printed and the confirmation is not sent.
            JSONObject jsonObject = new JSONObject(readMsgInfo);

            // Only the exact version "3.6" takes this branch; any other version string is handled
            // as the 3.7 layout.
            if (getInstance().getPushConfigInfo(context).getVersion().equals("3.6")) {
                // UPNS payloads carry upper-case keys at the top level of the object.
                if (getInstance().getPushConfigInfo(context).getPushType().equals("UPNS")) {
                    String cuid = getStringJson(jsonObject, "CUID");
                    String psid = getStringJson(jsonObject, "PSID");
                    String messageId = getStringJson(jsonObject, "MESSAGEID");
                    String seqno = getStringJson(jsonObject, "SEQNO");
                    String sender = getStringJson(jsonObject, "SENDERCODE");
                    String senddate = getStringJson(jsonObject, "SENDDATE");
                    getInstance().pushMessageReceiveConfirm_36(context, cuid, psid, sender, messageId, seqno, senddate);
                } else { // GCM
                    // Non-UPNS payloads hold lower-case fields inside a nested "mps" object, while
                    // psid and cuid come from storage keys GCM_PSID and CUID.
                    JSONObject mpsObject = jsonObject.getJSONObject("mps");

                    String psid = PushUtils.getStringFromStorage("GCM_PSID", context);
                    String cuid = PushUtils.getStringFromStorage("CUID", context);
                    String messageId = getStringJson(mpsObject, "messageuniquekey");
                    String seqno = getStringJson(mpsObject, "seqno");
                    String sender = getStringJson(mpsObject, "sender");
                    String senddate = getStringJson(mpsObject, "senddate");
                    getInstance().pushMessageReceiveConfirm_36(context, cuid, psid, sender, messageId, seqno, senddate);
                }
            } else { // 3.7
                if (getInstance().getPushConfigInfo(context).getPushType().equals("UPNS")) {
                    String cuid = getStringJson(jsonObject, "CUID");
                    String psid = getStringJson(jsonObject, "PSID");
                    String seqno = getStringJson(jsonObject, "SEQNO");
                    String sender = getStringJson(jsonObject, "SENDERCODE");
                    String senddate = getStringJson(jsonObject, "SENDDATE");
                    String db_in = getStringJson(jsonObject, "DB_IN");
                    // The 3.7 confirmation carries DB_IN instead of a message id, so an empty
                    // string fills the messageId slot.
                    getInstance().pushMessageReceiveConfirm_37(context, cuid, psid, sender, "", seqno, senddate, db_in);
                } else { // GCM
                    JSONObject mpsObject = jsonObject.getJSONObject("mps");

                    String psid = PushUtils.getStringFromStorage("GCM_PSID", context);
                    String cuid = PushUtils.getStringFromStorage("CUID", context);
                    String seqno = getStringJson(mpsObject, "seqno");
                    String sender = getStringJson(mpsObject, "sender");
                    String senddate = getStringJson(mpsObject, "senddate");
                    String db_in = getStringJson(mpsObject, "db_in");
                    getInstance().pushMessageReceiveConfirm_37(context, cuid, psid, sender, "", seqno, senddate, db_in);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pushMessageReadConfirm_36(Context context, String cuid, String psid, String sender, String messageId, String seqno, String senddate) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }
        PushHandler.getInstance().pushMessageReadConfirm_36(context, cuid, psid, sender, messageId, seqno, senddate);
    }

    public void pushMessageReadConfirm_37(Context context, String cuid, String psid, String sender, String messageId, String seqno, String senddate, String dbIn) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }
        PushHandler.getInstance().pushMessageReadConfirm_37(context, cuid, psid, sender, seqno, senddate, dbIn);
    }

    /**
     * Mirrors pushMessageReceiveConfirm field for field but calls the read-confirm methods; it has
     * the same version and push-type split and the same exception handling.
     */
    public void pushMessageReadConfirm(Context context, String readMsgInfo) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }

        try {
            JSONObject jsonObject = new JSONObject(readMsgInfo);

            // Any version other than "3.6" falls through to the 3.7 layout.
            if (getInstance().getPushConfigInfo(context).getVersion().equals("3.6")) {
                if (getInstance().getPushConfigInfo(context).getPushType().equals("UPNS")) {
                    String cuid = getStringJson(jsonObject, "CUID");
                    String psid = getStringJson(jsonObject, "PSID");
                    String messageId = getStringJson(jsonObject, "MESSAGEID");
                    String seqno = getStringJson(jsonObject, "SEQNO");
                    String sender = getStringJson(jsonObject, "SENDERCODE");
                    String senddate = getStringJson(jsonObject, "SENDDATE");

                    getInstance().pushMessageReadConfirm_36(context, cuid, psid, sender, messageId, seqno, senddate);
                } else { // GCM
                    // For the non-UPNS type, psid and cuid come from storage rather than from the
                    // message.
                    JSONObject mpsObject = jsonObject.getJSONObject("mps");

                    String psid = PushUtils.getStringFromStorage("GCM_PSID", context);
                    String cuid = PushUtils.getStringFromStorage("CUID", context);
                    String messageId = getStringJson(mpsObject, "messageuniquekey");
                    String seqno = getStringJson(mpsObject, "seqno");
                    String sender = getStringJson(mpsObject, "sender");
                    String senddate = getStringJson(mpsObject, "senddate");

                    getInstance().pushMessageReadConfirm_36(context, cuid, psid, sender, messageId, seqno, senddate);
                }
            } else { // 3.7
                if (getInstance().getPushConfigInfo(context).getPushType().equals("UPNS")) {
                    String cuid = getStringJson(jsonObject, "CUID");
                    String psid = getStringJson(jsonObject, "PSID");
                    String seqno = getStringJson(jsonObject, "SEQNO");
                    String sender = getStringJson(jsonObject, "SENDERCODE");
                    String senddate = getStringJson(jsonObject, "SENDDATE");
                    String db_in = getStringJson(jsonObject, "DB_IN");
                    // The messageId slot is passed as an empty string because the 3.7 read confirm
                    // does not forward it.
                    getInstance().pushMessageReadConfirm_37(context, cuid, psid, sender, "", seqno, senddate, db_in);
                } else { // GCM
                    JSONObject mpsObject = jsonObject.getJSONObject("mps");

                    String psid = PushUtils.getStringFromStorage("GCM_PSID", context);
                    String cuid = PushUtils.getStringFromStorage("CUID", context);
                    String seqno = getStringJson(mpsObject, "seqno");
                    String sender = getStringJson(mpsObject, "sender");
                    String senddate = getStringJson(mpsObject, "senddate");
                    String db_in = getStringJson(mpsObject, "db_in");
                    getInstance().pushMessageReadConfirm_37(context, cuid, psid, sender, "", seqno, senddate, db_in);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setKeepAliveInterval(Context context, long interval) {
        PushHandler.getInstance().setKeepAliveInterval(context, interval);
    }
    
    public void setMqttKeepAliveInterval(Context context, long interval) {
        PushHandler.getInstance().setMqttKeepAliveInterval(context, interval);
    }

    /**
     * Reads the agent package name from the handler's configuration without checking
     * initialisation, then asks CheckUpPushAgent whether that package is installed.
     */
    public boolean isInstalledPushAgent(final Context context) {
        CheckUpPushAgent manager = new CheckUpPushAgent(context);
        String packageName = PushHandler.getInstance().getPushConfigInfo(context).getAgentPackageName();
        return manager.isInstalledPushAgent(packageName);
    }

    /**
     * Installs the agent from the APK name held in the handler's configuration; like
     * isInstalledPushAgent, it runs no initialisation check first.
     */
    public void installPushAgent(final Context context) {
        CheckUpPushAgent manager = new CheckUpPushAgent(context);
        String PUSHMSG_AGENT_FILENAME = PushHandler.getInstance().getPushConfigInfo(context).getAgentApkName();
        manager.installPushAgent(PUSHMSG_AGENT_FILENAME);
    }


    /**
     * Initialises through initPushServer when needed, which sets the flag, then has the handler
     * start the agent.
     */
    public void runPushAgent(final Context context) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }
        PushHandler.getInstance().runPushAgent(context);
    }

    public void stopPushAgent(final Context context) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }
        PushHandler.getInstance().stopPushAgent(context);
    }

    /**
     * Returns whatever PSID the handler reports, after initialising through initPushServer if
     * needed.
     */
    public String getPushPsid(Context context) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }
        return PushHandler.getInstance().getPushPsid(context);
    }

    public String getPushCuid(Context context) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }
        return PushHandler.getInstance().getPushCuid(context);
    }

    public void setCurrentCallback(Context context, String className) {
        PushHandler.getInstance().setCurrentCallback(context, className);
    }

    public String getCurrentCallback(Context context) {
        return PushHandler.getInstance().getCurrentCallback(context);
    }

    public void setUserInfo(Context context, String cuid, String cname, String serviceID) {
        PushHandler.getInstance().setUserInfo(context, cuid, cname, serviceID);
    }


    public JSONObject getUserInfo(Context context) {
        return PushHandler.getInstance().getUserInfo(context);
    }

    public void removeUserInfo(Context context) {
        PushHandler.getInstance().removeUserInfo(context);
    }

    public String getPushJsonData(Context context) {
        return PushHandler.getInstance().getPushJsonData(context);
    }

    public void setPushJsonData(Context context, String pushJsonData) {
        PushHandler.getInstance().setPushJsonData(context, pushJsonData);
    }

    public void removePushJsonData(Context context) {
        PushHandler.getInstance().removePushJsonData(context);
    }

    public String hasPushJsonData(Context context) {
        return PushHandler.getInstance().hasPushJsonData(context);
    }

    /**
     * Only toggles PushLog output; the banner that initPushServer writes with Log.i is not
     * affected.
     */
    public void setPushDebugOn(boolean isDebugOn) {
        PushLog.setDebugOn(isDebugOn);
    }

    /**
     * set user group
     * @param context
     * @param group
     */
    public void registerUserGroup(Context context, String group) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }
        PushHandler.getInstance().registerUserGroup(context, group);
    }

    /**
     * unset user group
     * @param context
     * @param group
     */
    public void unregisterUserGroup(Context context, String group) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }
        PushHandler.getInstance().unregisterUserGroup(context, group);
    }

    /**
     * gcm registration id check
     * @param context
     * @param handler
     */
    public void isGCMTokenChanged(Context context, Handler handler) {
        if (!mIsInitialised) {
            getInstance().initPushServer(context);
        }
        PushHandler.getInstance().isGCMTokenChanged(context, handler);
    }

    /**
     * 서비스등록상태 확인
     * @param context
     */
    public int getPushRegStatus(Context context) {
        String psid = PushUtils.getStringFromStorage("UPNS_PSID", context);

        // A running task takes priority over a stored PSID, so a re-registration in progress
        // reports 1 even when an older PSID exists.
        if (ReceiverService.mPushRegTask != null && ReceiverService.mPushRegTask.getStatus() == AsyncTask.Status.RUNNING) {
            return 1;
        } else {
            // An empty or null stored PSID counts as not registered.
            if (!TextUtils.isEmpty(psid)) {
                return 0;
            } else {
                return 2;
            }
        }
    }

}
