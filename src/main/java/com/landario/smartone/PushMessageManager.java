/*
 * Handles a delivered push notification. It reads the "JSON" payload and "PUSH_TYPE" from the
 * launching intent, adds the type to the payload under "ns", and hands the result to the push
 * library. If the library's g_strExtWNIClassPackageName is null, the app is treated as not yet
 * initialized: payload, type and a START status are stored as shared variables, and app
 * initialization runs from this activity. Otherwise the notification goes to the web page of the
 * topmost activity as an onReceiveNotification call, and this activity finishes.
 */
package com.landario.smartone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;
import m.client.library.addon.popup.AlertDialogHistoryManager;
import m.client.push.library.PushManager;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageManager extends Activity {

    private CommonLibHandler mCommLibHandle = CommonLibHandler.getInstance();
    private PushManager mPushManager = PushManager.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Closes any alert dialog the library is tracking before this activity is set up.
		AlertDialogHistoryManager.dismissDialog();

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        
        String jsonData = intent.getStringExtra("JSON");
        String pushType = intent.getStringExtra("PUSH_TYPE");

        // If the payload does not parse as JSON, the exception is only printed and jsonData keeps
        // its original text, without the "ns" key.
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            jsonObj.put("ns", pushType);

            jsonData = jsonObj.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        mPushManager.setPushJsonData(this, jsonData);
        
        // A null package name is the test for a cold start, in which this activity also performs
        // app initialization instead of forwarding the message.
        if (mCommLibHandle.g_strExtWNIClassPackageName == null) {
            Log.d("PushMessageManager Process App Init!!");

            CommonLibUtil.setVariable("payload",jsonData);
            CommonLibUtil.setVariable("push-type",pushType);
            CommonLibUtil.setVariable("status", "START");

            // WebView remote debugging is turned on only for debuggable builds on KitKat or later,
            // where the API exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            mCommLibHandle.processAppInit(this);
            CommonLibUtil.setDefaultTabAnimation(0, 0, "", this);
        } else {
            Log.d("Action Move Push Activity!!" + jsonData);

            final String payloadVal = jsonData;
            final String pushTypeVal = pushType;
            // Values are captured into finals now, so the runnable sees them as they were at this
            // moment; isRunningAppVal later chooses the ACTIVE or BACKGROUND status.
            final boolean isRunningAppVal = PushUtils.isRunningPushApps(this);
            final Activity activity = ActivityHistoryManager.getInstance().getTopActivity();
            // WebView calls must run on the UI thread of the activity that owns the view, so the
            // delivery is posted to that activity.
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    try {
                        // Builds, for example,
                        // {"payload":{...,"ns":"<type>"},"type":"<type>","status":"ACTIVE"}. If
                        // payloadVal is not valid JSON, the JSONException is caught and nothing is
                        // delivered.
                        JSONObject resultJson = new JSONObject();

                        resultJson.put("payload", new JSONObject(payloadVal));
                        resultJson.put("type", pushTypeVal);

                        if (isRunningAppVal) {
                            resultJson.put("status", "ACTIVE");
                        } else {
                            resultJson.put("status", "BACKGROUND");
                        }

                        if (activity instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) activity;
                            int type = mainActivity.getActivityType();
                            // Only a MainActivity of type 0 receives the script; other types drop
                            // the notification silently.
                            if (type == 0) {
                                String script = "onReceiveNotification(" + resultJson.toString() + ")";
                                // evaluateJavascript exists from KitKat on. Older versions load a
                                // javascript: URL instead, escaping % as %25 so that URL decoding
                                // leaves the JSON text unchanged.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    mainActivity.getWebView().evaluateJavascript(script, null);
                                } else {
                                    mainActivity.getWebView().loadUrl("javascript:" + script.replace("%", "%25"));
                                }
                            }
                        } else {
                            Log.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                };
            });

            // Finishes right away. The script runs later on the other activity's thread, and the
            // cold-start branch does not finish here.
            this.finish();
        }
    }
}
