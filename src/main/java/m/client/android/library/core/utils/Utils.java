package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class Utils.
 */
public class Utils {

	/** The session. */
	static ArrayList<String> session = new ArrayList<String>();
	
	/** The class tag. */
	static String CLASS_TAG = "Utils";

	/**
	 * Parses the int safe.
	 *
	 * @param txt the txt
	 * @return the int
	 */
	public static int parseIntSafe(String txt) {
		// Null, empty or unparsable text all give 0.
		int rt = 0;
		if (txt == null || txt.length() == 0)
			return 0;
		try {
			rt = Integer.parseInt(txt);
		} catch (NumberFormatException e) {
			Log.e("Utils", "parseIntSafe : NumberFormatException");
		}
		return rt;
	}

	/**
	 * Gets the session.
	 *
	 * @return the session
	 */
	public static ArrayList<String> getSession() {
		return session;
	}

	/**
	 * Gets the random string.
	 *
	 * @param count the count
	 * @return the random string
	 */
	public static String getRandomString(int count) {
		StringBuffer sb = new StringBuffer();
		Random r = new Random();

		// Only upper-case A to Z. A count of zero or less gives "".
		String[] str = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z".split(",");

		for (int i = 0; i < count; i++) {
			sb.append(str[r.nextInt(str.length)]);
		}

		return sb.toString();
	}
	
	/**
	 * Make path.
	 *
	 * @param path the path
	 * @return the string
	 */
	public static String makePath(String path) {
		if (path == null || path.equals("")) {
			return "";
		}
		
		// 입력된 파일 path는 '/'의 조합만으로 구성되어야 한다.
		// 즉, 알 수 없는 파일 separator를 사용하지 않고 '/'만을 사용해야 한다.
		String[] tokens = path.split("/");
		String retVal = "";
		
		if (tokens.length > 0) {
		
			int i = tokens.length - 1;
			
			// Tokens are walked from the end so that a ".." is seen before the tokens it cancels.
			for (; i >= 0; i--) {
				
				if (tokens[i].equals("..")) {
					int cntBack = 1;
					// Each run of ".." cancels as many earlier tokens, so the index jumps back
					// past them. For "a/b/../c" the tokens are [a, b, .., c]: "c" is kept, ".." at
					// 2 skips "b", and the result is "a/c".
					while (tokens[--i].equals("..")) {
						cntBack++;
					}
					if (tokens[i].equals(".")) {
						cntBack++;
					}
					i -= cntBack;
				}
				
				if (tokens[i].equals("..")) {
					i++;
				} else if (tokens[i].equals(".")) {
					continue;
				} else {
					// retVal은 separate가 항상 앞에 있기 때문에, 앞쪽의 separate를 제거하기 위한 업무 처리
					if (i == 0) {
						retVal = tokens[i] + retVal;
					} else {
						retVal = File.separator + tokens[i] + retVal;
					}
				}
				
			}
		}
		return retVal;		
	}

	/**
	 * Gets the file name from url.
	 *
	 * @param _url the url
	 * @return the file name from url
	 */
	public static String getFileNameFromUrl(String _url) {
		return _url.substring(_url.lastIndexOf("/") + 1);
	}

	/**
	 * Gets the data.
	 *
	 * @param jsonObj the json obj
	 * @param key the key
	 * @return the data
	 */
	public static boolean getData(JSONObject jsonObj, String key) {
		try {
			// Only presence matters. A missing key is logged and gives false.
			jsonObj.get(key);
			return true;
		} catch (JSONException e) {
			PLog.printTrace(e);
			return false;
		}
	}

