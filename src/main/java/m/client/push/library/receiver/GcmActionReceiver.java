/*
 * Turns package-scoped GCM_* broadcast actions into calls on GCMReceiverService and reports each
 * outcome back as another broadcast. Every branch reads its payload extra, if it has one, and
 * creates an anonymous GCMReceiverService. That object's taskCompleted override sends
 * "<package>.<NAME>_COMPLETELED" carrying RESULT and RESULT_MSG extras, and the branch then starts
 * the matching operation on it. Push configuration is initialized before any branch runs. The
 * mContext field shares the receiving context with the callbacks.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import m.client.push.library.PushHandler;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.utils.PushUtils;

public class GcmActionReceiver extends BroadcastReceiver {
	private final static String TAG = "GcmActionReceiver";
	
	/**
	 * The callbacks read this field when they run, not when they are created, so they see
	 * whichever context the most recent onReceive stored.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		
		// This runs on every broadcast, before the action is examined, so every service operation
		// below starts after the push config has been initialized for this context.
		PushHandler.getInstance().initPushConfigInfo(context);
		
		PushLog.d(TAG, "[GcmActionReceiver] gcm onReceive PACKAGE NAME: "
				+ mContext.getPackageName());

		// Actions are matched by exact string equality against the app's own package name plus a
		// suffix. For example, the package com.example.app gives
		// "com.example.app.GCM_REG_PUSHSERVICE". Any action with another prefix or suffix falls
		// through to the final else.
		if (intent.getAction().equals(
				context.getPackageName() + ".GCM_REG_PUSHSERVICE")) {
			// The "regist_push_info" extra is cast to PushServiceInfo. The registration, update
			// and user branches all read their payload from this same key.
			PushServiceInfo pushInfo = (PushServiceInfo) intent
			.getSerializableExtra("regist_push_info");
			
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(TAG,
							"[GcmActionReceiver] ACTION_REG_PUSHSERVICE task Completed! resultCode: "
									+ result);
					
					// The result action is built from mContext, so it lands on the package of the
					// last context received.
					Intent intent = new Intent(mContext.getPackageName()
							+ ".REG_PUSHSERVICE_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			// The anonymous override above is the only place where this call's outcome is reported
			// back to listeners.
			service.registService(context, pushInfo);
		} else if (intent.getAction().equals(
				context.getPackageName() + ".GCM_REG_SERVICE_AND_USER")) {
			PushServiceInfo pushInfo = (PushServiceInfo) intent
			.getSerializableExtra("regist_push_info");
			
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(TAG,
							"[GcmActionReceiver] ACTION_REG_PUSHSERVICE task Completed! resultCode: "
									+ result);
					
					Intent intent = new Intent(mContext.getPackageName()
							+ ".REG_SERVICE_AND_USER_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			// Registers service and user together and reports on its own
			// REG_SERVICE_AND_USER_COMPLETELED action.
			service.registServiceAndUser(context, pushInfo);
		} else if (intent.getAction().equals(
				context.getPackageName()
						+ ".GCM_UPDATE_PUSHSERVICE_DATE")) {
			PushServiceInfo pushInfo = (PushServiceInfo) intent
			.getSerializableExtra("regist_push_info");
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(
							TAG,
							"[GcmActionReceiver] ACTION_GCM_UPDATE_PUSHSERVICE_DATE task Completed! resultCode: "
									+ result);
					
					// The date update reports on the same REG_PUSHSERVICE_COMPLETELED action as
					// plain service registration. Listeners therefore cannot tell the two apart by
					// action alone.
					Intent intent = new Intent(mContext.getPackageName()
							+ ".REG_PUSHSERVICE_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			service.updatePushServiceDate(context, pushInfo);
		} else if (intent.getAction().equals(
				context.getPackageName()
						+ ".GCM_UNREG_PUSHSERVICE")) {
			// Unregistering the service takes no payload extra, only the context.
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(TAG,
							"[GcmActionReceiver] ACTION_REG_PUSHSERVICE task Completed! resultCode: "
									+ result);
					
					Intent intent = new Intent(mContext.getPackageName()
							+ ".UNREG_PUSHSERVICE_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			// Completion of this call is announced as UNREG_PUSHSERVICE_COMPLETELED.
			service.unRegistService(context);
		} else if (intent.getAction().equals(
				context.getPackageName()
						+ ".GCM_REG_USER")) {
			PushServiceInfo pushInfo = (PushServiceInfo) intent
			.getSerializableExtra("regist_push_info");
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(TAG,
							"[GcmActionReceiver] ACTION_REG_USER task Completed! resultCode: "
									+ result);
					Intent intent = new Intent(mContext.getPackageName()
							+ ".REG_USER_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			// Registers the push user described by the same PushServiceInfo extra and reports on
			// REG_USER_COMPLETELED.
			service.registPushUser(context, pushInfo);
		} else if (intent.getAction().equals(
				context.getPackageName()
						+ ".GCM_UNREG_USER")) {
			PushServiceInfo pushInfo = (PushServiceInfo) intent
			.getSerializableExtra("regist_push_info");
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(TAG,
							"[GcmActionReceiver] ACTION_UNREG_USER task Completed! resultCode: "
									+ result);
					Intent intent = new Intent(mContext.getPackageName()
							+ ".UNREG_USER_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			// Unregisters the user and reports on UNREG_USER_COMPLETELED.
			service.unregistPushUser(context, pushInfo);
		} else if (intent.getAction().equals(
				context.getPackageName()
						+ ".GCM_SEND_MESSAGE")) {
			// Message sending uses a SendMessageInfo read from the separate "send_msg_info" key.
			SendMessageInfo msgInfo = (SendMessageInfo) intent
			.getSerializableExtra("send_msg_info");
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(TAG,
							"[GcmActionReceiver] ACTION_SEND_MESSAGE task Completed! resultCode: "
									+ result);
					Intent intent = new Intent(mContext.getPackageName()
							+ ".SEND_MESSAGE_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			service.sendMessage(context, msgInfo);
		} else if (intent.getAction().equals(
				context.getPackageName()
						+ ".GCM_READ_CONFIRM")) {
			// Read confirmation reads a ReadMessageInfo from "read_msg_info".
			ReadMessageInfo msgInfo = (ReadMessageInfo) intent
			.getSerializableExtra("read_msg_info");
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(TAG,
							"[GcmActionReceiver] ACTION_READ_CONFIRM task Completed! resultCode: "
									+ result);
					Intent intent = new Intent(mContext.getPackageName()
							+ ".READ_CONFIRM_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			service.sendReadAck(context, msgInfo);
		} else if (intent.getAction().equals(
				context.getPackageName()
						+ ".GCM_RECEIVE_CONFIRM")) {
			// Receive confirmation uses the same ReadMessageInfo type as the read branch, but
			// under a different key, "receive_msg_info".
			ReadMessageInfo msgInfo = (ReadMessageInfo) intent
			.getSerializableExtra("receive_msg_info");
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(
							TAG,
							"[GcmActionReceiver] ACTION_GCM_RECEIVE_CONFIRM task Completed! resultCode: "
									+ result);
					Intent intent = new Intent(mContext.getPackageName()
							+ ".RECEIVE_CONFIRM_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			// A receive confirmation is sent through sendSentAck and reported as
			// RECEIVE_CONFIRM_COMPLETELED.
			service.sendSentAck(context, msgInfo);
		} else if (intent.getAction().equals(
				context.getPackageName()
						+ ".GCM_REG_GROUP")) {
			// The group id is a plain string under "group_info". The register and unregister group
			// branches both use this key.
			String groupId = intent.getStringExtra("group_info");
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(TAG,
							"[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: "
									+ result);
					Intent intent = new Intent(mContext.getPackageName()
							+ ".REG_GROUP_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			// Group registration reports on REG_GROUP_COMPLETELED.
			service.regGroup(context, groupId);
		} else if (intent.getAction().equals(
				context.getPackageName()
						+ ".GCM_UNREG_GROUP")) {
			String groupId = intent.getStringExtra("group_info");
			GCMReceiverService service = new GCMReceiverService() {
				@Override
				public void taskCompleted(String result, String msg) {
					PushLog.d(TAG,
							"[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: "
									+ result);
					Intent intent = new Intent(mContext.getPackageName()
							+ ".UNREG_GROUP_COMPLETELED");
					intent.putExtra("RESULT", result);
					intent.putExtra("RESULT_MSG", msg);
					PushUtils.sendBroadcast(mContext, intent);
				}
			};
			// Group removal reports on UNREG_GROUP_COMPLETELED.
			service.unregGroup(context, groupId);
		} else {
			// An unmatched action is only logged, and no completion broadcast is sent for it.
			PushLog.d(TAG, "Not supported GCM action!");
		}
	}

}
