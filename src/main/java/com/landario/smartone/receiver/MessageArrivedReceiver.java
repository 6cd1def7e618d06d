/*
 * Turns an incoming push broadcast into either a JavaScript call in the app's web view or a system
 * notification. onReceive tags every message as GCM and hands it to createNotificationIfNecessary,
 * which first checks whether the app is running. If it is, only messages whose mps.ext text
 * mentions both command and emergencyReport go on: they are sent straight into the top
 * MainActivity's web view, or, from another screen, the app moves to the push page and sends them
 * one second later. Otherwise createGcmNotification posts a notification whose tap opens
 * PushMessageManager, and createExtPushMessage builds the popup text added to the payload.
 */
package com.landario.smartone.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.landario.smartone.Log;
import com.landario.smartone.PushMessageManager;
import com.landario.smartone.R;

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

public class MessageArrivedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("action=" + intent.getAction());
		// The type is fixed to GCM here, and GCM is the only type for which the not-running branch
		// posts a notification.
		createNotificationIfNecessary(context, intent, "GCM");
		
	}
	
	public void createNotificationIfNecessary(Context context, Intent intent, String type) {
		try {
			// Both conditions must hold for the in-app path; any other case, including a null
			// package name, falls to the notification branch.
			if(CommonLibHandler.getInstance().g_strExtWNIClassPackageName != null && PushUtils.isRunningPushApps(context)) {
				Log.d("프로그램이 동작중일 경우.");
				
				Bundle bd = intent.getExtras();
				if(bd == null) {
					Log.w("bundle is null.");
					return;
				}
				
				String strMessage = bd.getString("message");
				Log.d("message=" + strMessage);
				if(strMessage != null) {
					JSONObject recvJsonObj = new JSONObject(strMessage);
					// The flag is set by a plain substring test, so an ext such as
					// {"command":"emergencyReport"} qualifies, and so does any text that merely
					// contains both words.
					boolean isExistPushInfoExt = false;
					String mps_ext = "";
					
					// A malformed mps or ext is only printed; the message then counts as
					// non-emergency and is dropped below.
					try {
						if(recvJsonObj.has("mps")) {
							JSONObject mpsObj = recvJsonObj.getJSONObject("mps");
							if(mpsObj.has("ext")) {
								mps_ext = mpsObj.getString("ext");
								if(mps_ext.contains("command") && mps_ext.contains("emergencyReport")) {
									isExistPushInfoExt = true;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					MainActivity topAct = null;
					// 현재 최상위 Activity Instance 가져오기
					Activity actInstance = ActivityHistoryManager.getInstance().getTopActivity();
					Log.d("isExistCommand=" + isExistPushInfoExt);
					
					// 현재 액티비티가 MainActivity (액티비티 아님, MainActivity 자체임.) 일 경우
					if(actInstance instanceof MainActivity) {
						topAct = (MainActivity)actInstance;
						// With a null web view nothing is delivered and the method ends silently.
						if(topAct.getWebView() != null) {
							
							if(isExistPushInfoExt == true) {
								JSONObject obj = new JSONObject();
								obj.put("payload", new JSONObject(strMessage));
								obj.put("type", type); // GCM/APNS
								obj.put("status", "ACTIVE");
								
								// The flag can only be true when ext contains "command", so ext is
								// non-empty and this test always passes at this point.
								if(!mps_ext.equals("")) {
									obj.put("extData", mps_ext);
									obj.put("extMessage", createExtPushMessage(context, mps_ext));
								}
								// The JSON text is spliced in as a JavaScript object literal, so
								// the page's onReceiveNotification receives payload, type, status,
								// extData and extMessage as fields.
								topAct.getWebView().loadUrl("javascript:onReceiveNotification(" + obj.toString() + ")");
							} else {
								Log.d("Not emergency. return.");
								return;
							}
						}
					} else if(actInstance instanceof AbstractActivity) {
						
						if(isExistPushInfoExt == false) {
							Log.d("Not emergency. return.");
							return;
						}
						
						// PUSH_YN and PUSH_DATA are stored for the page that actionMoveActivity
						// opens; the obj built here carries no extData or extMessage fields.
						CommonLibUtil.setVariable("PUSH_YN", "Y");
						final JSONObject obj = new JSONObject();
						obj.put("payload", new JSONObject(strMessage));
						obj.put("type", type); // GCM/APNS
						obj.put("status", "ACTIVE");
						CommonLibUtil.setVariable("PUSH_DATA", mps_ext);
						
						Parameters params = new Parameters();
						params.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/LCMX_push_01_01.html");
						params.putParam("ORIENT_TYPE", "PORT");
						// Moves to the push HTML page in portrait orientation; the arguments 7 and
						// DEFALUT are passed as they stand.
						Controller.getInstance().actionMoveActivity(LibDefinitions.libactivities.ACTY_MAIN, 7, actInstance, "DEFALUT", params);
						
						// The Handler is bound to the thread running onReceive. The one-second
						// delay lets the moved-to MainActivity reach the top of the history before
						// the call; if it has not, only a stack trace is logged.
						Handler h = new Handler();
						h.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// 현재 최상위 Activity Instance 가져오기
								Activity topAct = ActivityHistoryManager.getInstance().getTopActivity();
								Log.d("topAct=" + topAct.toString());
								if(topAct instanceof MainActivity) {
									MainActivity act = (MainActivity)topAct;
									act.getWebView().loadUrl("javascript:onReceiveNotification(" + obj.toString() + ")");
								} else {
									Log.printStackTrace();
								}
							}
						}, 1000);
					}
				}
			} else {
				Log.d("프로그램이 동작중이 아닐 경우.");
				if(type.equals("GCM")) {
					createGcmNotification(context, intent);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects message JSON with aps.alert and mps.seqno; a missing key or a non-numeric seqno
	 * throws to the caller, which prints it.
	 */
	public void createGcmNotification(Context context, Intent intent) throws Exception {
		Bundle bundle = intent.getExtras();
		
		if(bundle == null) {
			Log.w("bundle is null.");
			return;
		}
		
		String message = bundle.getString("message");
		Log.d("message=" + message);
		if(message == null) {
			Log.w("message is null.");
			return;
		}

		JSONObject jsonObj = new JSONObject(message);
		JSONObject apsObj = jsonObj.getJSONObject("aps");
		JSONObject mpsObj = jsonObj.getJSONObject("mps");
		String alertMessage = apsObj.getString("alert");
		String pushNo = mpsObj.getString("seqno");
		String ext = "";
		if(mpsObj.has("ext")) {
			ext = mpsObj.getString("ext");
		}
		
		final String APP_NAME = context.getString(R.string.app_name);
		final Context _ctx = context;
		
		// seqno serves as both the PendingIntent request code and the notification id. Each push
		// number therefore gets its own notification and click extras, while a repeated number
		// replaces the earlier one.
		int notificationId = Integer.parseInt(pushNo);
		
		Intent clickIntent = new Intent(_ctx.getApplicationContext(), PushMessageManager.class);
		clickIntent.putExtra("JSON", jsonObj.toString());
		clickIntent.putExtra("EXT", ext);
		clickIntent.putExtra("PUSH_TYPE", "GCM");
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
		// request code, so a tap always opens the latest JSON.
		PendingIntent sender = PendingIntent.getActivity(_ctx, notificationId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager notifManager = (NotificationManager)_ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Notification notification = new NotificationCompat.Builder(_ctx.getApplicationContext(), "com.landario.smartone")
				.setAutoCancel(true)
				.setContentIntent(sender)
				.setSmallIcon(R.drawable.icon_smartone_noti)
				.setTicker(APP_NAME)
				.setSound(defaultSound)
				.build();

        String str_message = message;
		// An empty alert falls back to the whole raw JSON message text.
		if(!"".equals(alertMessage)) str_message = alertMessage;
        
		RemoteViews notiView = new RemoteViews(_ctx.getPackageName(), R.layout.public_noti);

        notiView.setTextViewText(R.id.noti_title, _ctx.getString(R.string.call_noti_title));
		notiView.setTextViewText(R.id.noti_text, str_message);

        // The custom RemoteViews layout replaces the default content view, so the shown title and
        // text come from the layout rather than from the builder.
        notification.contentView = notiView;
		
		// The tag "gcm" together with the id identifies this notification, so a later notify with
		// the same pair replaces it.
		notifManager.notify("gcm", notificationId, notification);
	}
	
	/**
	 * Returns the emergency text by default. Only an ext whose command is accessReport and whose
	 * object parses as JSON gets the access text, with {{0}} and {{1}} replaced by guestName and
	 * accessPlace (for example guestName A and accessPlace Gate 1). Any parse error or missing key
	 * keeps the default text.
	 */
	private String createExtPushMessage(Context ctx, String jsonStr) {
		String emergencyPopupMessageText = ctx.getString(R.string.noti_emergency);
		
		try {
			JSONObject pushInfoJson = new JSONObject(jsonStr);
			if(pushInfoJson.has("object")) {
				String objectStr = pushInfoJson.getString("object");
				JSONObject objectJson = new JSONObject(objectStr);
				
				if(pushInfoJson.has("command")) {
					String commandStr = pushInfoJson.getString("command");
					if(commandStr.equals("accessReport")) {
						emergencyPopupMessageText = ctx.getString(R.string.str_access_push_message);
						emergencyPopupMessageText = emergencyPopupMessageText.replace("{{0}}", objectJson.getString("guestName")).replace("{{1}}", objectJson.getString("accessPlace"));
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return emergencyPopupMessageText;
	}
}