	/**
	 * GetDeviceInfoByJson Function.<br>
	 * Get system information from Android device and return JSON type string.<br>
	 * Android Service 로 부터, 정보에 유용한 정보를 어플리케이션에 반환.
	 *
	 * @param context the context
	 * @return the device info by json
	 */
	public static String GetDeviceInfoByJson(Context context) {
		/*
		 * DECLARE VALUES
		 */
		final String KEY_DEVICE_ID = "DEVINFO_DEVICE_ID";
		final String KEY_COMM_BRAND = "DEVINFO_COMM_BRAND";
		final String KEY_COMM_MCCMNC = "DEVINFO_COMM_MCCMNC";
		final String KEY_OS_VERSION = "DEVINFO_OS_VERSION";
		final String KEY_DISP_WIDTH = "DEVINFO_DISP_WIDTH";
		final String KEY_DISP_HEIGHT = "DEVINFO_DISP_HEIGHT";
		final String KEY_MODEL = "DEVINFO_MODEL";
		final String KEY_SW_VERSION = "DEVINFO_SOFTWARE_VERSION";
		final String KEY_UUID = "DEVINFO_UUID";
		final String MOBILE_SUPPORT = "DEVINFO_SUPPORT";
		final String KEY_PHONE_NUMBER = "DEVINFO_PHONE_NUMBER";
		final String KEY_MAC_ADDR = "DEVINFO_MAC_ADDRESS";

		JSONObject rtValue = new JSONObject();
		TelephonyManager telMag = null;
		WifiManager wifiManager;
		PackageInfo pi;
		Display display;
		JSONObject mobile_support;

		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mobile_support = new JSONObject();

		try {
			telMag = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e1) {
		}

		String phoneNum;
		try {
			rtValue.put(KEY_UUID, getDeviceId(context));

			if (DeviceUtils.isEmulator()) {
				rtValue.put(KEY_DEVICE_ID, "EMULATOR");
			} else if (telMag != null && telMag.getDeviceId() != null && !telMag.getDeviceId().equals("")) {
				rtValue.put(KEY_DEVICE_ID, telMag.getDeviceId());
			} else {
				rtValue.put(KEY_DEVICE_ID, "UNKNOWN");
			}

			if (telMag != null && telMag.getNetworkOperatorName() != null && telMag.getNetworkOperatorName().length() > 0) {
				rtValue.put(KEY_COMM_BRAND, telMag.getNetworkOperatorName());
			} else {
				rtValue.put(KEY_COMM_BRAND, "UNKNOWN");
			}

			if (telMag != null && telMag.getNetworkOperator() != null && telMag.getNetworkOperator().length() > 0) {
				rtValue.put(KEY_COMM_MCCMNC, telMag.getNetworkOperator());
			} else {
				rtValue.put(KEY_COMM_MCCMNC, "UNKNOWN");
			}

			// Runs in its own try so a null TelephonyManager or a denied read skips only the phone
			// number.
			try {
				phoneNum = telMag.getLine1Number();
				// The +82 country prefix becomes a leading 0: "+8210..." becomes "010...".
				if (phoneNum != null && phoneNum.startsWith("+82")) {
					phoneNum = phoneNum.replace("+82", "0");
				}
				rtValue.put(KEY_PHONE_NUMBER, phoneNum);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (telMag != null && telMag.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				mobile_support.put("TELEPHONE", "false");
			} else {
				mobile_support.put("TELEPHONE", "true");
			}
		} catch (Exception e) {
		}

		// Each group has its own try so one failing service does not drop the other keys.
		try {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
				String macaddr = wifiManager.getConnectionInfo().getMacAddress();

				if (macaddr != null) {
					// Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
					rtValue.put(KEY_MAC_ADDR, macaddr.replaceAll(":", ""));
				} else {
					rtValue.put(KEY_MAC_ADDR, "Not Found Mac Address");
				}
			}
		} catch (Exception e) {
		}

		try {
			PackageManager pm = context.getPackageManager();

			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
				mobile_support.put("CAMERA_FRONT", "true");
			} else {
				mobile_support.put("CAMERA_FRONT", "false");
			}

			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				mobile_support.put("CAMERA_BACK", "true");
			} else {
				mobile_support.put("CAMERA_BACK", "false");
			}
		} catch (Exception e) {

		}
		
		try {

			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			rtValue.put(KEY_SW_VERSION, pi.versionName);

			rtValue.put(KEY_DISP_WIDTH, display.getWidth());
			rtValue.put(KEY_DISP_HEIGHT, display.getHeight());

			rtValue.put(KEY_MODEL, android.os.Build.MODEL);
			rtValue.put(KEY_OS_VERSION, String.valueOf(android.os.Build.VERSION.SDK_INT));
			rtValue.put(MOBILE_SUPPORT, mobile_support);
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return rtValue.toString();
	}

	/**
	 * MemoryInfo Function.<br>
	 * Get system information from Android device and return JSON type string.<br>
	 * Android Service 로 부터 메모리정보를 반환.
	 *
	 * @param _Context the _ context
	 * @return the string
	 */
	public static String MemoryInfo(Context _Context) {
		long totalMem = 0;
		long freeMem = 0;
		long usedMem = 0;

		JSONObject rtObject = null;

		try {
			// Values are in KB. totalMemory is the heap currently allocated, and used is that
			// minus free.
			totalMem = Runtime.getRuntime().totalMemory() / 1024;
			freeMem = Runtime.getRuntime().freeMemory() / 1024;
			usedMem = totalMem - freeMem;

			rtObject = new JSONObject();
			rtObject.put("mem_total", totalMem);
			rtObject.put("mem_used", usedMem);
			rtObject.put("mem_free", freeMem);
		} catch (Exception e) {
			try {
				rtObject = new JSONObject();
				rtObject.put("mem_total", 0);
				rtObject.put("mem_used", 0);
				rtObject.put("mem_free", 0);
			} catch (Exception e1) {
				PLog.printTrace(e1);
			}

			PLog.printTrace(e);
		}
		PLog.i("MEMORY", rtObject.toString());
		return rtObject.toString();
	}

	/**
	 * Version name of application.
	 *
	 * @param context The instance of current context.
	 * @return version name of application.
	 */
	public static String getAppVersion(Context context) {
		String appVersion = "";

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pInfo.versionName;

			PLog.i("Application Info", "App version: " + appVersion);

		} catch (NameNotFoundException e) {

			PLog.i("Application Info", "Not Found Version Name");

		}

		return appVersion;
	}

	/**
	 * Compare to version.
	 *
	 * @param strCurVersion the str cur version
	 * @param strNewVersion the str new version
	 * @return the int
	 */
	public static int compareToVersion(String strCurVersion, String strNewVersion) {

		// Result is 1 when the new version is higher, -1 when the current one is higher, 0 when
		// equal, and 99 on null input or a non-numeric part.
		int returnValue = 99;

		if (strCurVersion != null && strNewVersion != null) {

			try {

				int rtValue = 0;

				String[] arrNewVersion = strNewVersion.split("\\.");
				String[] arrCurVersion = strCurVersion.split("\\.");

				int minLength = 0;

				// All three branches take the shorter length, so only the common parts are
				// compared numerically.
				if (arrCurVersion.length > arrNewVersion.length) {
					minLength = arrNewVersion.length;
				} else if (arrCurVersion.length < arrNewVersion.length) {
					minLength = arrCurVersion.length;
				} else {
					minLength = arrCurVersion.length;
				}

				// 후버전인 경우 업데이트 처리
				for (int i = 0; i < minLength; i++) {

					int cur_ver = Integer.parseInt(arrCurVersion[i]);
					int new_ver = Integer.parseInt(arrNewVersion[i]);

					if (cur_ver < new_ver) {
						rtValue = 1;
						break;
					} else if (cur_ver > new_ver) {
						rtValue = -1;
						break;
					} else {
						rtValue = 0;
					}
				}

				// Equal common parts: a longer version counts as newer only if an extra part is
				// above zero. "1.2" vs "1.2.0" gives 0, and "1.2" vs "1.2.1" gives 1.
				if (rtValue == 0) {
					if (arrCurVersion.length > minLength) {
						for (int j = minLength; j < arrCurVersion.length; j++) {
							if (Integer.parseInt(arrCurVersion[j]) > 0) {
								rtValue = -1;
								break;
							}
						}
					} else if (arrNewVersion.length > minLength) {
						for (int j = minLength; j < arrNewVersion.length; j++) {
							if (Integer.parseInt(arrNewVersion[j]) > 0) {
								rtValue = 1;
								break;
							}
						}
					}
				}

				returnValue = rtValue;

			} catch (Exception e) {

				PLog.i(CLASS_TAG, "compareToVersion Exception Error");

				return returnValue;
			}

		}

		return returnValue;
	}

	/**
	 * Gets the app locale info.
	 *
	 * @param _Context the _ context
	 * @return the app locale info
	 */
	public static String[] getAppLocaleInfo(Context _Context) {

		final int locale_info_count = 3;
		String[] localinfo = new String[locale_info_count];
		Locale aLocale = null;

		aLocale = _Context.getResources().getConfiguration().locale;

		String strLang = aLocale.getLanguage();
		String strCountry = aLocale.getCountry();

		strLang = strLang.trim().toLowerCase();
		strCountry = strCountry.trim().toLowerCase();

		localinfo[0] = strLang;
		localinfo[1] = strCountry;

		String strDelimiter = "-";
		if (strCountry.equals("")) {
			strDelimiter = "";
		}

		localinfo[2] = strLang + strDelimiter + strCountry; // system default language

		return localinfo;
	}

	/**
	 * Gets the jS locale file path.
	 *
	 * @param _Activity the _ activity
	 * @param _strLangCode the _str lang code
	 * @return the jS locale file path
	 */
	public static String getJSLocaleFilePath(Activity _Activity, String _strLangCode) {

		String strLangCode = _strLangCode;
		String strLang = "";
		String strCountry = "";

		strLangCode = strLangCode.trim().toLowerCase();

		if (strLangCode.equals("system")) {
			String[] localeinfo = getAppLocaleInfo(_Activity);
			strLang = localeinfo[0];
			strCountry = localeinfo[1];
			if (strCountry.trim().equals("")) {
				strLangCode = strLang;
			} else {
				strLangCode = strLang + "-" + strCountry;
			}
		} else { // 입력받은 getJSLocale가 lang-country인 경우 변환함.
			int firstHyperIdx = strLangCode.indexOf("-");

			if (firstHyperIdx < 0) {
				strLang = strLangCode;
				strCountry = "";
			} else {
				strLang = strLangCode.substring(0, firstHyperIdx);
				strCountry = strLangCode.substring(firstHyperIdx + 1);
			}
		}

		PLog.i("WNLoadLocaleInfo", "Locale[" + strLangCode + "], strLang[" + strLang + "], strCountry[" + strCountry + "]");

		// Lookup order is "lang-country" file, then language-only file, then the configured
		// default locale, and finally res/locales/lang.js. For "ko-kr" that tries
		// res/locales/ko-kr/lang.js before res/locales/ko/lang.js.
		String strPath = getLocalFilePath(_Activity, strLangCode);
		if (!isExistFileInAsset(_Activity, strPath)) {

			// 해당 locale 파일이 없을 경우 자신의 언어로 대처함.
			strPath = getLocalFilePath(_Activity, strLang);
			if (!isExistFileInAsset(_Activity, strPath)) {
				setLocale(_Activity, CommonLibHandler.getInstance().g_strDefaultLang, CommonLibHandler.getInstance().g_strDefaultCountry);
				String[] appLocalInfo = getAppLocaleInfo(_Activity);
				strLangCode = appLocalInfo[2];
				strPath = getLocalFilePath(_Activity, strLangCode);
				if (!isExistFileInAsset(_Activity, strPath)) {
					strLangCode = "";
					strPath = getLocalFilePath(_Activity, strLangCode);
				}
				// Returns here without the final setLocale, because the default locale was already
				// applied above.
				return strPath;
			}
		}

		setLocale(_Activity, strLang, strCountry);

		return strPath;
	}

	/**
	 * Gets the local file path.
	 *
	 * @param _Context the _ context
	 * @param _strLangCode the _str lang code
	 * @return the local file path
	 */
	public static String getLocalFilePath(Context _Context, String _strLangCode) {

		StringBuffer rtVal = new StringBuffer();

		// The root dir prefix is added only outside develop mode and after the first run.
		// Otherwise the path starts at "/res/locales/".
		if (false == CommonLibHandler.getInstance().g_bDevelopMode && false == CommonLibHandler.getInstance().g_bFirstExecuting) {
			rtVal.append(CommonLibHandler.getInstance().g_strRootDir);
		}
		// ex)
		// res/locales/lang.js
		// res/locales/[LANG]/lang.js
		rtVal.append("/res" + "/locales/");

		if (!_strLangCode.equals("")) {
			rtVal.append(_strLangCode);
			rtVal.append("/");
		}

		rtVal.append("lang.js");

		PLog.i("WNLoadLocaleInfo", "LocalePath[" + rtVal.toString() + "]");

		return rtVal.toString();
	}

	/**
	 * Checks if is exist file in assets.
	 *
	 * @param context the context
	 * @param _strPath the _str path
	 * @return true, if is exist file in assets
	 */
	public static boolean isExistFileInAsset(Context context, String _strPath) {

		// assets 폴더내에 존재하는지 확인해야 함.
		int idx = _strPath.indexOf("res/");
		String strAssetPath = _strPath.substring(idx);

		boolean bStatus = false;

		try {

			// Existence is judged only by whether the asset opens without an exception.
			context.getAssets().open(strAssetPath);

			bStatus = true;
		} catch (Exception e) {
			bStatus = false;
		}

		return bStatus;
	}

	/**
	 * Sets the locale.
	 *
	 * @param activity the activity
	 * @param _strLang the _str lang
	 * @param _strCountry the _str country
	 */
	public static void setLocale(Activity activity, String _strLang, String _strCountry) {
		Locale locale;
		if (_strCountry == null || _strCountry.equals("")) {
			locale = new Locale(_strLang);
		} else {
			// Country is upper-cased for Locale. Both values are also saved under the
			// CF_SAVED_LOCALE keys that getLocale reads back.
			locale = new Locale(_strLang, _strCountry.toUpperCase());
		}
		Locale.setDefault(locale);

		Configuration config = new Configuration();
		config.locale = locale;

		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

		PLog.i("setLocale", "Locale-info set locale[" + locale.getLanguage().toLowerCase() + "]");
		PLog.i("setLocale", "Locale-info set CF_SAVED_LOCALE lang[" + _strLang + "], country[" + _strCountry + "]");

		CommonLibUtil.setConfigInfomation("CF_SAVED_LOCALE_LANG", _strLang, activity);
		CommonLibUtil.setConfigInfomation("CF_SAVED_LOCALE_COUNTRY", _strCountry, activity);

	}

	/**
	 * Gets the locale.
	 *
	 * @param activity the activity
	 * @return the locale
	 */
	public static String getLocale(Activity activity) {
		String strLang = "";
		String strCountry = "";

		Locale aLocale = activity.getResources().getConfiguration().locale;

		if (Build.VERSION.SDK_INT <= 10) {
			String strSavedLang = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_LANG", activity);
			String strSavedCountry = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", activity);

			Locale tempLocale;

			if (strSavedCountry == null || strSavedCountry.equals("")) {
				tempLocale = new Locale(strSavedLang);
			} else {
				tempLocale = new Locale(strSavedLang, strSavedCountry.toUpperCase());
			}

			if (aLocale.equals(tempLocale) == false) {
				setLocale(activity, strSavedLang, strSavedCountry);
				aLocale = tempLocale;
			}

		} else {
			// On newer APIs the manifest "lang" value decides whether the system locale or the
			// saved one is used.
			boolean bSystemLocale = CommonLibHandler.getInstance().g_morpheus_appmanifest.optJSONObject("manifest").optString("lang")
					.equalsIgnoreCase("system");

			if (!bSystemLocale) {
				strLang = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_LANG", activity);
				strCountry = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", activity);

			} else {
				strLang = getSystemLocale(activity.getApplicationContext(), "language").toLowerCase();
				strCountry = getSystemLocale(activity.getApplicationContext(), "country").toLowerCase();
			}
		}

		// When no saved or system language is found, both parts come from the current
		// configuration locale.
		if (strLang == null) {
			strLang = aLocale.getLanguage().toLowerCase();
			strCountry = aLocale.getCountry().toLowerCase();
		}

		// Fixed mapping of these language codes before the country is appended.
		if (strLang.equals("in")) {
			strLang = "id";
		} else if (strLang.equals("he")) {
			strLang = "iw";
		} else if (strLang.equals("yi")) {
			strLang = "ji";
		}

		PLog.i("setLocale", "Locale-info get strLang[" + strLang + "], strCountry[" + strCountry + "]");

		// Country is appended only when present, giving "ko-kr" or just "ko".
		if (!strCountry.trim().equals("")) {
			strLang = strLang + "-" + strCountry;
		}

		return strLang;

	}

	/**
	 * Clear cache.
	 *
	 * @param context the context
	 */
	public static void clearCache(Context context) {
		String bEnable = CommonLibUtil.getVariableFromStorage("CACHE_ENABLE", context);

		// Boolean.valueOf ignores case and gives false for null, so only "true" keeps the cache.
		if (Boolean.valueOf(bEnable)) {
			Logger.i("CACHE ENABLE");
			return;
		}

		File dir = context.getCacheDir();

		if (dir == null) {
			return;
		}

		if (dir.isDirectory()) {
			try {
				File[] files = dir.listFiles();

				if (files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						// Only files one level inside subdirectories are deleted. For a plain file
						// listFiles gives null, so top-level files and nested directories stay.
						File[] subFiles = files[i].listFiles(); // directory

						if (subFiles != null) {
							for (int j = 0; j < subFiles.length; j++) {

								if (subFiles[j] != null && subFiles[j].isFile()) {
									subFiles[j].delete();
								}
							}
						}
					}
				}
				Log.i("Cache", "cache is cleaned");
			} catch (Exception e) {
				Log.e("Cache", "failed cache clean");
			}
		}

	}

	/**
	 * Gets the padding.
	 *
	 * @param sDepth the s depth
	 * @return the padding
	 */
	public static String getPadding(int sDepth) {
		StringBuffer rVal = new StringBuffer(4);
		// One space per depth level. Zero or less gives "".
		for (int i = 0; i < sDepth; i++) {
			rVal.append(" ");
		}
		return rVal.toString();
	}
	
	/**
	 * Checks if is odd.
	 *
	 * @param value the value
	 * @return true, if is odd
	 */
	public static boolean isOdd(int value) {
		return !isEven(value);
	}
	
	/**
	 * Checks if is even.
	 *
	 * @param value the value
	 * @return true, if is even
	 */
	public static boolean isEven(int value) {
		// Tests the low bit, which also works for negatives: -3 & 1 is 1, so -3 is odd.
		return (value & 0x01) == 0;
	}
	
	/**
	 * Gets the dynamic id.
	 *
	 * @param context the context
	 * @param _strType the _str type
	 * @param _strName the _str name
	 * @return the dynamic id
	 */
	public static int getDynamicID(Context context, String _strType, String _strName){
		// "styleable" names are read by reflection from R$styleable. Other types go through
		// getIdentifier, which returns 0 when not found.
		if(_strType.equals("styleable")){
			return getResourceAttrDeclareStyleableInt(context, _strName);
		}else{
			return context.getResources().getIdentifier(_strName, _strType, context.getPackageName());
		}
	}
	
	/**
	 * Gets the dynamic array.
	 *
	 * @param context the context
	 * @param _strType the _str type
	 * @param _strName the _str name
	 * @return the dynamic array
	 */
	public static int[] getDynamicArray(Context context, String _strType, String _strName){
		return getResourceAttrDeclareStyleableIntArray(context, _strType, _strName);
	}
	
	/**
	 * Gets the json object to string.
	 *
	 * @param json the json
	 * @param key the key
	 * @param strDefault the str default
	 * @return the json object to string
	 */
	public static String getJsonObjectToString(JSONObject json, String key, String strDefault) {
		if(json == null)
			return strDefault;
		try {
			if(json.has(key)) {
				// getString also returns non-string values as text.
				return json.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return strDefault;
		}
		return strDefault;
	}
	
	/**
	 * Gets the json object to int.
	 *
	 * @param json the json
	 * @param key the key
	 * @param iDefault the i default
	 * @return the json object to int
	 */
	public static Integer getJsonObjectToInt(JSONObject json, String key, Integer iDefault) {
		Integer result = 0;
		if(json!=null && !json.isNull(key)){
			try {
				// Missing or JSON-null keys leave the result at 0.
				result = (Integer) json.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(result == null) {
			return iDefault;
		}
		return result;
	}
	
	/**
	 * Gets the current time.
	 *
	 * @return the current time
	 */
	public static String getCurrentTime() {
		// "kk" is the 1-24 hour field, so a time five minutes after midnight is written with hour
		// 24. The output is 14 digits with no separators.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmmss");
		Calendar cal = Calendar.getInstance();
		return format.format(cal.getTime());
	}
	
	/**
	 * Gets the system locale.
	 *
	 * @param context the context
	 * @param _strType the _str type
	 * @return the system locale
	 */
	public static String getSystemLocale(Context context, String _strType){
		String strSystemLocaleVal = null;
		try {
			Class activityManagerNative = Class.forName("android.app.ActivityManagerNative");
			Method getDefault = activityManagerNative.getMethod("getDefault");
			getDefault.setAccessible(true);
			Object amn = getDefault.invoke(activityManagerNative);
			Configuration config;
			// From N the context configuration is used. Older APIs read the configuration by
			// reflection on ActivityManagerNative.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				config = context.getResources().getConfiguration();
			} else {
				Method getConfiguration = activityManagerNative.getMethod("getConfiguration");
				getConfiguration.setAccessible(true);
				config = (Configuration) getConfiguration.invoke(amn);
			}
			
			if (_strType.equals("language")) {
				strSystemLocaleVal = config.locale.getLanguage();
			} else if (_strType.equals("country")) {
				strSystemLocaleVal = config.locale.getCountry();
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// Null when reflection fails or the type is neither "language" nor "country".
		return strSystemLocaleVal;
	}
	
	/**
	 * 파일에 대한 Mimetype 가져오기.<br>
	 * 파일에 대한 확장자를 통해, Mime-Type 을 반환.
	 *
	 * @param context the context
	 * @param uri the uri
	 * @return the mime type
	 */
	public static String getMimeType(Context context, Uri uri)
	{
		String extension;

		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
		{
			extension = context.getContentResolver().getType(uri);
		}
		else {
			extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			// THIS INFORMATION DON'T MEAN THE REAL MIME, SO, IT WOULD BE WRONG TYPE!!
			extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}

		return extension;
	}
	
	/**
	 * JSON String 변환.<br>
	 * 백슬래쉬를 특정 String 형식으로 변환.
	 *
	 * @param strSrc the str src
	 * @return the string
	 */
	public static String convertStandardJSONString(String strSrc)
	{
		// JSON String이 keystring으로 구성되지 않은 json string인 경우 변환하여 json 으로 변형해줌.
		strSrc = strSrc.replace("\\n", "^$n^!");
		strSrc = strSrc.replace("\\r", "^$r^!");
		
		strSrc = strSrc.replace("\\", "");		
		strSrc = strSrc.replace("\"{", "{");
		strSrc = strSrc.replace("}\",", "},");
		strSrc = strSrc.replace("}\"", "}");
		
		strSrc = strSrc.replace("^$n^!", "\\n");
		strSrc = strSrc.replace("^$r^!", "\\r");
		
		return strSrc;
	}
	
	/**
	 * 스트링 표준 변환
	 *
	 * @param text the text
	 * @return the js
	 */
	public static String toJS(String text)
	{
		String strTemp = text;
		final String REG_BACKSLASH = "\\";
		final String REG_SINGLE = "'";
		final String REG_DOUBLE = "\"";
		final String REG_ENTER = "\r\n";
		final String REG_ENTER2 = "\n";

		// Backslashes must be doubled first, or the escapes added below would be doubled too.
		strTemp = strTemp.replace(REG_BACKSLASH, "\\\\");

		strTemp = strTemp.replace(REG_SINGLE, "\\" + REG_SINGLE);

		strTemp = strTemp.replace(REG_DOUBLE, "\\" + REG_DOUBLE);

		// "\r\n" is replaced before "\n" so a Windows line break becomes a single \n, not two.
		strTemp = strTemp.replace(REG_ENTER, "\\n");
		strTemp = strTemp.replace(REG_ENTER2, "\\n");

		return strTemp;
	}
	
	/**
	 * method name : getListFiles
	 * method Desc : 디렉토리 이하 하위의 모든 파일리스트.
	 *
	 * @param parentDir the parent dir
	 * @return the list files
	 */
	public static List<File> getListFiles(File parentDir) {
		    	ArrayList<File> inFiles = new ArrayList<File>();
		    	File[] files = parentDir.listFiles();
		    	if(files == null)
		    		return inFiles;
		    	// Recurses into subdirectories and returns files only. An unreadable directory
		    	// adds nothing.
		    	for (File file : files) {
		    		if (file.isDirectory()) {
		    			inFiles.addAll(getListFiles(file));
		    		} else {
		    			inFiles.add(file);
		    		}
		    	}
		    	return inFiles;
     }
	
	/**
	 * determine the rotation based on exif
	 *
	 * @param _szFileName the _sz file name
	 * @return the image exif orientation
	 */
	public synchronized static int getImageExifOrientation(String _szFileName) {

		int iRotate = 0;
		ExifInterface exif = null;
		
		
		try {
			exif = new ExifInterface(_szFileName);
		} catch (IOException e) {
			PLog.e("exWNResizeImage", "cannot read exif");			
		}
		
		if (exif != null) {
			// -1 means the tag is absent. Normal, flipped and transposed values also give 0, as
			// does an unreadable file.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				// We only recognize a subset of orientation tag values
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					iRotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					iRotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					iRotate = 270;
					break;
				default:
					break;
				}

			}
		}

		return iRotate;
	}
	
	/**
	 * Gets the metadata.
	 *
	 * @param context the context
	 * @param key the key
	 * @return the metadata
	 */
	public static String getMetadata(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Null when the app has no meta-data or lacks this key.
			if (ai != null && ai.metaData != null) {
				return ai.metaData.getString(key);
			}
			return null;
		} catch (NameNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * Gets the device id.
	 *
	 * @param context the context
	 * @return the device id
	 */
	public static String getDeviceId(Context context) {
		
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

		String rVal = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			final String tmDevice = "" + tm.getDeviceId();
			final String tmSerial = "" + tm.getSimSerialNumber();

			// Android id hash fills the high 64 bits. The device id hash, shifted up 32 bits, is
			// ORed with the SIM serial hash to fill the low bits. A null id or serial still
			// hashes, because "" + null gives "null".
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

			rVal = deviceUuid.toString();
		} catch (Exception e) {
			try {

				// Used when telephony is not available: a name-based UUID from the Android id
				// alone.
				UUID deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
				rVal = deviceUuid.toString();
			} catch (UnsupportedEncodingException e1) {
				rVal = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
				e1.printStackTrace();
			}
		}
		
		Logger.i("createMobileDeviceUUID: " + rVal);

		return rVal;
	}
	
	/**
	 * Gets the theme.
	 *
	 * @param context the context
	 * @return the theme
	 */
	public static ContextThemeWrapper getTheme (Context context) {
		// Dialog theme is chosen by API level: DeviceDefault from N, Holo from Honeycomb, plain
		// Light before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		} else {
			return new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
		}
	}
	
	/**
	 * Looks up an int array field of the app's R class by name.
	 *
	 * @param context the context
	 * @param declareName the R inner class name
	 * @param variableName the field name
	 * @return the int array, or null if not found
	 */
	public static final int[] getResourceAttrDeclareStyleableIntArray(Context context, String declareName, String variableName)
	{
		try {
			// The app's own R inner class is read by reflection. Any failure, including an absent
			// class or field, yields null.
			Class<?> clazz = Class.forName(context.getPackageName() + ".R$"+declareName);
			for (final Field field : clazz.getFields()) {
				final String name = field.getName();
				if (name.equals(variableName)) {
					return (int[]) field.get(null);
				}
			}
		} catch (Throwable ex) {
		}
		return null;
	}
	
	/**
	 * Looks up an int field of the app's R$styleable class by name.
	 *
	 * @param context the context
	 * @param variableName the field name
	 * @return the int value, or 0 if not found
	 */
	public static final int getResourceAttrDeclareStyleableInt(Context context, String variableName)
	{
		try {
			// Any failure yields 0, the same as a missing field.
			Class<?> clazz = Class.forName(context.getPackageName() + ".R$styleable");
			for (final Field field : clazz.getFields()) {
				final String name = field.getName();
				if (name.equals(variableName)) {
					return field.getInt(null);
				}
			}
		} catch (Throwable ex) {
		}
		return 0;
	}

}
