/*
 * Routes broadcasts for a CallService: app call-state events drive the call screens,
 * notifications, audio mode and a call log entry; phone-state broadcasts register a listener that
 * drops the app call when a cellular call rings or goes off-hook; connectivity changes trigger a
 * re-registration attempt; and Wi-Fi RSSI changes start or stop a polling loop. onReceive
 * refreshes the static WifiManager and ConnectivityManager before dispatching, and the static
 * polling callback reads those same fields. From a ring or dial until the disconnect, the instance
 * keeps a running sum of states and the start time, which addDBCallLog turns into a log row and
 * then resets.
 */
package com.landario.mobile.call.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.landario.mobile.call.CallBaseActivity;
import com.landario.mobile.call.CallParse;
import com.landario.mobile.call.InCallActivity;
import com.landario.mobile.call.IncommingCallActivity;
import com.landario.mobile.call.OutgoingCallActivity;
import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.database.CLogDBManager;
import com.landario.mobile.password.PasswordActivity;
import com.landario.smartone.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallServiceBReceiver extends BroadcastReceiver {
	/**
	 * Wi-Fi signal level in dBm. The polling callback stops the call service when the connection's
	 * RSSI is below this value, so -90 triggers it and -87 does not.
	 */
	public static final int RSSI_STRENGTH_LIMIT = -87;
	public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE";
	private CallService mCallService;
	/**
	 * Static so the static polling callback can reach them. They are set by each onReceive, so the
	 * callback depends on at least one broadcast having arrived first.
	 */
	private static WifiManager mWifiManager;
	private static ConnectivityManager mConnMgr;
	private static WifiInfo mWifiInfo;
	
	/**
	 * Running sum of the states received up to and including the in-call state since the last log
	 * write. addDBCallLog reads it and clears it.
	 */
	private int mFinalCallStateInteger = 0;
	/**
	 * Formatted time of the latest ring or dial, stored in the log row. It is null after each log
	 * write.
	 */
	private String mOccurCallTime = null;
	/**
	 * Created once and reused across PHONE_STATE broadcasts. removePhoneStateListener clears it.
	 */
	private PhoneStateListener mPhoneStateListener = null;

	public CallServiceBReceiver(CallService callService) {
		this.mCallService = callService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("action =" + intent.getAction());
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The custom action carries app call events and the other three are system broadcasts. Any
		// other action is only logged.
		if ("com.landario.mobile.call.CALL_STATE_TRIDEL".equals(intent.getAction())) {
			changeCallState(context, intent);
		} else if (ACTION_PHONE_STATE.equals(intent.getAction())) {
			changePhoneState(context);
		} else if (ACTION_CONNECTIVITY_CHANGE.equals(intent.getAction())) {
			changeNetworkState();
		} else if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
			changeWifiState();
		}
	}

	private void changeCallState(Context context, Intent intent) {
		// A missing call_state extra falls back to state 4, and a missing name falls back to the
		// literal text "null" as the caller.
		int state = intent.getExtras().getInt("call_state", 4);
		String callerId = intent.getExtras().getString("call_name", "null");
		Message msg = null;
		Log.d("state=" + state);
		
		// accumulate the states up to "calling" to classify the call log entry later
		if (state <= AllLinkManager.CALL_INCALL) {
			mFinalCallStateInteger += state;
		}
		
		switch (state) {
			// Incoming call: record the time, wake the screen, post a notification carrying the
			// caller, then open the ringing screen.
			case AllLinkManager.CALL_INCOMMING:
				setOccurCallLogTime();
				
				CallNotiManager.getInst().setSystemFullWakeLockAcquire();
				msg = new Message();
				msg.what = CallNotiManager.CALL_NOTI_INCOMMING;
				msg.obj = callerId;
				CallNotiManager.getInst().sendMessage(msg);
				
				startAct(context, IncommingCallActivity.class, callerId);
				break;

			case AllLinkManager.CALL_OUTGOINGCALL:
				setOccurCallLogTime();
				startAct(context, OutgoingCallActivity.class, callerId);
				break;

			// Answered call: switch the audio, close the ring and dial screens so only the in-call
			// screen remains, then update the notification.
			case AllLinkManager.CALL_INCALL:
				setCallVoice(context, state);

				// finish IncommingCallActivity
				CallBaseActivity.clearOneAct(IncommingCallActivity.class.getSimpleName().toString());
				CallBaseActivity.clearOneAct(OutgoingCallActivity.class.getSimpleName().toString());
				startAct(context, InCallActivity.class, callerId);
				
				msg = new Message();
				msg.what = CallNotiManager.CALL_NOTI_INCALL;
				msg.obj = callerId;
				CallNotiManager.getInst().sendMessage(msg);
				break;

			// Disconnect: restore the audio and write the log row before the state is cleared.
			// Then cancel the notification and close the four call-related screens, including the
			// password screen.
			case AllLinkManager.CALL_DISCONNECT:
				setCallVoice(context, state);

				String userId = CallParse.convertCallID(callerId);
				addDBCallLog(userId);

				CallNotiManager.getInst().sendEmptyMessage(CallNotiManager.CALL_NOTI_CANCEL);

				// finish InCallActivity
				CallBaseActivity.clearOneAct(InCallActivity.class.getSimpleName().toString());
				CallBaseActivity.clearOneAct(IncommingCallActivity.class.getSimpleName().toString());
				CallBaseActivity.clearOneAct(OutgoingCallActivity.class.getSimpleName().toString());
				CallBaseActivity.clearOneAct(PasswordActivity.class.getSimpleName().toString());
				break;

			case AllLinkManager.REG_STATE_SUCESS:
				CallNotiManager.getInst().sendEmptyMessage(CallNotiManager.CALL_NOTI_REG);
				break;

			case AllLinkManager.REG_STATE_FAIL:
				CallNotiManager.getInst().sendEmptyMessage(CallNotiManager.CALL_NOTI_REG_CANCEL);
				break;

			// Both media events are re-broadcast under a separate action, and the value of the
			// media_start extra tells them apart.
			case AllLinkManager.MEDIA_START:
				Intent mediaIntent = new Intent("com.landario.mobile.call.MEDIA_STATE_TRIDEL");
				mediaIntent.putExtra("media_start", "media_start");
				context.sendBroadcast(mediaIntent);
				break;
			case AllLinkManager.MEDIA_DATA_START:
				Intent mediaIntent1 = new Intent("com.landario.mobile.call.MEDIA_STATE_TRIDEL");
				mediaIntent1.putExtra("media_start", "media_data_start");
				context.sendBroadcast(mediaIntent1);
				break;
		}
	}

	/**
	 * Stops call-state callbacks and drops the listener, so a later PHONE_STATE broadcast builds a
	 * new one. It does nothing when no listener exists.
	 */
	public void removePhoneStateListener(Context context) {
		if (mPhoneStateListener != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}
	}

	private void changePhoneState(Context context) {
		// 전화가 오면 민감해져야 하는 listen 처리를 한다.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// One listener per receiver is registered on PHONE_STATE broadcasts. It drops the app
			// call when a cellular call rings or is answered.
			if (mPhoneStateListener == null) {
				mPhoneStateListener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						// 전화가 걸려 왔다면...
						if (TelephonyManager.CALL_STATE_RINGING == state) {
							AllLinkManager.getInstance().disconnectCall();
						} else if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
							AllLinkManager.getInstance().disconnectCall();
						}
					}
				};
			}
			// listen runs on every PHONE_STATE broadcast and registers the same listener object
			// again.
			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void changeNetworkState() {
		try {
			// CALL_NOTI_REG_CANCEL is sent on every connectivity change, even when no network is active.
			CallNotiManager.getInst().sendEmptyMessage(CallNotiManager.CALL_NOTI_REG_CANCEL);
			// With no active network, the method ends after the cancel message.
			NetworkInfo info = mConnMgr.getActiveNetworkInfo();
			if (info != null) {
				Log.d(info.getTypeName() + ", " + info.getSubtypeName());
				int type = info.getType();

				SharedPreferences pref = mCallService.getSharedPreferences("call_info", Context.MODE_PRIVATE);

				// Reconnects only when the stored network_state flag is true and the active
				// network is Wi-Fi, WiMAX or mobile. The credentials and server address come from
				// the call_info preferences, and each defaults to an empty string.
				if (pref.getBoolean("network_state", false) && (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_MOBILE)) {
					Log.d("type=" + type);
					String id = pref.getString("id", "");
					String passwd = pref.getString("passwd", "");
					String server = pref.getString("server_ip", "");
					CallConnectManager cm = new CallConnectManager(mCallService.getApplicationContext(), server, id, passwd);
					cm.connect();
				} else {
					Log.d("NO NETWORK");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the RSSI polling loop when the active network is Wi-Fi and Wi-Fi is enabled.
	 * Otherwise it removes pending runs of the callback.
	 */
	private void changeWifiState() {
		NetworkInfo info = mConnMgr.getActiveNetworkInfo();

		try {
			if (info.getType() == android.net.ConnectivityManager.TYPE_WIFI && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
				callHandler.post(callback);
			} else {
				callHandler.removeCallbacks(callback);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created when the class loads, so it posts to the Looper of the thread that first uses this
	 * class.
	 */
	static Handler callHandler = new Handler();
	/**
	 * Polls every 3000 ms while on enabled Wi-Fi and stops the call service whenever the signal is
	 * weaker than RSSI_STRENGTH_LIMIT. It keeps polling after a stop, and it ends itself once
	 * Wi-Fi is no longer the active, enabled network.
	 */
	public static Runnable callback = new Runnable() {
		@Override
		public void run() {
			try {
				NetworkInfo info = mConnMgr.getActiveNetworkInfo();
				if (info.getType() == android.net.ConnectivityManager.TYPE_WIFI && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
					mWifiInfo = mWifiManager.getConnectionInfo();

					if (mWifiInfo.getRssi() < RSSI_STRENGTH_LIMIT) {
						Log.d("wifi rssi check... rssi is low...");
						AllLinkManager.getInstance().stopService();
					}

					callHandler.postDelayed(this, 3000);
				} else {
					callHandler.removeCallbacks(callback);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * NEW_TASK is required because the context here is not an Activity. CLEAR_TOP reuses an
	 * instance of the screen already on the task's stack. The caller is passed as the caller_id
	 * extra.
	 */
	private void startAct(Context context, Class c, String call) {
		Intent it = new Intent(context, c);
		it.putExtra("caller_id", call);

		// 별도의 Task로 띄운다.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(it);
	}
	
	/**
	 * A call value of 3 selects communication mode with the speakerphone on and re-applies the
	 * current voice-call volume. Any other value turns the speaker off and returns to normal mode.
	 */
	private void setCallVoice(Context context, int call) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int vol;
		if (call == 3) {
			am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			vol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol, 0);
			am.setSpeakerphoneOn(true);
		} else {
			am.setSpeakerphoneOn(false);
			am.setMode(AudioManager.MODE_NORMAL);
		}
	}
	
	private void setOccurCallLogTime() {
		Date today = new Date(System.currentTimeMillis());
		// Year/month/day followed by 24-hour time, in the device's default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
		mOccurCallTime = formatter.format(today);
	}
	
	public String getOccurCallLogTime() {
		return mOccurCallTime;
	}

	/**
	 * Classifies the finished call from the summed states. A sum of 4 (1 + 3) gives type 1, a sum
	 * of 5 (2 + 3) or 2 gives type 2, and any other non-zero sum gives type 0. A sum of 0 writes
	 * nothing. Both fields are reset afterwards so the next call starts from zero.
	 */
	private void addDBCallLog(String id) {
		int type;
		if (mFinalCallStateInteger == (1 + 3)) {				
			type = 1;
		} else if(mFinalCallStateInteger == (2 + 3) || mFinalCallStateInteger == 2) {
			type = 2;
		} else {
			type = 0;
		}
		
		if(mFinalCallStateInteger != 0) {
			CLogDBManager.getInst().insertColumn(type, id, mOccurCallTime);
		}
		
		mOccurCallTime = null;
		mFinalCallStateInteger = 0;
	}
}
