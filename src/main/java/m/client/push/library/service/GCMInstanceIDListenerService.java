/*
 * Fetches a fresh FCM token when the token is refreshed and registers it with the push server. A
 * one-shot background task reads the sender ID and gets the token for it, then fills a
 * PushServiceInfo with the stored user identity, device details and the token as PSID.
 * PushHandler.sGcmRegType selects either service-only registration or service-and-user
 * registration through an anonymous GCMReceiverService. When that service reports completion, its
 * callback sends a broadcast whose action is prefixed with the app's package name, carrying the
 * task number and result message.
 */
package m.client.push.library.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import m.client.push.library.PushHandler;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.utils.PushUtils;

public class GCMInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    @SuppressLint({"WrongThread", "StaticFieldLeak"})
    public void onTokenRefresh() {
        // FirebaseInstanceId.getToken(sender, scope) blocks and can throw IOException, so the
        // whole refresh runs in an AsyncTask rather than on the calling thread; doInBackground
        // returns null on every path.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    final Context context = getApplicationContext();

                    String gcmSenderId = PushConstants.GCM_SENDER_ID;
                    // Without a configured sender ID no token is requested, nothing is registered
                    // and no broadcast is sent.
                    if (TextUtils.isEmpty(gcmSenderId) == true) {
                        return null;
                    }

                    // The default FirebaseApp is initialised from the application context before
                    // FirebaseInstanceId.getInstance() is used.
                    FirebaseApp.initializeApp(context);
                    FirebaseInstanceId id = FirebaseInstanceId.getInstance();
                    String scope = "FCM";

                    String registrationToken = id.getToken(gcmSenderId, scope);

                    PushServiceInfo info = new PushServiceInfo();
                    // CUID and CNAME fall back to "GUEST" when nothing is stored under those keys.
                    info.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
                    info.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
                    info.setAppId(PushUtils.getAppId(context));
                    info.setDeviceId(PushUtils.getDeviceId(context));
                    info.setPhoneNum(PushUtils.getPhoneNumber(context));
                    info.setPnsid("GCM");
                    // The new token becomes the PSID; GCMReceiverService.registService compares it
                    // with the stored GCM_PSID to choose between register, update and check.
                    info.setPsid(registrationToken);

                    // Any registration type other than REG_SERVICE_ONLY takes the service-and-user
                    // branch.
                    if (PushHandler.sGcmRegType == PushHandler.REG_SERVICE_ONLY) {
                        GCMReceiverService sendTask = new GCMReceiverService() {
                            @Override
                            public void taskCompleted(String taskNo, String resultMsg) {
                                PushLog.d("GCMInstanceIDListenerService", "[GCMInstanceIDListenerService] task Completed! taskNo : " + taskNo);
                                // RESULT carries the task number and RESULT_MSG the message; the
                                // action is scoped by package name so each app gets its own
                                // completion event.
                                Intent localIntent = new Intent(context.getPackageName() + ".REG_PUSHSERVICE_COMPLETELED");
                                localIntent.putExtra("RESULT_MSG", resultMsg);
                                localIntent.putExtra("RESULT", taskNo);
                                PushUtils.sendBroadcast(context, localIntent);
                            }
                        };

                        sendTask.registService(context, info);
                    } else {
                        GCMReceiverService sendTask = new GCMReceiverService() {
                            @Override
                            public void taskCompleted(String taskNo, String resultMsg) {
                                PushLog.d("GCMInstanceIDListenerService", "[GCMInstanceIDListenerService] task Completed! taskNo : " + taskNo);
                                // Same payload as the service-only branch, under a different
                                // action, so listeners can tell the two registration kinds apart.
                                Intent localIntent = new Intent(context.getPackageName() + ".REG_SERVICE_AND_USER_COMPLETELED");
                                localIntent.putExtra("RESULT_MSG", resultMsg);
                                localIntent.putExtra("RESULT", taskNo);
                                PushUtils.sendBroadcast(context, localIntent);
                            }
                        };

                        sendTask.registServiceAndUser(context, info);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            };
        }.execute(null, null, null);
    }
}
