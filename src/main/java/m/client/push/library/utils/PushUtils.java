package m.client.push.library.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import m.client.push.library.PushHandler;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.network.PushConnectivityManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushUtils is common utility class
 */
public class PushUtils {
	public static HashMap<String, String> mHashMap = new HashMap<String, String>();
	// PUSH REGISTRATION STATUS
	public static int mCurrentPushRegStatus = 2;
		
	/** store stbId.
	 *
     */
	public static String mStdId;
	/** store deviceId.
	 *
     */
	public static String mStbDeviceId;
	
	/** return the matched value with key by getting string from shared preference.
	 *
	 * @param key
	 * @param context
     * @return value
     */
	public static String getStringFromStorage(String key, Context context) {
    	return getStringFromStorage(key, context, "");
    }
	
	/** return the matched value with key by getting string from shared preference.
	 *
	 * @param key
	 * @param context
	 * @param defaultValue
     * @return default value
     */
    public static String getStringFromStorage(String key, Context context, String defaultValue) {
    	// Every accessor in this class and migration open this same file, the package name plus
    	// ".PUSH_CONFIG_39". Changing the suffix in one place splits the data. String values are
    	// encrypted, but int, long and boolean values are stored under plain keys.
    	SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_39", Context.MODE_MULTI_PROCESS); 
    	String ret = defaultValue;
    	try {
    		PushAESUtil.getInstance(context);
    		String encryptedKey = PushAESUtil.encrypt(key);
			// A stored empty string counts as absent and returns defaultValue without decrypting.
			// Any failure in encryption or decryption falls back to reading the plain key, which
			// is where setStringToStorage writes when its own encryption fails.
			if (!TextUtils.isEmpty(sPref.getString(encryptedKey, defaultValue))) {
				ret = PushAESUtil.getInstance(context).decrypt(sPref.getString(encryptedKey, defaultValue));
			}
		} catch (Exception e) {
			PushLog.d("getStringFromStorage", "[getStringFromStorage] packge: " + context.getPackageName() + " - key: " + key + " - value: " + ret);
			ret = sPref.getString(key, defaultValue);
		}
    	
        return ret;
    }
    
    /** set the matched values with key by commiting put string objects to shared preference.
     *
     * @param key
     * @param value
     * @param context
     */
    public static void setStringToStorage(String key, String value, Context context) {
    	// Key and value are both replaced by their encrypted forms. If encryption throws, the
    	// plain key and value are written instead. commit() writes synchronously.
    	SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_39", Context.MODE_MULTI_PROCESS);
    	SharedPreferences.Editor ed = sPref.edit();
    	try {
			PushAESUtil.getInstance(context);
			key = PushAESUtil.encrypt(key);
			PushAESUtil.getInstance(context);
			value = PushAESUtil.encrypt(value);
		} catch (Exception e) {
			PushLog.d("setStringToStorage", "[getStringFromStorage] packge: " + context.getPackageName() + " - key: " + key + " - value: " + value);
		}
    	ed.putString(key, value);
    	ed.commit();
    }
        
    /** return the matched values with key by getting integer from shared preference.
     *
     * @param key
     * @param context
     * @return defualt value
     */
    public static int getIntFromStorage(String key, Context context) {
    	return getIntFromStorage(key, context, 0);
    }
    
    /** return the matched values with key by getting integer from shared preference.
     *
     * @param key
     * @param context
     * @param defaultValue
     * @return defualt value
     */
    public static int getIntFromStorage(String key, Context context, int defaultValue) {
    	SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_39", Context.MODE_MULTI_PROCESS); 
        return sPref.getInt(key, defaultValue);
    }
    
    /** set the values matched with key by commiting put integer objects to shared preference.
     *
     * @param key
     * @param value
     * @param context
     */
    public static void setIntToStorage(String key, int value, Context context) {
    	SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_39", Context.MODE_MULTI_PROCESS);
    	SharedPreferences.Editor ed = sPref.edit();
    	ed.putInt(key, value);
    	ed.commit();
    }
    
