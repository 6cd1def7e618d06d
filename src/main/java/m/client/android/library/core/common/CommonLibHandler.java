package m.client.android.library.core.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import m.client.android.library.core.control.AbstractController;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.utils.AESUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.XMLUtils;

/**
 * The framework's global state: the app's configuration read from its manifest in the assets,
 * the servers it talks to, the variables that pages share, and the start of the app.
 */
public class CommonLibHandler {
	private static final String CLASS_TAG = "CommonLibHandler";
	private static CommonLibHandler instance = null;

	/** id of the last screen created */
	public static int s_indexClassId = 0;
	public static JSONObject g_rootingCheckList = null;
	public static Camera camera = null;

	public BroadcastReceiver receiver = null;
	public boolean willMoveOtherActivity = false;
	public boolean isNotPageLoadFinished = true;
	public boolean startPageUpdateFlag = false;
	/** server name -> its settings (URL, CLASS, ENCODING, TIMEOUT, AGENT, RESOURCEUPDATEURI) */
	public HashMap<String, HashMap<String, Object>> netConnInfos = null;
	public boolean m_bIsOldVersion = false;
	public int m_iDefaultAnimation = 1;
	public String m_strUpdateServerName = "";

	public String g_Orientation = "DEFAULT";
	public int g_nBottomHeight = 0;
	/** 0 init, 1 back, 2 tab, 3 replace */
	public int g_nPageLoadStatus = 0;
	public boolean g_bIsDiaplayStackInfo = false;
	public boolean g_bShowProgressDialog = false;
	public boolean g_bIsMultiPath = false;
	public boolean g_bIsSelfCertificated = false;
	public boolean g_bUsingHttpCookie = false;
	public boolean g_bDevelopMode = true;
	public boolean g_bFirstExecuting = false;
	public boolean g_bIsCheckedLicense = false;
	/** "DEV" or "REAL" */
	public String g_bDeployMode = "REAL";
	public JSONObject g_morpheus_appmanifest = null;

	public String g_strAddUserAgent = "";
	public String g_strHTMLDirForWeb = "file:///android_asset/res/";
	public String g_strPixAssetsDirForWeb = "file:///android_asset/res/";
	public String g_strRootDir = null;
	public String g_strStartPageName = null;
	public String g_strExtWNIClassPackageName = null;
	public String[] g_strPluginWNIClassPackageName = null;
	public String g_strPhotoForNative = null;
	public String g_strPhotoForNativeInternal = null;
	public String g_strVideoForNative = null;
	public String g_strVideoForNativeInternal = null;
	public String g_strRecForNative = null;
	public String g_strRecForNativeInternal = null;
	public String g_strDefaultLang = "en";
	public String g_strDefaultCountry = "";
	public String g_strDefaultAppVersion = "1.0";
	public String g_strAppID = null;
	public String g_strDeviceID = null;
	public String g_strLicenseFilePath = null;
	public String g_strLMD5 = "";
	public String g_strSN = "";
	public String g_arrDummy = "";

	private Context applicationContext = null;
	private boolean isProcessAppInit = false;
	private String backParameter = "";
	private HashMap<String, String> variables = new HashMap<String, String>();
	private HashMap<String, String> internalVariables = new HashMap<String, String>();
	private ArrayList<String> loadUrls = new ArrayList<String>();

