/*
 * Registers with the call server through the AllLink SDK, retrying until registration succeeds or
 * the process gives up. connect() registers a call-state receiver and posts the first attempt one
 * second later. Each attempt in connecting() takes a local IP from the active network, saves it,
 * restarts the SDK and starts the service. A failed startService queues a handler retry and a
 * failure broadcast starts another attempt at once. A success broadcast, a missing IP or passing
 * the retry limit ends everything through cancel().
 */
package com.landario.mobile.call.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.tools.DeviceTool;
import com.landario.mobile.call.tools.LocalIp;
import com.landario.smartone.Log;

import java.util.ArrayList;

public class CallConnectManager {
	
	private Context mContext;
	private String mServerIp = "";
	private String mId = "";
	private String mPasswd = "";
	/**
	 * Shared by every retry path and set to zero only in the constructor, so the limit covers
	 * handler retries and broadcast retries together.
	 */
	private int mRetryCnt;
	private BroadcastReceiver mCallStateBr = null;
	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that builds this
	 * manager, and every delayed attempt runs on that thread.
	 */
	private RegisterHandler mRegisterHandler = new RegisterHandler();
	private final int MSG_RETRY = 0x01;
	
	public CallConnectManager(Context context, String serverIp, String callID, String callPW) {
		mContext = context;
		mId = callID;
		mPasswd = callPW;
		mServerIp = serverIp;
		mRetryCnt = 0;
	}
	
	public void cancel() {
		Log.i();
		// Drops both the pending first-connect runnable and any queued MSG_RETRY, so no attempt
		// starts after cancelling.
		mRegisterHandler.removeCallbacksAndMessages(null);
		try {
			if (mCallStateBr != null) {
				mContext.unregisterReceiver(mCallStateBr);
				mCallStateBr = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The reference is cleared even when unregistering throws, so a later addReceiver()
			// registers a new receiver instead of keeping a stale one.
			mCallStateBr = null;
		}
	}
	
	public void connect() {
		Log.i();
		// The receiver is registered before the first attempt so the state broadcast caused by
		// that attempt is not missed.
		addReceiver();
		Handler handler = mRegisterHandler;
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				connecting();
			}
		}, 1000);
	}
	
	private void connecting() {
		String localIP = "";
		// The count rises before the checks below, so the sixth call sees 6 and stops. At most
		// five attempts reach the SDK.
		mRetryCnt++;
		
		ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo  activeNetwork = manager.getActiveNetworkInfo();
		if(activeNetwork != null) {
			if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnectedOrConnecting()){
				localIP = LocalIp.getSingleton().getWifiAddress(mContext);
			} else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnectedOrConnecting()) {
				// use the last address when several mobile addresses exist
				ArrayList<String> address = LocalIp.getSingleton().getMobileAddress(mContext);
				if(address.size() > 1) {
					localIP = address.get(address.size()-1);
				} else {
					localIP = address.get(0);
				}
			} else {
				Log.w("newwork offline.");
			}
		} else {
			Log.w("newwork error.");
		}
		
        // This check comes before the retry limit, so a missing address ends the whole process
        // even on the first attempt.
        if(localIP.length() == 0) {
            Log.e("Failed to get ip address. connection cancel.");
            cancel();
            return;
        }
        if(mRetryCnt > 5) {
        	Log.e("retry end. connection cancel.");
            cancel();
            return;
        }
        
		Log.i("<접속 정보> local ip : " + localIP + ", server ip : " + mServerIp + ", id : " + mId + ", password : ****");

		SharedPreferences pref = mContext.getSharedPreferences(CallService.INTENT_PREFERENCES_CALL, mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Written into the same call_info preferences that CallService reads its server settings
		// from.
		editor.putString("local_ip", localIP);
		editor.commit();
		
		// Stops whatever an earlier attempt started, so each attempt begins from a stopped SDK.
		AllLinkManager.getInstance().stopService();
		AllLinkManager.getInstance().stopSDK();
		if (AllLinkManager.getInstance().startSDK(localIP)) {
			if (AllLinkManager.getInstance().startService(mServerIp, mId, mPasswd, DeviceTool.getDeviceUUID(mContext))) {
				Log.i("INIT SUCCESS...");
			} else {
				Log.i("INIT FAIL...");
				// The retry goes through the handler one second later instead of calling
				// connecting() directly.
				mRegisterHandler.sendEmptyMessageDelayed(MSG_RETRY, 1000);
			}
		} else {
			Log.e("SDK FAIL...");
		}
	}
	
	/**
	 * <pre>
	 * 마지막 callstate 과정의 재등록을 수행한다.
	 * </pre>
	 */
	private void addReceiver() {
		// The guard keeps repeated connect() calls from registering a second receiver for the same
		// action.
		if (mCallStateBr == null) {
			mCallStateBr = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if ("com.landario.mobile.call.CALL_STATE_TRIDEL".equals(intent.getAction())) {
						int callState = intent.getExtras().getInt("call_state");
						Log.i("state="+callState);
						switch (callState) {
						case AllLinkManager.REG_STATE_SUCESS:
							cancel();
							break;
						case AllLinkManager.REG_STATE_FAIL:
							// A failure reported by broadcast starts the next attempt at once, and
							// that attempt counts against the same limit.
							connecting();
							break;
						}
					}	
				}
			};
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.landario.mobile.call.CALL_STATE_TRIDEL");
			mContext.registerReceiver(mCallStateBr, filter);
		}
	}
	
	private class RegisterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_RETRY) {
				connecting();
			}
		}
	}
}
