/*
 * Handles invite intents on the IntentService worker thread: an intent whose extras carry an
 * invite string restarts CallService and reconnects AllLinkManager, following the same steps as
 * FcmService.registerCallService.
 */
package com.landario.mobile.call.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.service.CallService;
import com.landario.mobile.call.tools.DeviceTool;
import com.landario.smartone.Log;
import com.landario.smartone.PermissionActivity;
import com.landario.smartone.PermissionCheck;

// GCM 메시지 수신 및 처리
public class GcmIntentService extends IntentService  {

    public GcmIntentService() {
        // The name labels the single worker thread that runs onHandleIntent for queued intents one
        // at a time.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String inviteUcCall = intent.getExtras().getString("invite");
        Log.i("inviteUcCall : " + inviteUcCall);
        // Any non-null invite value triggers the reconnect; its content is not inspected.
        if (inviteUcCall != null) {
            registerCallService();
        }
    }

    private void registerCallService() {
        // 권한을 체크.
        if (!PermissionCheck.isGrantedPermission(this)) {
            // Without permissions it only opens PermissionActivity and returns, and nothing else
            // from this intent runs.
            startActivity(new Intent(this, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }

        Intent intent = new Intent(this, CallService.class);
        startService(intent);

        SharedPreferences callSetting = getSharedPreferences(Constants.INTENT_PREFERENCES_CALL, Context.MODE_PRIVATE);
        String device_id = DeviceTool.getDeviceUUID(this);
        String server_ip = callSetting.getString(Constants.INTENT_EXTRA_SERVER_IP, "");
        String phone_ip = callSetting.getString(Constants.INTENT_EXTRA_LOCAL_IP, "");
        String userId = callSetting.getString(Constants.INTENT_EXTRA_ID, "");
        String userPw = callSetting.getString(Constants.INTENT_EXTRA_PW, "");

        Log.i("call service 재접속 : " + userId + ", " + phone_ip);
        AllLinkManager allLinkManager = AllLinkManager.getInstance();

        // startService runs only when startSDK succeeds on the stored local address; missing
        // preference entries are passed as empty strings.
        if (allLinkManager.startSDK(phone_ip)) {
            if (allLinkManager.startService(server_ip, userId, userPw, device_id)) {
                Log.i("AllLinkManger Push INIT SUCCESS...");

            } else {
                Log.i("AllLinkManger INIT FAIL...");
            }
        }
    }
}
