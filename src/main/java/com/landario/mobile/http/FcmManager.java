package com.landario.mobile.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.landario.mobile.call.gcm.Constants;
import com.landario.mobile.call.tools.DeviceTool;
import com.landario.smartone.Log;

import m.client.android.library.core.utils.CommonLibUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device's FCM token (FcmService keeps it as push_token in "call_info") with the call
 * server's device service for the user that the call-service start registered, and removes it, as
 * the call-service chain does with DeviceInfoService.
 */
public class FcmManager {

	private final Context mContext;

	public FcmManager(Context context) {
		mContext = context;
	}

	public void userRegister() {
		sendDevice("ADD");
	}

	public void userUnregister() {
		sendDevice("DELETE");
	}

	private void sendDevice(final String type) {
		SharedPreferences pref = mContext.getSharedPreferences(Constants.INTENT_PREFERENCES_CALL, Context.MODE_PRIVATE);
		JSONObject header = new JSONObject();
		JSONObject body = new JSONObject();
		try {
			header.put("Content-Type", "application/json");
			JSONObject arguments = new JSONObject();
			arguments.put("domainId", pref.getString(Constants.INTENT_EXTRA_ID, ""));
			arguments.put("deviceId", DeviceTool.getDeviceUUID(mContext));
			arguments.put("devType", "1");
			if (type.equals("ADD")) {
				arguments.put("devOS", "1");
				arguments.put("devOSVer", "1.0");
				arguments.put("devAppver", "1.0");
				arguments.put("devModel", "android");
				arguments.put("pushKey", pref.getString(Constants.INTENT_EXTRA_TARGET_PUSH_TOKEN, ""));
			}
			arguments.put("appId", "com.example.homeapp");
			arguments.put("pushType", "GCM");
			body.put("operationType", type);
			body.put("arguments", arguments);
		} catch (JSONException e) {
			Log.e(e);
		}
		String url = "https://" + CommonLibUtil.getUserConfigInfomation("uc_call_ews", mContext) + ":8002/mussel/servlet/DeviceInfoService";
		new HttpRequestJSON(new HttpRequestListener() {
			@Override
			public void httpRequestListener(String json) {
				Log.i("push token " + type + ": " + json);
			}
		}).sendHttpPostJSON("POST", url, header, body);
	}
}
