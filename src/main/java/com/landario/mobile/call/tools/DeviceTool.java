/*
 * Builds a device identifier string by combining hashes of the telephony device id, the SIM serial
 * and ANDROID_ID into a UUID and appending _TRIDEL.
 */
package com.landario.mobile.call.tools;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.landario.smartone.Log;

import java.util.UUID;

public class DeviceTool {
	public static String getDeviceUUID(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// String concatenation turns a null return into the text "null", so hashCode below cannot
		// fail on null.
		final String tmDevice = "" + tm.getDeviceId();
		final String tmSerial = "" + tm.getSimSerialNumber();
		final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The ANDROID_ID hash forms the high 64 bits. The low 64 bits are the device-id hash
		// shifted left 32 bits, ORed with the serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString() + "_TRIDEL";
		Log.d("Device UUID : " + deviceId);
		return deviceId;
	}
}