    /** return the matched values with key by getting long value from shared preference.
     *
     * @param key
     * @param context
     * @return defualt value
     */
    public static long getLongFromStorage(String key, Context context) {
    	return getLongFromStorage(key, context, 0);
    }
    
    /** return the matched values with key by getting long value from shared preference.
     *
     * @param key
     * @param context
     * @param defaultValue
     * @return defualt value
     */
    public static long getLongFromStorage(String key, Context context, long defaultValue) {
    	SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_39", Context.MODE_MULTI_PROCESS); 
        return sPref.getLong(key, defaultValue);
    }
    
    /** set the values matched with key by commiting put long value to shared preference.
     *
     * @param key
     * @param value
     * @param context
     */
    public static void setLongToStorage(String key, long value, Context context) {
    	SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_39", Context.MODE_MULTI_PROCESS);
    	SharedPreferences.Editor ed = sPref.edit();
    	ed.putLong(key, value);
    	ed.commit();
    }
    
    /** return the matched values with key by getting boolean from shared preference.
     *
     * @param key
     * @param context
     * @return true or false
     */
    public static boolean getBoolFromStorage(String key, Context context) {
    	// This overload defaults to true, unlike the int and long overloads, which default to 0.
    	return getBoolFromStorage(key, context, true);
    }
    
    /** return the matched values with key by getting boolean from shared preference.
     *
     * @param key
     * @param context
     * @param defaultValue
     * @return true or false
     */
    public static boolean getBoolFromStorage(String key, Context context, boolean defaultValue) {
    	SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_39", Context.MODE_MULTI_PROCESS); 
        return sPref.getBoolean(key, defaultValue);
    }
    
    /** set the values matched with key by commiting put boolean to shared preference.
     *
     * @param key
     * @param value
     * @param context
     */
    public static void setBoolToStorage(String key, boolean value, Context context) {
    	SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_39", Context.MODE_MULTI_PROCESS);
    	SharedPreferences.Editor ed = sPref.edit();
    	ed.putBoolean(key, value);
    	ed.commit();
    }
    
    
    
    /** return phone number from TelephonyManager
     *
     * @param context
     * @return phone number
     */
    public static String getPhoneNumber(Context context) {
    	
    	// USE_PHONE_NUMBER defaults to true, so the number is read unless false was stored through
    	// setUsePhoneNumber.
    	if (!PushUtils.getUsePhoneNumber(context)) {
    		return "";
    	}
    			
    	String pNumber = PushUtils.getStringFromStorage("PHONENUM", context.getApplicationContext());
    	
    	// An empty cached number triggers a fresh TelephonyManager query on every call. This
    	// includes an empty result stored by an earlier lookup. A failed query returns "" without
    	// storing anything.
    	if (pNumber.equals("")) {
    		try {
        		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        		pNumber = tMgr.getLine1Number() != null ? tMgr.getLine1Number() : "";
        		PushUtils.setStringToStorage("PHONENUM", pNumber, context.getApplicationContext());
        	} catch (Exception e) {
        		pNumber = "";
        	}
    	}
    	
    	// If data is empty, return empty string
    	return pNumber;
    	
    }
    
    /** return device id from shared preference by getting device id or creating it.
     *
     * @param context
     * @return device id
     */
    public static String getDeviceId(Context context) { 
    	// The id is created once and then read back from DEVICE_ID, so deviceType only matters on
    	// the first call. Unknown types fall back to the "mobile" scheme. "stb" takes the
    	// in-memory id, which holds null until setStbDeviceId is called.
    	String deviceId = PushUtils.getStringFromStorage("DEVICE_ID", context);
    	String deviceType = PushHandler.getInstance().getPushConfigInfo(context).getDeviceType();
    	
    	if( TextUtils.isEmpty(deviceId) ){
    		if(deviceType.equals("mobile")){
    			deviceId = createMobileDeviceUUID(context);
    		}else if(deviceType.equals("mobile_old")){
    			deviceId = createMobileDeviceUUID_OLD(context);
    		}else if(deviceType.equals("stb")){
    			deviceId = getStbDeviceId();
    		}else{
    			deviceId = createMobileDeviceUUID(context);
        	}
    		
    		PushUtils.setStringToStorage("DEVICE_ID", deviceId, context);
    	}
    	
    	return deviceId;
    }
    
