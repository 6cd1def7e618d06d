/*
 * Turns each push-service request into a pushServiceTask call tagged with an operation constant;
 * the task runner and the constants come from ReceiverService. registService picks its operation
 * by comparing the PSID stored under "UPNS_PSID" with the one in the given info, and then by
 * values stored under "0" and "1". unRegistService builds its info entirely from storage rather
 * than from the caller, then stops UPNSJobService. updatePushServiceDate only logs.
 */
package m.client.push.library.service;

import android.content.Context;

import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.utils.DateUtils;
import m.client.push.library.utils.PushUtils;

import mpush.eclipse.paho.client.mqttv3.MqttException;

public abstract class UPNSReceiverService extends ReceiverService {
	/** 로그 태그 */
	private static final String TAG = UPNSReceiverService.class.getSimpleName();

	@Override
	public void registService(Context context, PushServiceInfo info) {
		// An empty stored PSID means the device was never registered, so REGISTER_PUSHSERVICE is
		// sent; a different stored PSID sends UPDATE_PUSHSERVICE with the stored value as the old
		// PSID.
		String pushId = PushUtils.getStringFromStorage("UPNS_PSID", context);
		if (pushId.equals("")) {
			pushServiceTask(context, info, REGISTER_PUSHSERVICE);
			PushLog.d(TAG, "[registService] REGISTER_PUSHSERVICE 1");
		} else if (!pushId.equals(info.getPsid())) {
			// The stored PSID travels in the info as the old PSID, while the incoming one stays in
			// psid.
			info.setOldPsid(pushId);
			info.setPsid(info.getPsid());
			pushServiceTask(context, info, UPDATE_PUSHSERVICE);
			PushLog.d(TAG, "[registService] UPDATE_PUSHSERVICE 2");
        } else {
			// The value under key "1" defaults to 1; it is negated and passed to getDate, so
			// chkDate depends on it.
			int preUpdate = PushUtils.getIntFromStorage("1", context, 1);
			String date = PushUtils.getStringFromStorage("0", context, "0");

			DateUtils du = new DateUtils();
			// Integer.parseInt throws NumberFormatException if the value stored under "0" is not a
			// decimal integer; the default "0" parses to 0.
			int lDate = Integer.parseInt(date);
			int chkDate = Integer.parseInt(du.getDate(-1 * preUpdate, ""));

			PushLog.d(TAG, "[registService] localUpdateDate:" + date + ", chkDate:" + chkDate);
			
			// Under the "user" policy, CHECK_ON_PUSHSERVICE is sent only when the last update is
			// older than preUpdate days; any other policy sends it on every call.
			if (info.getServerPolicy().equals("user")) {
				// A stored "0" forces the check whatever chkDate is; otherwise the comparison is
				// strict, so with chkDate 25, lDate 24 sends CHECK_ON_PUSHSERVICE and lDate 25
				// sends REGISTERED_PUSHSERVICE.
				if ("0".equals(date) || lDate < chkDate) {
					pushServiceTask(context, info, CHECK_ON_PUSHSERVICE);
					PushLog.d(TAG, "[registService] CHECK_ON_PUSHSERVICE 3");
				} else {
					pushServiceTask(context, info, REGISTERED_PUSHSERVICE);
					PushLog.d(TAG, "[registService] REGISTERED_PUSHSERVICE 4");
				}
			} else {
				pushServiceTask(context, info, CHECK_ON_PUSHSERVICE);
				PushLog.d(TAG, "[registService] CHECK_ON_PUSHSERVICE 5");

			}

		}
	}

	@Override
	public void unRegistService(Context context) {
		// Every field comes from storage, with CUID defaulting to "GUEST" and the PNS id fixed to
		// "UPNS", so callers need not supply an info object.
		PushServiceInfo info = new PushServiceInfo();
		info.setAppId(PushUtils.getAppId(context));
		info.setDeviceId(PushUtils.getStringFromStorage("DEVICE_ID", context));
		info.setPnsid("UPNS");
		info.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
		info.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		pushServiceTask(context, info, UNREG_PUSHSERVICE);
		PushLog.d(TAG, "[unRegistService]");
        // The job service is stopped only after the unregister task has been issued; an
        // MqttException here is printed and not passed to the caller.
        try {
            UPNSJobService.stop();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void checkOnService(Context context, PushServiceInfo info) {
		// Same age test as the "user" branch of registService, but it reads key "2" with default
		// 2, and nothing at all is sent when the stored value is recent enough.
		int preUpdate = PushUtils.getIntFromStorage("2", context, 2);
		String date = PushUtils.getStringFromStorage("0", context, "0");

		DateUtils du = new DateUtils();
		int lDate = Integer.parseInt(date);
		int chkDate = Integer.parseInt(du.getDate(-1 * preUpdate, ""));


		if ("0".equals(date) || lDate < chkDate) {
			pushServiceTask(context, info, CHECK_ON_PUSHSERVICE);
			PushLog.d(TAG, "[checkOnService] CHECK_ON_PUSHSERVICE 79");
		}
	}

	@Override
	public void registServiceAndUser(Context context, PushServiceInfo info) {
		pushServiceTask(context, info, REGISTER_SERVICE_AND_USER);
	}

	@Override
	public void registPushUser(Context context, PushServiceInfo info) {
		pushServiceTask(context, info, REGISTER_USER);
	}

	@Override
	public void unregistPushUser(Context context, PushServiceInfo info) {
		pushServiceTask(context, info, UNREGISTER_USER);
	}

	@Override
	public void updatePushServiceDate(Context context, PushServiceInfo info) {
		// This call issues no task and changes nothing in storage.
		PushLog.d(TAG, "Not supported UPNS.");
	}

	@Override
	public void sendSentAck(Context context, ReadMessageInfo info) {
		pushServiceTask(context, info, SENT_MSG_ACK);
	}

	@Override
	public void sendReadAck(Context context, ReadMessageInfo info) {
		pushServiceTask(context, info, READ_MSG_ACK);
	}

	@Override
	public void sendMessage(Context context, SendMessageInfo info) {
		pushServiceTask(context, info, SEND_MESSAGE);
	}

	@Override
	public void getServerConfig(Context context) {
		// GET_SERVER_CONFIG carries no payload, so null is passed in place of an info object.
		pushServiceTask(context, null, GET_SERVER_CONFIG);
	}
	
	@Override
	public void regGroup(Context context, String info) {
		// The group is passed as a plain String, unlike the info objects used by the other
		// operations.
		pushServiceTask(context, info, REG_GROUP);
	}
	
	@Override
	public void unregGroup(Context context, String info) {
		pushServiceTask(context, info, UNREG_GROUP);
	}

}
