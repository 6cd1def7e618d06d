/*
 * Receives Firebase data messages and routes them by content. A message with an "mps" JSON entry
 * whose ext.object has an emergencyReason goes to startEmergencyScreen. That method hands a JSON
 * notification to the top web view, or moves another screen to the push page and delivers it after
 * a delay, or posts a system notification when the app is not running. A message carrying "invite"
 * instead restarts CallService and reconnects AllLinkManager with the address and credentials kept
 * in the call_info preferences, the same file onNewToken writes the token into.
 */
package com.landario.mobile.call.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.JsonWriter;
import android.widget.RemoteViews;

import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.service.CallService;
import com.landario.mobile.call.tools.DeviceTool;
import com.landario.smartone.Log;
import com.landario.smartone.PermissionActivity;
import com.landario.smartone.PermissionCheck;
import com.landario.smartone.PushMessageManager;
import com.landario.smartone.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

// FCM 메시지 수신 및 처리, 토큰
public class FcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.i("remoteMessage : " + remoteMessage.toString());
        // Only data payloads are processed; a message whose data map is empty is logged and
        // otherwise dropped.
        if (remoteMessage.getData().size() > 0) {
            Log.i("getData : " + remoteMessage.getData());

            Map<String, String> map = remoteMessage.getData();

            // An mps entry takes precedence, so a message holding both mps and invite never
            // reconnects the call service.
            if (map.containsKey("mps")) {
                try {
                    // The mps value and its ext field are both JSON text parsed here; a parse
                    // error or a missing object field ends in the catch below, and nothing is
                    // shown.
                    JSONObject jsonMPS = new JSONObject(map.get("mps"));

                    if (jsonMPS.has("ext")) {
                        JSONObject jsonObject = new JSONObject(jsonMPS.getString("ext"));
                        if (jsonObject.has("object")) {
                            JSONObject jsonObject2 = jsonObject.getJSONObject("object");
                            // getString throws when emergencyReason is absent, which also lands in
                            // the catch, so only messages that carry the field reach
                            // startEmergencyScreen.
                            String emReason = jsonObject2.getString("emergencyReason");
                            if (emReason != null) {
                                // Passes the whole mps object, whose ext is still a string, not
                                // the parsed inner object.
                                startEmergencyScreen(jsonMPS);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(e);
                }
            } else {
                String strInviteUcCall = remoteMessage.getData().get("invite");
                // Only the presence of invite matters; its value is not read further.
                if (strInviteUcCall != null) {
                    registerCallService();
                }
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // 새 푸시 토큰 저장
        SharedPreferences sharedPreferences
                = this.getSharedPreferences(Constants.INTENT_PREFERENCES_CALL, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in this process see the new token immediately.
        editor.putString(Constants.INTENT_EXTRA_TARGET_PUSH_TOKEN, token);
        editor.apply();
    }

    /**
     * Without granted permissions it only opens PermissionActivity and returns, starting neither
     * the service nor the SDK. Otherwise it starts CallService, then starts the SDK on the stored
     * local address and, only if that succeeds, signs in with the stored server address, id,
     * password and device UUID; a false from startSDK is not logged.
     */
    private void registerCallService() {
        // 권한을 체크.
        if (!PermissionCheck.isGrantedPermission(this)) {
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service
            // context rather than from an activity.
            startActivity(new Intent(this, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }

        Intent intent = new Intent(this, CallService.class);
        startService(intent);

        SharedPreferences callSetting = getSharedPreferences(Constants.INTENT_PREFERENCES_CALL, Context.MODE_PRIVATE);
        String device_id = DeviceTool.getDeviceUUID(this);
        // Entries never saved read back as empty strings and are passed on unchanged to the SDK
        // calls below.
        String server_ip = callSetting.getString(Constants.INTENT_EXTRA_SERVER_IP, "");
        String phone_ip = callSetting.getString(Constants.INTENT_EXTRA_LOCAL_IP, "");
        String userId = callSetting.getString(Constants.INTENT_EXTRA_ID, "");
        String userPw = callSetting.getString(Constants.INTENT_EXTRA_PW, "");

        Log.i("call service 재접속 : " + userId + ", " + phone_ip);
        AllLinkManager allLinkManager = AllLinkManager.getInstance();

        if (allLinkManager.startSDK(phone_ip)) {
            if (allLinkManager.startService(server_ip, userId, userPw, device_id)) {
                Log.i("AllLinkManger Push INIT SUCCESS...");

            } else {
                Log.i("AllLinkManger INIT FAIL...");
            }
        }
    }

    // 비상 푸시를 화면(웹뷰) 또는 알림으로 전달
    public void startEmergencyScreen(JSONObject jsonObject) {

        try {


            // The app counts as running only when the library has its extension package name set
            // and PushUtils reports the push app running; otherwise the message becomes a system
            // notification through createGcmNotification.
            if (CommonLibHandler.getInstance().g_strExtWNIClassPackageName != null && PushUtils.isRunningPushApps(this)) {
                Log.d("프로그램이 동작중일 경우.");

                Log.i("jsonObject=" + jsonObject.toString());

                // extData is the raw ext string, kept as text rather than parsed.
                String extData = "";
                try {
                    if (jsonObject.has("ext")) {
                        extData = jsonObject.getString("ext");
                    }
                } catch (JSONException e) {
                    Log.e(e);
                }


                // Wraps that string as {"mps":{"ext":"<ext text>"}}; because ext is written as a
                // string value, an ext of {"command":"x"} ends up escaped inside quotes, not as a
                // nested object.
                StringWriter sw = new StringWriter();
                JsonWriter writer = new JsonWriter(sw);

                try {
                    writer.beginObject();
                    writer.name("mps");
                    writer.beginObject();
                    writer.name("ext");
                    writer.value(extData);

                    writer.endObject();
                    writer.endObject();
                    writer.close();
                } catch (IOException e) {
                    Log.e(e);
                }

                // If the written text cannot be parsed, an empty payload is used instead of
                // abandoning the delivery.
                JSONObject payloadObject = null;
                try {
                    payloadObject = new JSONObject(sw.toString());
                } catch (JSONException e) {
                    payloadObject = new JSONObject();
                }

                Log.i("payloadObject=" + payloadObject.toString());

                if (jsonObject != null) {
                    boolean isExistCommand = false;
                    String extData2 = "";

                    // command is matched with contains, so any command text that includes
                    // emergencyReport counts; a missing or unparsable ext leaves isExistCommand
                    // false, and nothing is delivered.
                    try {
                        if (jsonObject.has("ext")) {
                            JSONObject ext = new JSONObject(jsonObject.getString("ext"));
                            if (ext.has("command")) {
                                extData2 = ext.getString("command");
                                Log.i("extData=" + extData2);
                                if (extData2.contains("emergencyReport")) {
                                    isExistCommand = true;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // The screen on top selects the route: a MainActivity with a web view gets the
                    // notification directly, any other AbstractActivity is first moved to the push
                    // page, and a MainActivity without a web view or any other top activity,
                    // including none, receives nothing.
                    final Activity topAct = ActivityHistoryManager.getInstance().getTopActivity();
                    Log.d("isExistCommand=" + isExistCommand);
                    final JSONObject tempJSON = new JSONObject();
                    if (topAct instanceof MainActivity) {
                        if (((MainActivity) topAct).getWebView() != null) {
                            if (isExistCommand == false) {
                                Log.d("Not emergency. return.");
                                return;
                            }
                            tempJSON.put("payload", payloadObject);
                            tempJSON.put("type", "GCM");
                            tempJSON.put("status", "ACTIVE");
                            if (!extData2.equals("")) {
                                tempJSON.put("extData", extData2);
                                tempJSON.put("extMessage", createExtPushMessage(this, extData2));
                            }
                            ((MainActivity) topAct).getWebView().post(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) topAct).getWebView().loadUrl("javascript:onReceiveNotification(" + tempJSON.toString() + ")");

                                }
                            });
                        }
                    } else {
                        if (topAct instanceof AbstractActivity) {
                            if (isExistCommand == false) {
                                Log.d("Not emergency. return.");
                                return;
                            }
                            // PUSH_YN and PUSH_DATA are stored through CommonLibUtil for the push
                            // page; the JSON in this branch carries no extData or extMessage.
                            CommonLibUtil.setVariable("PUSH_YN", "Y");
                            tempJSON.put("payload", payloadObject);
                            tempJSON.put("type", "GCM");
                            tempJSON.put("status", "ACTIVE");
                            CommonLibUtil.setVariable("PUSH_DATA", extData2);

                            Parameters params = new Parameters();
                            // The target page is resolved under the library's web HTML directory
                            // and opened in portrait.
                            params.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/LCMX_push_01_01.html");
                            params.putParam("ORIENT_TYPE", "PORT");
                            Controller.getInstance().actionMoveActivity(LibDefinitions.libactivities.ACTY_MAIN, 7, topAct, "DEFALUT", params);

                            // 화면 이동 후 새 최상위 화면에 알림 전달
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            // After 1000 ms the top activity is looked up again; if the move has
                            // not produced a MainActivity by then, only a stack trace is logged
                            // and the notification is not delivered.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Activity newtopAct = ActivityHistoryManager.getInstance().getTopActivity();
                                    Log.d("topAct=" + newtopAct.toString());
                                    if (newtopAct instanceof MainActivity) {

                                        MainActivity currentActivity = ((MainActivity) newtopAct);
                                        currentActivity.getWebView().loadUrl("javascript:onReceiveNotification(" + tempJSON.toString() + ")");
                                    } else {
                                        com.landario.smartone.Log.printStackTrace();
                                    }

                                }
                            }, 1000);

                        }
                    }

                }
            } else {
                Log.d("프로그램이 동작중이 아닐 경우.");
                // Any exception from createGcmNotification, including a senddate that cannot
                // become an int, is caught and printed by the outer catch.
                createGcmNotification(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds a system notification whose tap opens PushMessageManager with the mps-wrapped
     * payload. The notification text is the emergencyReason from ext.object, and the number
     * derived from senddate serves as both the PendingIntent request code and the notification id.
     */
    public void createGcmNotification(JSONObject jsonObject) throws Exception {
        String extData = "";
        if (jsonObject.has("ext"))
            extData = jsonObject.getString("ext");

        String emReason = "";
        String rand = "1";
        try {
            // If ext is missing or not valid JSON, the catch skips the senddate read too. emReason
            // then stays "" and rand stays "1".
            JSONObject ext = new JSONObject(jsonObject.getString("ext"));
            if (ext.has("object")) {
                JSONObject object = ext.getJSONObject("object");
                if (object.has("emergencyReason")) {
                    emReason = object.getString("emergencyReason");
                }
            }

            if (jsonObject.has("senddate")) {
                rand = jsonObject.getString("senddate");
                // Drops the first four characters: a senddate of "1234567890" gives "567890",
                // which parseInt below turns into 567890. A senddate shorter than four characters
                // throws StringIndexOutOfBoundsException, which this catch does not handle.
                rand = rand.substring(4);
                Log.d("seqNo=" + rand);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String appName = getString(R.string.app_name);

        String extData2 = "";
        try {
            if (jsonObject.has("ext")) {
                extData2 = jsonObject.getString("ext");
            }
        } catch (JSONException e) {
            Log.e(e);
        }
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        try {
            writer.beginObject();
            writer.name("mps");
            writer.beginObject();
            writer.name("ext");
            writer.value(extData2);
            writer.endObject();
            writer.endObject();

            writer.close();
        } catch (IOException e) {
            Log.e(e);
        }

        JSONObject payloadObject = null;
        try {
            payloadObject = new JSONObject(sw.toString());
        } catch (JSONException e) {
            payloadObject = new JSONObject();
        }


        // PushMessageManager receives the wrapped payload as JSON, the raw ext text as EXT and the
        // fixed type GCM; SINGLE_TOP with CLEAR_TOP reuses an existing instance at the top instead
        // of stacking a new one.
        Intent notiIntent = new Intent(getApplicationContext(),
                PushMessageManager.class);
        notiIntent.putExtra("JSON", payloadObject.toString());
        notiIntent.putExtra("EXT", extData);
        notiIntent.putExtra("PUSH_TYPE", "GCM");
        notiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Messages without senddate all use id 1, so each one replaces the previous notification
        // and FLAG_UPDATE_CURRENT swaps in the new extras; a remaining senddate that is not a
        // valid int throws NumberFormatException to the caller.
        PendingIntent contentIntent = PendingIntent.getActivity(this, Integer.parseInt(rand), notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android 8 and later the notification appears only if a channel with this id has been
        // created.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.landario.smartone.EMERGENCY")
                .setAutoCancel(true).setContentIntent(contentIntent).setSmallIcon(R.drawable.icon_smartone_noti).setTicker(appName).setSound(soundUri).build();

        // The custom layout replaces the standard content view; its text is emReason, which is
        // empty when ext.object lacks emergencyReason.
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.public_noti);
        remoteViews.setTextViewText(R.id.noti_title, getString(R.string.call_noti_title));
        remoteViews.setTextViewText(R.id.noti_text, emReason);
        notification.contentView = remoteViews;
        // With tag "gcm" plus the id, only a notification with the same tag and id is replaced.
        notificationManager.notify("gcm", Integer.parseInt(rand), notification);
    }

    // 출입 알림(accessReport)이면 방문자/장소가 담긴 메시지, 아니면 기본 비상 메시지
    private String createExtPushMessage(Context ctx, String strExtData) {
        // Starts from the generic emergency text and keeps it when the argument is not JSON, has
        // no object field, or has a command other than exactly accessReport; any exception,
        // including a missing guestName or accessPlace, also leaves the generic text.
        String strMsg = ctx.getString(R.string.noti_emergency);
        try {
            JSONObject extObj = new JSONObject(strExtData);
            if (extObj.has("object")) {
                // object may be a nested JSON object or a string holding JSON; getString returns
                // its text in either case, which is then parsed again.
                JSONObject objectObj = new JSONObject(extObj.getString("object"));
                if (extObj.has("command") &&
                        extObj.getString("command").equals("accessReport")) {
                    strMsg = ctx.getString(R.string.str_access_push_message);
                    // Example: for guestName "Guest A" and accessPlace "Lobby", {{0}} in
                    // str_access_push_message becomes "Guest A" and {{1}} becomes "Lobby".
                    strMsg = strMsg.replace("{{0}}", objectObj.getString("guestName"))
                            .replace("{{1}}", objectObj.getString("accessPlace"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMsg;
    }

}