    /** return ANDROID_ID from the secure settings.
     *
     * @param context
     * @return ANDROID_ID of the device
     */
    public static String createMobileDeviceUUID_OLD(Context context)
    {
    	String deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	PushLog.i("createMobileDeviceUUID_OLD", "[createMobileDeviceUUID_OLD] "+ deviceUuid);
    	return deviceUuid;
    }
    
    /** return created device UUID.
     *
     * @param context
     * @return device UUID
     */
    public static String createMobileDeviceUUID(Context context)
    {
    	String deviceUuid = "";
        
        try 
        {
        	deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
 
            final String tmDevice, tmSerial;
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
 
            // "" + null yields the text "null", so a missing device id or SIM serial still hashes
            // to a fixed value. The ANDROID_ID hash fills the high 64 bits. The low 64 bits hold
            // the device-id hash in their upper half, ORed with the serial hash.
            UUID deviceUuidTemp = new UUID(deviceUuid.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());

            deviceUuid = deviceUuidTemp.toString();
        }
        catch (Exception e) 
        {
        	// Reached when the telephony lookup or the hashing throws. The id is then a name-based
        	// UUID built from the UTF-8 bytes of ANDROID_ID, formed differently from the one the
        	// try block builds.
        	try {
				deviceUuid = UUID.nameUUIDFromBytes(deviceUuid.getBytes("utf8")).toString();
			} catch (UnsupportedEncodingException e1) {
				deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				e1.printStackTrace();
			}
        }
        
        PushLog.i("createMobileDeviceUUID_OLD", "[createMobileDeviceUUID] "+ deviceUuid);
        return deviceUuid;
    }
    
    /** return created device UUID for STB.
     *
     * @param context
     * @return part of the device UUID joined with part of the stbId
     */
    public static String createStbDeviceUUID(Context context)
    {
    	String stbId = PushUtils.getStdId();
    	
		if(TextUtils.isEmpty(stbId)){
			stbId = PushUtils.getStringFromStorage("STB_ID", context);
		}
		
		// stbId is taken first from memory, then from storage. With neither, no id is built and ""
		// is returned.
		if(TextUtils.isEmpty(stbId)){
			return "";
		}
				
		String deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        try 
        {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
            final String tmDevice, tmSerial;
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
 
            UUID deviceUuidTemp = new UUID(deviceUuid.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());

            deviceUuid = deviceUuidTemp.toString();
            
            if(!TextUtils.isEmpty(stbId)){            	
                // UUID text has hex groups of 8-4-4-4-12 characters, so indices 9 to 17 cover the
                // second and third groups and the dash between them. For example,
                // "12345678-abcd-ef01-..." gives "abcdef01". Characters 1 to 13 of stbId follow,
                // so an stbId shorter than 14 characters throws here and the method returns "".
                deviceUuid =  deviceUuid.substring(9, 18).replace("-", "") + 
                		stbId.substring(1, 14).replace("-", "");
            }
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        	return "";
        }
        
        PushLog.i("createMobileDeviceUUID_OLD", "[createStbDeviceUUID] deviceUuid+stbId: "+ deviceUuid);
        return deviceUuid;
    }
    
    /** return app id from shared preference by getting appId or creating it.
     *
     * @param context
     * @return AppId
     */
    public static String getAppId(Context context) {
    	
    	String appId = PushUtils.getStringFromStorage("PACKAGE_NAME", context);
    	
    	// The app id is cached under the PACKAGE_NAME key. An empty result is stored too and
    	// fetched again on the next call.
    	if( appId.equals("") ){
    		appId = FileUtils.getPushAppId(context);
    		PushUtils.setStringToStorage("PACKAGE_NAME", appId, context);
    	}
    	
    	return appId;
    }
    
