/*
 * Static helpers that convert between bytes, ints and hex or decimal strings, and that read and
 * write string settings in the shared preference file DDL_CONFIG. getConfigString returns an empty
 * string for missing keys. The receiver and the web view activity rely on that when they compare
 * values or call isEmpty.
 */
package com.landario.smartone.ble;

import android.content.Context;
import android.content.SharedPreferences;

public class Utils {
	public static final String CONFIG_PREFERENCE_NAME = "DDL_CONFIG";

	public static byte stringToByte(String s){
		// Takes the first two characters as single decimal digits and packs them as the high and
		// low nibble, so "47" becomes 0x47. A non-digit throws NumberFormatException, and a string
		// shorter than two characters throws an index exception.
		return (byte) (((Byte.valueOf(s.substring(0, 1)) & 0xF)<<4) | (Byte.valueOf(s.substring(1, 2)) & 0xF));
	}
	public static byte[] intToByteArray(int value){
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			int offset = i * 8;
			// Big-endian order: for i=0 the lowest byte goes into b[3], so 0x01020304 yields
			// {01,02,03,04}.
			b[b.length - i - 1] = (byte)((value >> offset) & 0xFF);
		}
		return b;
	}
	public static String byteArrayToHex(byte[] a){
		StringBuilder sb = new StringBuilder();
		for(byte b: a){
			// Each byte becomes two lowercase hex digits plus a space, so {0x0A,0xFF} gives "0a ff
			// " with a trailing space.
			sb.append(String.format("%02x ", b & 0xff));
		}
		return sb.toString();
	}
	public static String toHexString(byte b){
		StringBuffer s = new StringBuffer(3);
	    // Masking with 0xf0 drops the sign extension of negative bytes, so (byte)0xF3 yields "f3".
	    s.append(Integer.toString((b & 0xf0) >> 4, 16));
	    s.append(Integer.toString(b & 0x0f, 16));
	    return s.toString();
	}
	public static int byteToint(byte[] b){
		// This is the inverse of intToByteArray. It reads only the first four bytes, so shorter
		// arrays throw.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (0xff & b[3]);
	}
	public static byte[] toBytesFromHexString(String hexString) throws IllegalArgumentException, NumberFormatException {
		if (hexString == null)
			return null;
		int stringLength = hexString.length();
		if (stringLength % 2 == 1) {
			throw new IllegalArgumentException("For input string: \"" + hexString + "\"");
		}
		int byteLength = stringLength / 2;
		byte[] bytes = new byte[byteLength];
		for (int i = 0; i < byteLength; i++) {
			String subHexString = hexString.substring(i * 2, i * 2 + 2);
			// Short.parseShort accepts pairs above "7f" that Byte.parseByte would reject; for
			// example "ff" parses to 255 and the cast makes it -1.
			bytes[i] = (byte) Short.parseShort(subHexString, 16);
		}
		return bytes;
	}
	public static byte toByte(String str, final byte m_default_value){
		byte byte_rtn;
		try{
			// Accepts only decimal text in -128..127. Null, hex or out-of-range text returns the
			// default.
			byte_rtn = Byte.parseByte(str);
		} catch(Exception e){
			byte_rtn = m_default_value;
		}
		return byte_rtn;
	}
	public static void setConfigString(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// commit writes synchronously, and its boolean result is ignored.
		editor.commit();
	}

	public static void removeConfigString(Context context, String strKey) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(strKey);
		editor.commit();
	}

	public static String getConfigString(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
		String result = sp.getString(key, "");
		return result;
	}
}
