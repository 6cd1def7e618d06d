/*
 * Receives FCM messages and forwards their payload to the app as a local broadcast.
 * onMessageReceived logs the message metadata and takes the string under the data key "message".
 * generateNotification posts to the main looper, parses that string as JSON and requires an "mps"
 * object with "appid". It then sends a package-scoped GCM_MESSAGE_ARRIVED intent carrying the
 * payload and the stored PSID. A static wake lock is acquired just before that broadcast and
 * released just after it. Deleted-message notices send the string "gcm_deleted" through the same
 * path.
 */
package m.client.push.library.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import m.client.push.library.common.PushLog;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {
    public static final String TAG = "GCMIntentService";
    /**
     * Shared by all instances: it is created on demand in setScreenLock and set back to null after
     * each release, so every acquire builds a new lock.
     */
    static PowerManager.WakeLock wakeLock = null;

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        super.onMessageReceived(message);
        if (null != message) {
            message.toString();
        }

        PushLog.i("onMessageReceived", "data : " + message.getData().toString());

        PushLog.i("onMessageReceived", "collapsekey : " + message.getCollapseKey());
        PushLog.i("onMessageReceived", "from : " + message.getFrom());
        PushLog.i("onMessageReceived", "messageid : " + message.getMessageId());
        PushLog.i("onMessageReceived", "msg type : " + message.getMessageType());
        PushLog.i("onMessageReceived", "getTo : " + message.getTo());
        PushLog.i("onMessageReceived", "sentTime : " + message.getSentTime());
        PushLog.i("onMessageReceived", " Ttl : " + message.getTtl());

        // Only the "message" entry of the data map is used; a message without it is logged and
        // dropped with no broadcast.
        String collapseKey = (String) message.getData().get("message");
        if (collapseKey == null) {
            PushLog.i("onMessageReceived", "message data is null.");
            return;
        }
        // The JSON parse here only pretty-prints the payload for the log, indented by 1; a payload
        // that is not JSON is logged as is and still passed on unchanged.
        try {
            JSONObject jsonObjetc = new JSONObject(collapseKey);
            PushLog.i("onMessageReceived", jsonObjetc.toString(1));
        } catch (JSONException e) {
            PushLog.i("onMessageReceived", collapseKey.toString());
        }

        String notiMessage = collapseKey.toString();
        generateNotification(notiMessage);
    }

    @Override
    public void onDeletedMessages() {
        PushLog.i(TAG, "Gcm Received deleted messages notification");
        String message = "gcm_deleted";
        // "gcm_deleted" is not a JSON object, so the JSONObject constructor in
        // generateNotification throws and the exception is printed instead of a broadcast being
        // sent.
        generateNotification(message);
    }

    @Override
    public void onMessageSent(String msgId) {
        PushLog.i(TAG, "Upstream message sent. Id=" + msgId);
    }

    private void generateNotification(final String JsonString) {
        // The work is posted to the main looper, so onMessageReceived returns before the broadcast
        // is built or sent.
        Handler mHandle = new Handler(Looper.getMainLooper());
        mHandle.post(new Runnable() {
            @Override
            public void run() {

                GCMReceiverService sendTask = new GCMReceiverService() {
                    @Override
                    public void taskCompleted(String taskNo, String resultMsg) {
                        PushLog.d("generateNotification", "[generateNotification] task Completed! taskNo : " + taskNo);
                    }
                };

                try {
                    // A null or empty payload ends the runnable with a log line and no broadcast.
                    if (TextUtils.isEmpty(JsonString) == true) {
                        PushLog.d(TAG, "[generateNotification] message is null.");
                        return;
                    }

                    JSONObject data = new JSONObject(JsonString);
                    JSONObject aps = data.optJSONObject("aps");
                    // "mps" and its "appid" are required, because getJSONObject and getString
                    // throw JSONException when the key is missing, which skips the broadcast;
                    // "aps" is optional, since optJSONObject returns null instead.
                    JSONObject mps = data.getJSONObject("mps");
                    String appId = mps.getString("appid");

                    String sendAction = getApplicationContext().getPackageName() + ".GCM_MESSAGE_ARRIVED";
                    PushLog.d("generateNotification", "[generateNotification] sendAction:: " + sendAction + "Body:: " + JsonString);
                    Intent intent = new Intent(sendAction);
                    // The same payload goes out under JSON, message and ORIGINAL_PAYLOAD_STRING,
                    // and as bytes in the platform default charset under ORIGINAL_PAYLOAD_BYTES.
                    intent.putExtra("JSON", JsonString);
                    intent.putExtra("message", JsonString);
                    intent.putExtra("PSID", PushUtils.getStringFromStorage("GCM_PSID", getApplicationContext()));

                    intent.putExtra("ORIGINAL_PAYLOAD_STRING", JsonString);
                    intent.putExtra("ORIGINAL_PAYLOAD_BYTES", JsonString.getBytes());
                    if (PushUtils.higherVersion3dot1()) {
                        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers of apps
                        // that are in the stopped state.
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    }
                    // The wake lock is held only around sendBroadcast; the release follows
                    // straight after, because sendBroadcast does not wait for the receivers to
                    // finish.
                    setScreenLock(true, getApplicationContext());

                    PushUtils.sendBroadcast(getApplicationContext(), intent);

                    setScreenLock(false, getApplicationContext());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * With true, builds the lock if needed and acquires it; with false, releases it only if held
     * and drops the reference. The flags make acquiring turn the screen on dimmed, and
     * ON_AFTER_RELEASE keeps it on briefly after the release.
     */
    private void setScreenLock(boolean lock, Context mcontext) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) mcontext.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "POWER");
        }

        if (lock) {
            wakeLock.acquire();
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;

        }
    }

}