    /** set a last time to connect with the push server.
     *
     * @param interval
     * @param context
     */
    public static void setLastConnInterval(long interval, Context context) {
    	setLongToStorage("CBS_LASTCONNECTION_INTERVAL", interval, context);
    }
    
        
    /** set the keep alive interval of mqtt.
     *
     * @param interval
     * @param context
     */
    public static void setMqttKeepAliveTime(long interval, Context context) {
    	setLongToStorage("KEY_MQTT_KEEPALIVE_INTERVAL", interval, context);
    	
    }
    
    /** return mqtt keep alive time from shared preference of the device.
     *
     * @param context
     * @return keepAliveTime
     */
    public static long getMqttKeepAliveTime(Context context) {
    	long keepAliveTime = PushUtils.getLongFromStorage("KEY_MQTT_KEEPALIVE_INTERVAL", context);
    	// A stored 0 cannot be told apart from a value never set, so 0 always reads back as 60.
    	// The same holds for the wait time, which becomes 10, and the general keep-alive interval,
    	// which becomes the constant.
    	if ( keepAliveTime == 0){
    		keepAliveTime = 60;
    	}
    	return keepAliveTime;
    }
    
    /** set the keep alive wait seconds of mqtt.
     *
     * @param waitSecs
     * @param context
     */
    public static void setMqttKeepAliveWaitSecs(long waitSecs, Context context) {
    	setLongToStorage("KEY_MQTT_KEEPALIVE_WAITSECS", waitSecs, context);
    }
    
    /** return mqtt keep alive wait time from shared preference of the device.
     *
     * @param context
     * @return waitSecs
     */
    public static long getMqttKeepAliveWaitTime(Context context) {
    	long waitSecs = PushUtils.getLongFromStorage("KEY_MQTT_KEEPALIVE_WAITSECS", context);
    	if ( waitSecs == 0){
    		waitSecs = 10;
    	}
    	return waitSecs;
    }
    
    /** set keep alive interval.
     *
     * @param interval
     * @param context
     */
    public static void setKeepAliveTime(long interval, Context context) {
    	setLongToStorage("KEEPALIVE_INTERVAL", interval, context);
    }
    
    /** return keep alive interval time of the device
     *
     * @param context
     * @return keep alive interval
     */
    public static long getKeepAliveTime(Context context) {
    	long keepAliveTime = PushUtils.getLongFromStorage("KEEPALIVE_INTERVAL", context);
    	if ( keepAliveTime == 0){
    		keepAliveTime = PushConstants.KEEP_ALIVE_INTERVAL;
    	}
    	return keepAliveTime;
    }
    