	public static CommonLibHandler getInstance() {
		if (instance == null) {
			synchronized (CommonLibHandler.class) {
				if (instance == null) {
					instance = new CommonLibHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Starts the app: reads its configuration, creates the plugins and opens the start page in
	 * place of the launcher.
	 */
	public void processAppInit(Activity activity) {
		processAppInit(activity, true);
	}

	/**
	 * Reads the app's configuration into the globals. With moveStartPage false, as after the
	 * process was restored, no page opens and the app doesn't count as started.
	 */
	public void processAppInit(Activity activity, boolean moveStartPage) {
		setApplicationContext(activity.getApplicationContext());
		Context context = applicationContext;

		g_morpheus_appmanifest = readAppManifest(context);
		g_strStartPageName = config("startpage", "www/html/index.html");
		g_Orientation = config("orientation", "DEFAULT");
		g_strExtWNIClassPackageName = config("wninterface", "");
		g_strPluginWNIClassPackageName = configList("plugins").toArray(new String[0]);
		g_strAddUserAgent = config("useragent", "");
		g_bShowProgressDialog = Boolean.parseBoolean(config("progress", "false"));
		g_bIsDiaplayStackInfo = Boolean.parseBoolean(config("stackinfo", "false"));
		g_bUsingHttpCookie = Boolean.parseBoolean(config("httpcookie", "false"));
		g_bDeployMode = config("deploy", "REAL");
		g_strDefaultLang = config("defaultlang", "en");
		g_strDefaultCountry = config("defaultcountry", "");
		g_strDefaultAppVersion = config("version", "1.0");
		m_strUpdateServerName = config("updateserver", "");

		g_strRootDir = context.getFilesDir().getAbsolutePath() + "/";
		String external = getExternalFilesDir();
		String internal = getInternalFilesDir();
		g_strPhotoForNative = external + "/photo/";
		g_strPhotoForNativeInternal = internal + "/photo/";
		g_strVideoForNative = external + "/video/";
		g_strVideoForNativeInternal = internal + "/video/";
		g_strRecForNative = external + "/voice/";
		g_strRecForNativeInternal = internal + "/voice/";
		g_strAppID = context.getPackageName();
		g_strDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		g_strLicenseFilePath = LibDefinitions.strings.APP_LICENSE_PATH[0];
		for (String path : LibDefinitions.strings.APP_LICENSE_PATH) {
			if (assetExists(context, path)) {
				g_strLicenseFilePath = path;
				break;
			}
		}

		netConnInfos = new HashMap<String, HashMap<String, Object>>();
		Object network = XMLUtils.find(g_morpheus_appmanifest, "network");
		if (network instanceof JSONObject) {
			for (Object server : asList(((JSONObject) network).opt("server"))) {
				if (!(server instanceof JSONObject)) {
					continue;
				}
				HashMap<String, Object> info = new HashMap<String, Object>();
				Iterator<String> keys = ((JSONObject) server).keys();
				while (keys.hasNext()) {
					String key = keys.next();
					info.put(key.toUpperCase(), ((JSONObject) server).optString(key));
				}
				netConnInfos.put((String) info.get("NAME"), info);
			}
		}

		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Logger.i("screen: " + intent.getAction());
				}
			};
		}
		LibDefinitions.setLibDefinitionsMessage(context);

		if (moveStartPage) {
			PluginManager.getInstance().pluginCreate(activity);
			isProcessAppInit = true;

			Parameters params = new Parameters();
			params.putParam("TARGET_URL", g_strHTMLDirForWeb + g_strStartPageName);
			params.putParam("ORIENT_TYPE", g_Orientation);
			params.putParam("IS_START_PAGE", "true");
			params.putParam("PARAMETERS", "");
			getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_MAIN, 0, activity, "NONE", params);
			activity.finish();
		}
	}

	public boolean getIsProcessAppInit() {
		return isProcessAppInit;
	}

