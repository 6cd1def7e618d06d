/*
 * Shows and removes the call status-bar notifications in response to messages sent to this
 * handler. init() creates the single shared instance and its prebuilt notifications once. Callers
 * then send one of the CALL_NOTI_ what codes, passing the caller id as msg.obj for the incoming
 * and in-call states. Id 99 marks registration and id 1 carries the current call. The incoming and
 * in-call cases rebuild the call notification so that it opens the matching activity. A separate
 * method briefly takes a screen wake lock to turn the display on.
 */
package com.landario.mobile.call.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.landario.mobile.call.InCallActivity;
import com.landario.mobile.call.IncommingCallActivity;
import com.landario.smartone.Log;
import com.landario.smartone.R;

public class CallNotiManager extends Handler {
	/**
	 * These are values of msg.what, which handleMessage dispatches on.
	 */
	public static final int CALL_NOTI_REG = 0;
	public static final int CALL_NOTI_INCOMMING = 1;
	public static final int CALL_NOTI_CANCEL = 2;
	public static final int CALL_NOTI_REG_CANCEL = 3;
	public static final int CALL_NOTI_INCALL = 4;

	
	/**
	 * Separate ids let the registration notification and the call notification be posted and
	 * cancelled independently.
	 */
	private final int ID_NOTI_CALL_REG = 99;
	private final int ID_NOTI_CALL = 1;
	
	private static CallNotiManager callNotimanager;
	private Context context;
	private static Notification serviceNoti;
	private static Notification callNoti;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
	
	public CallNotiManager(Context context) {
		this.context = context;
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}
	
	public  static void init(Context context) {
		Log.d();
		// Only the first init() builds anything. Later calls keep the first context and
		// notifications and ignore their argument.
		if(callNotimanager == null) {
			callNotimanager = new CallNotiManager(context);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.landario.smartone.CALL_REGISTER");
			builder.setSmallIcon(R.drawable.icon_smartone_noti).setTicker(context.getString(R.string.call_noti_msg));
			serviceNoti = builder.build();
			
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.call_noti);
		    serviceNoti.contentView = contentView;
		    // FLAG_NO_CLEAR keeps the registration notification from being removed by a clear-all.
		    serviceNoti.flags |= Notification.FLAG_NO_CLEAR;
		    
			NotificationCompat.Builder builder1 = new NotificationCompat.Builder(context, "com.landario.smartone.CALL_REGISTER");
			builder1.setSmallIcon(R.drawable.icon_smartone_noti).setTicker(context.getString(R.string.call_noti_incomming))
			.setVibrate(new long[] { 0, 1500 }).setAutoCancel(true);
			callNoti = builder1.build();
			
			contentView = new RemoteViews(context.getPackageName(), R.layout.public_noti);
			contentView.setTextViewText(R.id.noti_title, context.getString(R.string.call_noti_title));
			contentView.setTextViewText(R.id.noti_text, context.getString(R.string.call_noti_incomming));
		    callNoti.contentView = contentView;
			
		}
	}
	
	/**
	 * Returns null until init() has run.
	 */
	public static CallNotiManager getInst() {
		return callNotimanager;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// The Handler has no Looper argument, so messages are handled on the looper of the thread
		// that first called init().
		NotificationManager notificationManager  = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		switch (msg.what) {
			case CALL_NOTI_REG:
			{
				notificationManager.notify(ID_NOTI_CALL_REG, serviceNoti);
			}
				break;
			case CALL_NOTI_INCOMMING:
			{
				// The old call notification is removed before a new one is posted under the same
				// id, so the new one shows as a fresh notification instead of updating in place.
				notificationManager.cancel(ID_NOTI_CALL);
				
				Intent intent = new Intent(context, IncommingCallActivity.class);
				intent.putExtra("caller_id", (String)msg.obj);
				Log.d("msg.obj="+msg.obj);
				
				// With request code 0 and FLAG_UPDATE_CURRENT, a later incoming call reuses this
				// PendingIntent and only its caller_id extra is replaced. The in-call intent
				// targets another activity, so it gets its own PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						0/* Request code */, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.landario.smartone.CALL_REGISTER");
				callNoti = builder.setSmallIcon(R.drawable.icon_smartone_noti)
						.setContentTitle(context.getString(R.string.call_noti_incomming))
						.setAutoCancel(false)
						.setContentIntent(pendingIntent)
						.build();
				notificationManager.notify(ID_NOTI_CALL, callNoti);
			}
				break;
			case CALL_NOTI_CANCEL:
			{
				notificationManager.cancel(ID_NOTI_CALL);
			}
				break;
			case CALL_NOTI_REG_CANCEL:
			{
				notificationManager.cancel(ID_NOTI_CALL_REG);
			}
				break;
			case CALL_NOTI_INCALL:
			{
				notificationManager.cancel(ID_NOTI_CALL);
				
				Intent intent = new Intent(context, InCallActivity.class);
				intent.putExtra("caller_id", (String)msg.obj);
				Log.d("msg.obj="+msg.obj);
				
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						0 /* Request code */, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.landario.smartone.CALL_REGISTER");
				callNoti = builder.setSmallIcon(R.drawable.icon_smartone_noti)
						.setContentTitle(context.getString(R.string.call_incall))
						.setAutoCancel(false)
						.setContentIntent(pendingIntent)
						.build();
				notificationManager.notify(ID_NOTI_CALL, callNoti);
			}
			break;
			default:
				break;
		}
	}
	
	public void setSystemFullWakeLockAcquire(){
		// Combines a full wake lock with wake-up on acquire and screen-on after release, then
		// masks the partial-lock bit out of the combined value.
		final int FULL_WAKE_LOCK = (PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE)
				& ~PowerManager.PARTIAL_WAKE_LOCK;
		PowerManager.WakeLock wakeLock2 = powerManager.newWakeLock(FULL_WAKE_LOCK, "landario");
		// The lock is acquired and released at once: ACQUIRE_CAUSES_WAKEUP turns the screen on,
		// and ON_AFTER_RELEASE keeps it on for a while after the release.
		wakeLock2.acquire();
		wakeLock2.release();
	}
}