    /** checking push service running. 
     * ActivityManager is a interface to the global system state, such as running tasks, 
     * services, and the types of content providers and keyguard.
     *
     * @param context
     * @return if running, true. othewise false.
     */
    public static boolean isServiceRunning(Context context) {
    	 ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
         // Only the first 100 running services are checked, and the fully qualified class name
         // must end with ".UPNSService".
         for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
        	 if (service.service.getPackageName().equals(context.getPackageName()) && service.service.getClassName().endsWith(".UPNSService")) {
                 return true;
             }
         }
         return false;
     }
    
    /** check running push apps. getForegroundActivityPackageName : it checks for activites which are running in push app
     *
     * @param context
     * @return if running, and return equals, true. otherwise false.
     */
    public static boolean isRunningPushApps(Context context) {
    	return getForegroundActivityPackageName(context).equals(context.getPackageName());
    }
    
    
    /** Check whetehr the Android version is higher than 3.1.
     *
     * @return if it is higher than 3.1, true. otherwise false.
     */
    public static boolean higherVersion3dot1() {

		String ver = Build.VERSION.RELEASE;
		
		// Release strings of 5 or more characters are judged by their first three: "4.0.3" gives
		// 4.0 and "2.3.6" gives 2.3. Strings of 1 to 4 characters are parsed whole, as with "4.4"
		// or "10". Empty ones and those not starting with a digit return false. A prefix that is
		// not a number throws NumberFormatException, which is not caught here.
		if(ver!=null&&ver.length()>=5){
			if((Float.parseFloat(ver.substring(0,3)))>=3.1F){
				return true;
			}
		}else if(ver!=null&&ver.length()>=1&&Character.isDigit(ver.charAt(0))){		
			if((Float.parseFloat(ver.substring(0,ver.length())))>=3.1F){
				return true;
			}
		}else{
			return false;
		}
		
		return false;
	}


    /** check whether the file is in assets or not.
     *
     * @param context
     * @param file
     * @return if it is in assets, true. otherwise false.
     */
    public static boolean checkIfInAssets(Context context, String file){
    	
    	
    	// Only the top level of assets is listed. A listing failure returns false.
    	AssetManager am = context.getAssets();
    	List<String> assetsFile = null;
		try {
			assetsFile = Arrays.asList(am.list(""));
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	if(assetsFile!=null){
    		return assetsFile.contains(file);
    	}else{
    		return false;
    	}
    }
    
    /** 
     * ActivityManager $ RunningTaskInfo : takes the most recently started task
     * and returns the package name of its top (foreground) activity.
     *
     * @param context
     * @return the package name of foreground activity
     */
    public static String getForegroundActivityPackageName(Context context) {

    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        	// Throws if getRunningTasks returns an empty list; isRunningPushApps depends on at
        	// least one task being present.
        	android.app.ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
        	String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
        
        	return foregroundTaskPackageName;
    }

    /** check the network connectivity.
    *  if it is not network connected, return false. Otherwise return true.
    * @param context
    * @return state of network connectivity
    */
    public static boolean checkNetwork(Context context) {
		
        PushConnectivityManager connectivityManager = new PushConnectivityManager(context);
        
        if(!connectivityManager.isConnected()) {
            PushLog.d("checkNetwork","Network Error: Not connected.");
            return false;
        }
		
		return true;
		
	}
    
    /**
     * Returns the value set by setStbId.
     */
    public static String getStdId(){
    	return mStdId;
    }
    
    public static void setStbId(String stbId){
    	mStdId = stbId;
    }
    
    public static String getStbDeviceId(){
    	return mStbDeviceId;
    }
    
    public static void setStbDeviceId(String deviceId){
    	mStbDeviceId = deviceId;
    }
    
    /** return the mac address of wire ethernet.
     * 
     * @param context
     * @return the mac address of wire ethernet.
     */
    public static String getStbDeviceMacAddress(Context context){
    	String deviceMacAddress = "";

	    if(PushHandler.getInstance().getPushConfigInfo(context).getDeviceType().equals("stb")){
			try {
				// A colon-separated MAC address is 17 characters long, so the cut drops anything
				// after it, such as a trailing newline from the sysfs file. A missing file or
				// shorter content lands in the catch and returns "".
				deviceMacAddress = loadFileAsString("/sys/class/net/eth0/address").toLowerCase().substring(0, 17);
			} catch (Exception e) {
				PushLog.d("getStbDeviceMacAddress", "/sys/class/net/eth0/address not found.");
			} 
	    }

		return deviceMacAddress;
    }
    
    private static String loadFileAsString(String fileName) throws java.io.IOException{

    	StringBuffer fileData= new StringBuffer(1000);

		BufferedReader reader= new BufferedReader(new FileReader(fileName));

		char[] buf= new char[1024];

		int numRead=0;

		while((numRead=reader.read(buf)) != -1){

			String readData= String.valueOf(buf, 0, numRead);

		    fileData.append(readData);

		}

		reader.close();

		return fileData.toString();
  
    }
    
    public static void setExtraInfoToStarage(Context context, JSONObject jsonExtraInfo){
    	try{
		    	
		    String deviceType = PushHandler.getInstance().getPushConfigInfo(context).getDeviceType();
		    
		    // Applies only to "stb" devices. A missing or empty STB_ID or DEVICE_ID leaves both
		    // the stored and the in-memory values unchanged. Each present value is written to
		    // both. Any exception, including one from a null device type, is printed and
		    // swallowed, possibly after STB_ID was already written.
		    if(jsonExtraInfo !=null && deviceType.equals("stb")){
	    	
		    	String stbId = "";
		    	String deviceId = "";
		    	
		    	if(jsonExtraInfo.has("STB_ID")){
			    	stbId = jsonExtraInfo.getString("STB_ID");
		    	}
		    	
		    	if(!TextUtils.isEmpty(stbId)){
		    		setStringToStorage("STB_ID", stbId, context);
		    		setStbId(stbId);				    		
				    PushLog.e("PushUtils", "(setExtraInfoToStarage) stbId is not null.");
		    	}

		    	if(jsonExtraInfo.has("DEVICE_ID")){
		    		deviceId = jsonExtraInfo.getString("DEVICE_ID");
		    	}
			    	
		    	if(!TextUtils.isEmpty(deviceId)){
		    		setStringToStorage("DEVICE_ID", deviceId, context);
		    		setStbDeviceId(deviceId);
				    PushLog.e("PushUtils", "(setExtraInfoToStarage) deviceId is not null.");
		    	}
				    
		    }
		    	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    /**
     * Runs only while ENCRYPT_VERSION is below 1 and the file holds data. Each listed entry that
     * is non-empty is rewritten under its encrypted key with an encrypted value, and its plain key
     * is removed. All changes go into one commit together with ENCRYPT_VERSION = 1. An exception
     * part-way therefore leaves the file unchanged, and the migration runs again on the next call.
     * An empty file never gets the version mark. ENCRYPT_VERSION itself stays a plain int key.
     */
    public static void migration(Context context) {
		SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_39", Context.MODE_MULTI_PROCESS); 
		
    	Map<String, ?> pushDatas = sPref.getAll();
    	
    	try {
    		int currentEncryptVersion = sPref.getInt("ENCRYPT_VERSION", 0);
			if ( currentEncryptVersion < 1 && pushDatas != null && pushDatas.size() > 0 ) {
				SharedPreferences.Editor editor = sPref.edit();
				String keyCuid = "CUID";
				String cuid = sPref.getString(keyCuid, "");
				if (!TextUtils.isEmpty(cuid)) {
					editor.putString(PushAESUtil.getInstance(context).encrypt(keyCuid), PushAESUtil.getInstance(context).encrypt(cuid));
					editor.remove(keyCuid);
				}
				
				String keyCname = "CNAME";
				String cname = sPref.getString(keyCname, "");
				if (!TextUtils.isEmpty(cname)) {
					editor.putString(PushAESUtil.getInstance(context).encrypt(keyCname), PushAESUtil.getInstance(context).encrypt(cname));
					editor.remove(keyCname);
				}
				
				String keyUpnsPsid = "UPNS_PSID";
				String upnsPsid = sPref.getString(keyUpnsPsid, "");
				if (!TextUtils.isEmpty(upnsPsid)) {
					editor.putString(PushAESUtil.getInstance(context).encrypt(keyUpnsPsid), PushAESUtil.getInstance(context).encrypt(upnsPsid));
					editor.remove(keyUpnsPsid);
				}
				
				String keyGcmPsid = "GCM_PSID";
				String gcmPsid = sPref.getString(keyGcmPsid, ""); 
				if (!TextUtils.isEmpty(gcmPsid)) {
					editor.putString(PushAESUtil.getInstance(context).encrypt(keyGcmPsid), PushAESUtil.getInstance(context).encrypt(gcmPsid));
					editor.remove(keyGcmPsid);
				}
				
				String keyDeviceId = "DEVICE_ID";
				String deviceId = sPref.getString(keyDeviceId, "");
				if (!TextUtils.isEmpty(deviceId)) {
					editor.putString(PushAESUtil.getInstance(context).encrypt(keyDeviceId), PushAESUtil.getInstance(context).encrypt(deviceId));
					editor.remove(keyDeviceId);
				}
				
				String keyPhoneNum = "PHONENUM";
				String phoneNum = sPref.getString(keyPhoneNum, "");
				if (!TextUtils.isEmpty(phoneNum)) {
					editor.putString(PushAESUtil.getInstance(context).encrypt(keyPhoneNum), PushAESUtil.getInstance(context).encrypt(phoneNum));
					editor.remove(keyPhoneNum);
				}
				
				String keyReceiverServerUrl = "RECEIVER_SERVER_URL";
				String receiverServerUrl = sPref.getString(keyReceiverServerUrl, "");
				if (!TextUtils.isEmpty(receiverServerUrl)) {
					editor.putString(PushAESUtil.getInstance(context).encrypt(keyReceiverServerUrl), PushAESUtil.getInstance(context).encrypt(receiverServerUrl));
					editor.remove(keyReceiverServerUrl);
				}
				
				String keyUpnsServerUrl = "UPNS_SERVER_URL";
				String upnsServerUrl = sPref.getString(keyUpnsServerUrl, "");
				if (!TextUtils.isEmpty(upnsServerUrl)) {
					editor.putString(PushAESUtil.getInstance(context).encrypt(keyUpnsServerUrl), PushAESUtil.getInstance(context).encrypt(upnsServerUrl));
					editor.remove(keyUpnsServerUrl);
				}
				
				editor.putInt("ENCRYPT_VERSION", 1);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public static String getApplictionVersion(Context context) {
    	// Stays "UNKNOWN" when the package cannot be found.
    	String ret = "UNKNOWN";
    	try {
			ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return ret;
    }

	public static boolean isUpns(String pushType) {
	    // Both "UPNS" and "UPNC" count. A null pushType throws.
	    if ( pushType.equals("UPNS") || pushType.equals("UPNC") ) {
	        return true;
	    }
	    return false;
	}

    /**
     * "ALL" needs CUID plus both PSIDs, and "GCM" needs CUID and GCM_PSID. Every other type,
     * including "UPNS", needs CUID and UPNS_PSID. An empty stored value counts as not registered.
     */
    public static boolean isDoneRegisterService(Context context, String pushType) {
    	String cuid = PushUtils.getStringFromStorage("CUID", context, "");
    	String upns_psid = PushUtils.getStringFromStorage("UPNS_PSID", context, "");
    	String gcm_psid = PushUtils.getStringFromStorage("GCM_PSID", context, "");
    	
    	if (pushType.equals("ALL")) {
    		if ( cuid.equals("") || upns_psid.equals("") || gcm_psid.equals("")) {
    			return false;
    		}
    	} else if (pushType.equals("GCM")) {
    		if ( cuid.equals("") || gcm_psid.equals("")) {
				return false;
    		}
    	} else {
    		if ( cuid.equals("") || upns_psid.equals("")) {
    			return false;
    		}
    	}
    	return true;
    }
    
    public static boolean isDoneRegisterService(Context context) {
    	
    	// The config is initialised on demand so the getPushType call below does not hit a null
    	// config.
    	if( PushHandler.getInstance().getPushConfigInfo(context) == null ) {
    		PushHandler.getInstance().initPushConfigInfo(context);
    	}
    	return isDoneRegisterService(context,  PushHandler.getInstance().getPushConfigInfo(context).getPushType());
    }
    
    
    /**
     * Values live only in this static map, with encrypted keys and values, and are lost when the
     * process ends. If encryption throws, the plain key and value are stored instead.
     */
    public static void setVariable(Context context, String key, String value) {
    	try {
    		PushAESUtil.getInstance(context);
    		key = PushAESUtil.encrypt(key);
    		PushAESUtil.getInstance(context);
			value = PushAESUtil.encrypt(value);
		} catch (Exception e) {
			PushLog.d("setStringToStorage", "setStringToStorage packge: " + context.getPackageName() + " - key: " + key + " - value: " + value);
		}
		if ( mHashMap == null) {
			mHashMap = new HashMap<String, String>();
		}
		mHashMap.put(key, value);
    }
    
    public static String getVariable(Context context, String key, String defaultValue) {
    	String ret = defaultValue;
    	// The lookup uses the encrypted key. defaultValue is returned whenever the key is absent
    	// or encryption or decryption throws.
    	try {
    		PushAESUtil.getInstance(context);
    		key = PushAESUtil.encrypt(key);
    		if ( mHashMap != null) {
    			if ( mHashMap.containsKey(key) == true ) {
    				ret = PushAESUtil.getInstance(context).decrypt(mHashMap.get(key));
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }

	public static void setAppAliveUpdate(Context context, String key) {
		// set current millisecond
		PushUtils.setLongToStorage(key, System.currentTimeMillis(), context);
	}
	
	/**
	 * True only when more than one full day has passed since the stored time. A key never set
	 * reads as 0 and so returns true. For example, a stored 1,000 returns true once the clock
	 * passes 86,401,000.
	 */
	public static boolean getIsAppAliveUpdateTime(Context context, String key) {
		// get saved millisecond
		long l = PushUtils.getLongFromStorage(key ,context, 0);
		
		// one day in milliseconds (86,400,000)
		long day = 24*60*60*1000;
		
		if ( System.currentTimeMillis() > l+(day) ) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void setUsePhoneNumber(Context context, boolean use) {
		setBoolToStorage("USE_PHONE_NUMBER", use, context);
	}
	
	public static boolean getUsePhoneNumber(Context context) {
		return getBoolFromStorage("USE_PHONE_NUMBER", context, true);
	}
	
	/**
	 * Escaped \n and \r sequences are swapped for a placeholder so they survive the removal of
	 * every other backslash. Quotes wrapping an embedded object are then dropped, turning a
	 * stringified object back into a nested one: {"a":"{\"b\":1}"} becomes {"a":{"b":1}}. Any
	 * other escape, such as \" inside a plain string value, loses its backslash.
	 */
	public static String convertStandardJSONString(String data_json_str) {
	       data_json_str = data_json_str.replace("\\n", "^$n^!");
	       data_json_str = data_json_str.replace("\\r", "^$r^!");
	       data_json_str = data_json_str.replace("\\", "");
	       data_json_str = data_json_str.replace("\"{", "{");
	       data_json_str = data_json_str.replace("}\",", "},");
	       data_json_str = data_json_str.replace("}\"", "}");
	       
	       // The placeholders must be restored only after all backslashes are gone. Restoring them
	       // before the removal step would strip the escapes again.
	       data_json_str = data_json_str.replace("^$n^!", "\\n");
	       data_json_str = data_json_str.replace("^$r^!", "\\r");
	      
	       return data_json_str;
	}
	
	/**
	 * Deletes every file in the app's shared_prefs directory, not only the push configuration
	 * file.
	 */
	public static void removeSharedPreferences(Context context) {
		File f = new File(context.getFilesDir().getParent() + "/shared_prefs/");
        String[] children = f.list();
        for (int i = 0; i < children.length; i++) {
            File f_ = new File(f, children[i]);
            f_.delete();
        }
	}
	
	public static void sendBroadcast(Context context , Intent broadcastIntent) {
		// From Android 8.0 on, receivers in the manifest get no implicit broadcast, so the app's
		// own actions go to its own package.
		if (broadcastIntent.getAction() != null && broadcastIntent.getAction().startsWith(context.getPackageName() + ".")) {
			broadcastIntent.setPackage(context.getPackageName());
		}
		
		// With usePermission set, only receivers holding "<package>.permission.MPUSH_PERMISSION"
		// get the broadcast.
		if (PushHandler.getInstance().getPushConfigInfo(context).usePermission()) {
			context.sendBroadcast(broadcastIntent, context.getPackageName() + ".permission.MPUSH_PERMISSION");
		} else {
			context.sendBroadcast(broadcastIntent);
		}
	}
	
	public static String getStringJson(JSONObject json, String key, String defaultVal) {
		try {
			// A missing key or a JSONException returns defaultVal.
			if ( json.has(key)) {
				return json.getString(key);
			} else { 
				return defaultVal;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return defaultVal;
	}
	
	public static String getStringJson(JSONObject json, String key) {
		return getStringJson(json, key, "");
	}
	
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        // Returns the first launcher activity of this package, compared case-insensitively, or
        // null when the package has none.
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;

    }
	
}
