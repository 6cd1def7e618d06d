/*
 * Receives the push library's completion broadcasts, forwards each completion code to a
 * PushUiHandler, and chains registration. A 200 result from push-service registration triggers
 * user registration with the CUID and CNAME set earlier, and the user-registration result, or a
 * failed service registration, is reported to the web page through the stored callback name.
 * Callback name and user data are static, so setCallBackName and setUserData must run before the
 * broadcasts arrive; the callback is cleared after one use.
 */
package com.landario.smartone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.landario.smartone.Log;
import com.landario.smartone.push.PushUiHandler;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.PushManager;

public class PushActionReceiver extends BroadcastReceiver{
	
	private PushUiHandler mUiHandler;
	
	private static String callbackName;
	private final String FAIL = "FAIL";
	
	private static String CUID = null;
	private static String CNAME = null;
	
	public PushActionReceiver(){
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// RESULT is read before the action is checked, so every broadcast needs extras;
		// Integer.valueOf below throws on a non-numeric result.
		String RESULT = intent.getExtras().getString("RESULT");
		Log.d("PUSHSERVICE RESULT: " + RESULT);
		// The codes 0, 3, 1 and 4 tell PushUiHandler which operation finished; read confirmation
		// is only logged.
		if(intent.getAction().equals(context.getPackageName() + ".REG_PUSHSERVICE_COMPLETELED")){
			completedCallBack(0, RESULT);
		}else if(intent.getAction().equals(context.getPackageName() + ".UNREG_PUSHSERVICE_COMPLETELED")){
			completedCallBack(3, RESULT);
		}else if(intent.getAction().equals(context.getPackageName() + ".REG_USER_COMPLETELED")){
			completedCallBack(1, RESULT);
		}else if(intent.getAction().equals(context.getPackageName() + ".SEND_MESSAGE_COMPLETELED")){
			completedCallBack(4, RESULT);
			Log.d("PushActionReceiver", "ACTION_SEND_MESSAGE_COMPLETED RESULT: " + RESULT);
		}else if(intent.getAction().equals(context.getPackageName() + ".READ_CONFIRM_COMPLETELED")){
			Log.d("PushActionReceiver", "ACTION_READ_CONFIRM_COMPLETED RESULT: " + RESULT);
		}
		
		//푸시서비스 등록 완료 -> 사용자 등록, 실패 시 callback호출
		if(intent.getAction().equals(context.getPackageName() + ".REG_PUSHSERVICE_COMPLETELED")){
			if((Integer.valueOf(RESULT)).intValue() == 200){
				registerPushUser(context);
			}else{
				runCallBack("false");
			}
		}//푸시 사용자 등록 완료 -> callback호출
		else if(intent.getAction().equals(context.getPackageName() + ".REG_USER_COMPLETELED")){
			if((Integer.valueOf(RESULT)).intValue() == 200){
				runCallBack("true");
			}else{
				runCallBack("false");
			}
		}
	}
	
	public static void setCallBackName(String setCallbackName){
		callbackName = setCallbackName;
	}
	
	// 푸시등록을 위한 CUID와 CNAME setter
	public static void setUserData(String ID, String NAME){		
		CUID = ID;
		CNAME = NAME;
	}
	
	private void runCallBack(final String result){
		// The top activity is cast to MainActivity, so this works only while a MainActivity is on
		// top.
		final MainActivity topAct = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();
		if(callbackName != null)
			topAct.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The page sees, for example, eval(cb("true")) when the stored name is cb.
					topAct.getWebView().loadUrl("javascript:eval("+callbackName+"(\"" + result + "\"))");
					
				}
			});
		// The name is cleared whether or not a call was posted, so a second result finds no
		// callback.
		callbackName = null;
	}
	
	/**
	 * Helper Method for processing of completed callback from PushService
	 * 
	 * @param what
	 * @param obj
	 */
	private void completedCallBack(int what, String obj) {
		// pass the completed result to the UI handler
		if(mUiHandler == null)
			mUiHandler = new PushUiHandler();
		// obtainMessage already sets what and obj; the following assignments repeat them.
		Message msg = mUiHandler.obtainMessage(what, obj);
		msg.what = what;
		msg.obj = obj;
		mUiHandler.sendMessage(msg);
	}
	
	private void registerPushUser(Context context){
		// Without setUserData, service registration completes but no user is registered and no
		// callback runs, leaving callbackName set.
		if (CUID != null) {
			PushManager.getInstance().registerPushUser(context, CUID, CNAME);
		}
	}

	/** Unregisters the push user that setUserData named. */
	public static void unregisterPushUser(Context context){
		if (CUID != null) {
			PushManager.getInstance().unregisterPushUser(context, CUID, CNAME);
		}
	}
}