	/**
	 * The first manifest of the assets that parses, as JSON: an element with attributes or child
	 * elements becomes an object, one with only text its text, repeated children an array.
	 */
	private JSONObject readAppManifest(Context context) {
		for (String path : LibDefinitions.strings.MANIFEST_FILES) {
			InputStream in = null;
			try {
				in = context.getAssets().open(path);
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(in, "UTF-8");
				while (parser.next() != XmlPullParser.START_TAG) {
				}
				JSONObject manifest = new JSONObject();
				manifest.put(parser.getName(), readElement(parser));
				g_bIsMultiPath = path.equals(LibDefinitions.strings.MANIFEST_MULTIPATH)
						|| path.equals(LibDefinitions.strings.APP_MANIFEST_MULTIPATH);
				PLog.i(CLASS_TAG, "app manifest [" + path + "]");
				return manifest;
			} catch (Exception e) {
				PLog.i(CLASS_TAG, "no app manifest at " + path);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					PLog.printTrace(e);
				}
			}
		}
		return new JSONObject();
	}

	private Object readElement(XmlPullParser parser) throws Exception {
		JSONObject element = new JSONObject();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				Object child = readElement(parser);
				Object before = element.opt(name);
				if (before == null) {
					element.put(name, child);
				} else if (before instanceof JSONArray) {
					((JSONArray) before).put(child);
				} else {
					element.put(name, new JSONArray().put(before).put(child));
				}
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return element.length() == 0 ? text.toString().trim() : element;
	}

	private String config(String key, String defValue) {
		Object value = XMLUtils.find(g_morpheus_appmanifest, key);
		return value instanceof String ? (String) value : defValue;
	}

	/** The "class" entries under the named element of the manifest. */
	private List<String> configList(String key) {
		List<String> list = new ArrayList<String>();
		Object value = XMLUtils.find(g_morpheus_appmanifest, key);
		if (value instanceof JSONObject) {
			for (Object name : asList(((JSONObject) value).opt("class"))) {
				list.add(String.valueOf(name));
			}
		}
		return list;
	}

	private static List<Object> asList(Object value) {
		List<Object> list = new ArrayList<Object>();
		if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				list.add(((JSONArray) value).opt(i));
			}
		} else if (value != null) {
			list.add(value);
		}
		return list;
	}

	private static boolean assetExists(Context context, String path) {
		try {
			context.getAssets().open(path).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(Context context) {
		applicationContext = context;
	}

	/** The query string that the page that closes hands back to the page below it. */
	public String getBackParameter() {
		return backParameter;
	}

	public void setBackParameter(String backParameter) {
		this.backParameter = backParameter == null ? "" : backParameter;
	}

	public AbstractController getController() {
		return Controller.getInstance();
	}

	/** Variables that all pages share while the app runs. */
	public String getVariable(String name) {
		String value = variables.get(name);
		return value == null ? "" : value;
	}

	public void setVariable(String name, String value) {
		variables.put(name, value);
	}

	/** Variables of the session (such as JSESSIONID), kept apart from the pages' variables. */
	public String getInternalVariable(String name) {
		String value = internalVariables.get(name);
		return value == null ? "" : value;
	}

	public void setInternalVariable(String name, String value) {
		internalVariables.put(name, value);
	}

	public void removeInternalVariable(String name) {
		internalVariables.remove(name);
	}

	/** All variables as a JSON object. */
	public String listAllVariables() {
		return new JSONObject(variables).toString();
	}

	/** Removes all variables and returns what they were. */
	public String resetAllVariables() {
		String list = listAllVariables();
		variables.clear();
		return list;
	}

	public HashMap<String, Object> getSelectedNetInfo(String serverName) {
		return netConnInfos == null ? null : netConnInfos.get(serverName);
	}

	/**
	 * The network manager of a server: the class its settings name, built once and set up with the
	 * server's URL, agent, timeout, encoding and resource update path.
	 */
	public Object getNetworkManager(HashMap netInfo) {
		Object manager = netInfo.get("NETWORK_MANAGER");
		if (manager == null) {
			try {
				manager = Class.forName((String) netInfo.get("CLASS")).newInstance();
				if (manager instanceof AsyncHttpNetwork) {
					String timeout = (String) netInfo.get("TIMEOUT");
					((AsyncHttpNetwork) manager).initFoundationInfo((String) netInfo.get("URL"), (String) netInfo.get("AGENT"),
							timeout == null || timeout.length() == 0 ? 30000 : Integer.parseInt(timeout),
							(String) netInfo.get("ENCODING"), (String) netInfo.get("RESOURCEUPDATEURI"));
				}
				netInfo.put("NETWORK_MANAGER", manager);
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
		return manager;
	}

	/**
	 * Sends a request to the server that the options name. False when no such server is set up.
	 */
	public boolean requestDataUsingNetworkInfo(String trCode, String otherInfos, DataHandler dataHandler, Activity activity, NetReqOptions netReqOptions) {
		HashMap<String, Object> netInfo = getSelectedNetInfo(netReqOptions.targetServerName);
		if (netInfo == null) {
			return false;
		}
		Object manager = getNetworkManager(netInfo);
		if (!(manager instanceof AsyncHttpNetwork)) {
			return false;
		}
		((AsyncHttpNetwork) manager).requestData(trCode, dataHandler, otherInfos, activity, netReqOptions);
		return true;
	}

	public String getExternalFilesDir() {
		File dir = applicationContext.getExternalFilesDir(null);
		return dir != null ? dir.getAbsolutePath() : getInternalFilesDir();
	}

	public String getInternalFilesDir() {
		return applicationContext.getFilesDir().getAbsolutePath();
	}

	public String getPhoneNumber() {
		try {
			TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			PLog.printTrace(e);
			return "";
		}
	}

	/** "hardware" when pages are drawn with hardware acceleration. */
	public String getHardWareAccelerated() {
		return config("accelerate", "software");
	}

	public boolean getIsUserTheme() {
		return Boolean.parseBoolean(config("usertheme", "false"));
	}

	public boolean getIsUseYouTube() {
		return Boolean.parseBoolean(config("youtube", "false"));
	}

	public boolean getMd5Validation() {
		return Boolean.parseBoolean(config("md5validation", "false"));
	}

	/** In power-save mode pages ship encrypted and are decrypted only while they load. */
	public boolean isPowerSaveMode() {
		return Boolean.parseBoolean(config("powersave", "false"));
	}

	/** The decrypted files of the pages loading now, removed again after the load. */
	public ArrayList<String> getLoadUrls() {
		return loadUrls;
	}

	/**
	 * Writes the decrypted copy of the page's file, from the file of the same name with ".enc"
	 * appended. False when there is none or it doesn't decrypt.
	 */
	public boolean decryptHtmlFromFilePath(String path) {
		File encrypted = new File(path + LibDefinitions.strings.CIPHER_EXT_NAME);
		if (!encrypted.exists()) {
			return false;
		}
		try {
			InputStream in = new FileInputStream(encrypted);
			byte[] data;
			try {
				data = new AESUtil().decryptToBytes(in);
			} finally {
				in.close();
			}
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			PLog.printTrace(e);
			return false;
		}
	}
}
