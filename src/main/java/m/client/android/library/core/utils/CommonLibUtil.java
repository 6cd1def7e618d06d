/*
 * Static helpers for a screen layer that mixes web and native pages. They turn action, animation
 * and orientation names into integer codes and back. They keep key-value variables either in the
 * CommonLibHandler singleton or in two private SharedPreferences files, one for config and one for
 * user settings, with optional AESUtil encryption of both key and value. They also build media
 * file paths and media-store JSON, check network and root status, describe the activity history as
 * JSON, and run activity and tab-page transitions. Many methods read shared state from
 * CommonLibHandler.getInstance(), such as the default animation, global orientation, directory
 * prefixes and multi-path and progress flags, so that singleton must be set up first.
 * setCertificationInfo stores a certificate path and password that the socket-factory helpers load
 * when the handler's self-certified flag is on.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;

import m.client.android.library.core.networks.http.MySSLSocketFactory;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.addon.netext.FileRenamePolicy;
import m.client.android.library.core.view.LoadingDialogFragment;
import m.client.android.library.core.view.MainActivity;

import org.apache.http.Header;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Common utility functions
 *
 */
public class CommonLibUtil {

	/** Action Type for Activity **/
	public static int getActionType(String actionName) {
		// The result starts at 0, which is what null, "NEW_SCR" and any unknown name return. Only
		// the trimmed, case-sensitive names "NO_HISTORY" and "CLEAR_TOP" select a LibDefinitions
		// constant, so "no_history" still yields 0.
		int action = 0;

		if(actionName != null) {
			if(!actionName.trim().equals("NEW_SCR")) {
				if(actionName.trim().equals("NO_HISTORY")) {
					action = LibDefinitions.constants.ACTY_NO_HISTORY;
				} else if(actionName.trim().equals("CLEAR_TOP")) {
					action = LibDefinitions.constants.ACTY_CLEAR_TOP;
				}
			}
		}

		return action;
	}

	/** Animation Type for Activity.**/
	public static int getAnimationType(String animationName) {
		// Starting at 1 makes a blank name return the handler default either way: a default of 1
		// already matches, and any other default is copied in. Names are trimmed and compared
		// ignoring case, so " fade " gives 8 and "None" gives 0. getAnimationType(int) maps these
		// codes back to names.
		int animation = 1;
		if(animationName == null || animationName.trim().length() == 0) {
			if(CommonLibHandler.getInstance().m_iDefaultAnimation != 1) {
				animation = CommonLibHandler.getInstance().m_iDefaultAnimation;
			}
		} else if(animationName.trim().equalsIgnoreCase("SLIDE_LEFT")) {
			animation = 2;
		} else if(animationName.trim().equalsIgnoreCase("SLIDE_RIGHT")) {
			animation = 3;
		} else if(animationName.trim().equalsIgnoreCase("SLIDE_TOP")) {
			animation = 4;
		} else if(animationName.trim().equalsIgnoreCase("SLIDE_BOTTOM")) {
			animation = 5;
		} else if(animationName.trim().equalsIgnoreCase("ZOOM_IN")) {
			animation = 6;
		} else if(animationName.trim().equalsIgnoreCase("ZOOM_OUT")) {
			animation = 7;
		} else if(animationName.trim().equalsIgnoreCase("FADE")) {
			animation = 8;
		} else if(animationName.trim().equalsIgnoreCase("NONE")) {
			animation = 0;
		} else if(animationName.trim().equalsIgnoreCase("MODAL_UP")) {
			animation = 9;
		} else if(animationName.trim().equalsIgnoreCase("MODAL_DOWN")) {
			animation = 10;
		} else if(animationName.trim().equalsIgnoreCase("MODAL_LEFT")) {
			animation = 11;
		} else if(animationName.trim().equalsIgnoreCase("MODAL_RIGHT")) {
			animation = 12;
		} else {
			// A name not in the list, such as "SPIN", falls back to the handler-wide default
			// instead of failing, so a misspelt name silently gets the default transition.
			animation = CommonLibHandler.getInstance().m_iDefaultAnimation;
		}

		return animation;
	}

	/** Screen Orientation for Activity.**/
	public static int getOrientation(String orient) {
		// 0 is returned when nothing matches, and setOrientation turns that into an unspecified
		// orientation.
		int orientation = 0;
		if(orient == null)
			orient = "";
		
		// The global orientation is trimmed before the argument is looked at, so CommonLibHandler
		// must hold a non-null g_Orientation even when a specific orientation is passed.
		String g_Orientation = CommonLibHandler.getInstance().g_Orientation.trim();
		PLog.i("MASTER-ORIENTATION-MODE34324543", orient);
		// An empty argument defers to the app-wide orientation. A non-empty one is trimmed and
		// used alone, so "land" overrides a global "PORT".
		if(orient.length()==0 || orient.equals("")) {
			orient = g_Orientation;
		} else {
		      orient = orient.trim();
		}

		if (orient != null) {
          // Most aliases compare ignoring case, and so do "LAND|REVERSE", "LANDREV",
          // "PORT|REVERSE" and "PORTREV". "LANDSCAPE|REVERSE" and "PORTRAIT|REVERSE" match only in
          // upper case.
          if(orient.equalsIgnoreCase("PORT") || orient.equalsIgnoreCase("PORTRAIT")) {
        	  orientation = LibDefinitions.orientation.PORT;
          } else if(orient.equalsIgnoreCase("LAND") || orient.equalsIgnoreCase("LANDSCAPE")) {
        	  orientation = LibDefinitions.orientation.LAND;
          } else if(orient.equalsIgnoreCase("ALL")) {
        	  orientation = LibDefinitions.orientation.ALL;
          } else if(orient.equalsIgnoreCase("LAND|REVERSE") || orient.equalsIgnoreCase("LANDREV") || orient.equals("LANDSCAPE|REVERSE")) {
        	  orientation = LibDefinitions.orientation.LAND_REVERSE;
          } else if(orient.equalsIgnoreCase("PORT|REVERSE") || orient.equalsIgnoreCase("PORTREV") || orient.equals("PORTRAIT|REVERSE")) {
        	  orientation = LibDefinitions.orientation.PORT_REVERSE;
          }
		}

		return orientation;
	}

	/**
	 * setVariable
	 * @param String name
	 * @param String value
	 */
	public static void setVariable(String name, String value) {
		// Stores a plain, unencrypted variable in the handler singleton. Nothing here writes it to
		// preferences.
		CommonLibHandler.getInstance().setVariable(name, value);
	}

	/**
	 * getVariable
	 * @param String name
	 * @return String
	 */
	public static String getVariable(String name) {
		// Reads back what the two-argument setVariable stored. Encrypted entries sit under an
		// encrypted key, so this lookup by plain name does not see them.
		return CommonLibHandler.getInstance().getVariable(name);
	}

	/**
	 * setVariable
	 * @param String name
	 * @param String value
	 * @param boolean isEncrypt
	 */
	public static void setVariable(String name, String value, boolean isEncrypt) {
		// With isEncrypt false, the name and value go to the handler's general store unchanged,
		// even for JSESSIONID. Only the encrypted path sends JSESSIONID to the internal store.
		String key = name;
		String encKey = key;
		String encValue = value;
		boolean isSessionId = false;
		
		if(isEncrypt) {
			if("JSESSIONID".equals(key)) {
				isSessionId = true;
			} else {
				isSessionId = false;
			}
			
			AESUtil aes = new AESUtil();
			try {
				encKey = aes.encrypt(encKey);
				
				// An empty or null value is stored as "" without encryption, so getVariable(name,
				// true) can return "" for it without calling decrypt.
				if(encValue == null || encValue.equals("")) {
					encValue = "";
				} else {
					encValue = aes.encrypt(encValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		// Session ids go to the internal store and are read back from there by getVariable(name,
		// true) under the same encrypted key.
		if(isSessionId) {
			CommonLibHandler.getInstance().setInternalVariable(encKey, encValue);
		} else {
			CommonLibHandler.getInstance().setVariable(encKey, encValue);
		}
	}

	/**
	 * getVariable
	 * @param String name
	 * @param boolean isEncrypt
	 * @return String
	 */
	public static String getVariable(String name, boolean isEncrypt) {
		// Callers must pass the same isEncrypt flag used when storing, because the encrypted
		// lookup key differs from the plain name. Reading an encrypted entry with false finds
		// nothing.
		if(isEncrypt) {
			boolean isSessionId = false;
			if("JSESSIONID".equals(name)) {
				isSessionId = true;
			} else {
				isSessionId = false;
			}
			
			AESUtil aes = new AESUtil();
			String encRetVal = "";
			try {
				// The name is encrypted again to form the lookup key. The entry is found only if
				// encrypting the same name gives the same text as when it was stored.
				String encKey = aes.encrypt(name);
				
				if(isSessionId) {
					encRetVal = CommonLibHandler.getInstance().getInternalVariable(encKey);
				} else {
					encRetVal = CommonLibHandler.getInstance().getVariable(encKey);
				}
				
				// An empty stored value returns "" without decrypting, which matches the setter
				// storing empty values unencrypted.
				if(encRetVal == null || encRetVal.equals("")) {
					encRetVal = "";
				} else {
					encRetVal = aes.decrypt(encRetVal);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return encRetVal;
		} else {
			return CommonLibHandler.getInstance().getVariable(name);
		}
	}

	/**
	 * listAllVariables
	 * @return a String listing all variables
	 */
	public static String listAllVariables() {
		// Delegates to the handler, which defines the format of the returned listing.
		return CommonLibHandler.getInstance().listAllVariables();
	}
	
	/**
	 * resetAllVariables
	 * reset all stored variables 
	 * @return String
	 */
	public static String resetAllVariables() {
		// Delegates to the handler. The stored preferences files are not touched.
		return CommonLibHandler.getInstance().resetAllVariables();
	}

	/**
	 * System Environment(MetaType) Variables
	 */
	
	/** 
	 * setVariableToStorage
	 * set a variable to SharedPreferences
	 * @param String name
	 * @param String value
	 * @param Context context
	 */
	@SuppressWarnings("static-access")
	public static void setVariableToStorage(String name, String value, Context context) {
		// Writes to the same private preferences file as setConfigInfomation and
		// getConfigInfomation, so a key written here is visible through those methods and the
		// other way round.
		String key = name;
		String value1 = value;
		SharedPreferences prefs = context.getSharedPreferences("popera_mobile_config", context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(key, value1);
		// The edit is applied through SharedPreferencesCompat.apply and not commit, so nothing
		// here reports whether the write succeeded.
		SharedPreferencesCompat.apply(prefsEditor);
	}

	/** 
	 * removeVariableToStorage
	 * remove a variable from SharedPreferences
	 * @param String key
	 * @param Context context
	 */
	@SuppressWarnings("static-access")
	public static void removeVariableToStorage(String key, Context context) {
		// Removing a key that is not present leaves the file unchanged.
		SharedPreferences prefs = context.getSharedPreferences("popera_mobile_config", context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove(key);
		SharedPreferencesCompat.apply(prefsEditor);
	}

	/** 
	 * getVariableFromStorage
	 * get the value of a variable from SharedPreferences
	 * @param String name
	 * @param Context context
	 */
	public static String getVariableFromStorage(String key, Context context) {
		String value = "";
		
		SharedPreferences prefs = context.getSharedPreferences("popera_mobile_config", context.MODE_PRIVATE);
		// Missing keys read as "", so callers cannot tell an absent key from one stored as an
		// empty string.
		value = prefs.getString(key, "");
		
		return value;
	}

	/**
	 * set MetaType Variables to SharedPreferences
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void setConfigInfomation(String key, String value, Context context) {
		// Does the same as setVariableToStorage; both names write one file and share one key
		// space.
		String value1 = value;
		SharedPreferences prefs = context.getSharedPreferences("popera_mobile_config", context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(key, value1);

		SharedPreferencesCompat.apply(prefsEditor);
	}

	/** 
	 * getConfigInfomation
	 * get MetaType Variables from popera Local Storage 
	 * @param String name
	 * @param Context context
	 * @return : String
	 */
	public static String getConfigInfomation(String key, Context context) {
		String value = "";
		
		SharedPreferences prefs = context.getSharedPreferences("popera_mobile_config", context.MODE_PRIVATE);
		// Same lookup as getVariableFromStorage. For example, reading "IS_SET_PUSH_SERVICE" here
		// sees the "Y" written after push registration succeeds.
		value = prefs.getString(key, "");
		
		return value;
	}

	/** Variables **/
	public static void setUserConfigInfomation(String key, String value, Context context) {
		String value1 = value;
		// User settings live in a second preferences file, separate from the config file, so
		// listing, clearing or resetting user settings never touches config entries or stored
		// variables.
		SharedPreferences prefs = context.getSharedPreferences("user_mobile_config", context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(key, value1);

		SharedPreferencesCompat.apply(prefsEditor);
	}
	
	/** 
	 * removeUserConfigInfomation
	 * remove a user config from Local Storage 
	 * @param String name
	 * @param Context context
	 */
	public static void removeUserConfigInfomation(String key, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("user_mobile_config", context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove(key);
		SharedPreferencesCompat.apply(prefsEditor);
	}

	/** 
	 * getUserConfigInfomation
	 * get a user config from Local Storage 
	 * @param String name
	 * @param Context context
	 * @return : String
	 */
	public static String getUserConfigInfomation(String key, Context context) {
		String value = "";
		
		SharedPreferences prefs = context.getSharedPreferences("user_mobile_config", context.MODE_PRIVATE);
		// Returns "" for a missing key.
		value = prefs.getString(key, "");
		
		return value;
	}

	/** 
	 * getAllUserConfigInformation
	 * @param Context context
	 * @return : String
	 */
	public static String getAllUserConfigInformation(Context context) {
		// The result holds status, keys and values. One stored entry a=1 yields
		// {"status":"SUCCESS","keys":["a"],"values":{"a":"1"}}, and an empty file yields SUCCESS
		// with an empty array and object.
		SharedPreferences prefs = context.getSharedPreferences("user_mobile_config", context.MODE_PRIVATE);
		Map<String, ?> values = prefs.getAll();
		Set<?> keys = values.entrySet();
		
		JSONObject valObjs = new JSONObject();
		JSONArray keyArr = new JSONArray();
		JSONObject obj = new JSONObject();
		try {
			// Status is set to FAIL first. Any exception in the loop, such as a ClassCastException
			// from a non-String value, is swallowed and leaves FAIL with no keys or values.
			valObjs.put("status", "FAIL");
			
			Iterator<?> iterator = keys.iterator();
			while(iterator.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();

				String key = (String) entry.getKey();
				
				// Values are cast to String, which holds for every writer shown here because they
				// all use putString.
				obj.put(key, (String) entry.getValue());
				keyArr.put(key);
			}
			
			valObjs.put("status", "SUCCESS");
			valObjs.put("keys", keyArr);
			valObjs.put("values", obj);
		} catch (Exception e) {
			
		}
		
		return valObjs.toString();
	}

	/** 
	 * clearUserConfigInformation
	 * @param Context context
	 * @return : String
	 */
	public static String clearUserConfigInformation(Context context) {
		// Unlike resetAllUserConfigInformation, this removes every key, so
		// getAllUserConfigInformation lists none afterwards.
		SharedPreferences prefs = context.getSharedPreferences("user_mobile_config", context.MODE_PRIVATE);
		SharedPreferences.Editor editer = prefs.edit();
		editer.clear();

		JSONObject val = new JSONObject();
		boolean isCommit = false;

		try {
			// commit writes synchronously and returns whether the change reached storage, and that
			// boolean picks SUCCESS or ERROR.
			isCommit = editer.commit();

			if(isCommit)
				val.put("status", "SUCCESS");
			else
				val.put("status", "ERROR");
		} catch (JSONException e) {
			
		}

		return val.toString();
	}

	/** 
	 * resetAllUserConfigInformation
	 * reset all stored user configs 
	 * @return : String with the status
	 */
	public static String resetAllUserConfigInformation(Context context) {
		// Keys are kept but each value becomes "", so getAllUserConfigInformation still lists them
		// with empty values. Each key is written through its own editor.
		boolean result = false;
		
		SharedPreferences prefs = context.getSharedPreferences("user_mobile_config", context.MODE_PRIVATE);
		Map<String, ?> values = prefs.getAll();
		Set<String> keys = values.keySet();
		
		JSONObject retObj = new JSONObject();
		try {
			for(String key : keys) {
				setUserConfigInfomation(key, "", context);
			}
			result = true;
		} catch (Exception e) {
			
		}
		
		try {
			if(result) {
				retObj.put("status", "SUCCESS");
			} else {
				retObj.put("status", "ERROR");
			}
		} catch (JSONException e) {
			
		}
		
		return retObj.toString();
	}

	/**
	 * Save Media Files to Local Storage
	 * @param name
	 * @param type
	 * @param filename
	 * @return String
	 */
	public static String getNameWithNumber(String name, String type, String filename) {
		// Uses no encryption and rename "Y", which keeps the given file name unchanged even if a
		// file with that name already exists.
		return getNameWithNumber(name, type, filename, false, "Y");
	}

	public static String getNameWithNumber(String name, String type, String filename, String rename) {
		return getNameWithNumber(name, type, filename, false, rename);
	}

	/**
	 * Builds base directory, then album name, then file name. Type "PHOTO", name "/album",
	 * filename "img" and rename "Y" give the photo directory plus "album/img.jpg". With filename
	 * "", the name becomes "P", a 17-digit yyyyMMddHHmmssSSS timestamp and ".jpg". type must not
	 * be null, since it is trimmed.
	 */
	public static String getNameWithNumber(String name, String type, String filename, boolean isEncrypt, String rename) {
		StringBuffer url = new StringBuffer();
		String prefix = null;
		String ext = null;

		// Each media type sets its base directory from the handler, a one-letter prefix for
		// generated names and a fixed extension.
		if ("PHOTO".equals(type.trim())) {
			if(!isEncrypt)
				url.append(CommonLibHandler.getInstance().g_strPhotoForNative);
			else
				url.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
			prefix = "P";
			ext = ".jpg";
		} else if ("MOVIE".equals(type.trim())) {
			if(!isEncrypt)
				url.append(CommonLibHandler.getInstance().g_strVideoForNative);
			else
				url.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
			prefix = "M";
			ext = ".mp4";
		} else if ("VOICE".equals(type.trim())) {
			if(isEncrypt)
				url.append(CommonLibHandler.getInstance().g_strRecForNative);
			else
				url.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
			prefix = "V";
			ext = ".m4a";
		}

		// replaceFirst removes only the first "/" wherever it occurs, so "/album" becomes "album"
		// but "a/b" becomes "ab".
		String dir_nm = url.toString() + name.replaceFirst("/", "");
		// The album directory is created before the name is chosen, so the rename policy checks
		// the directory where the file will actually be written.
		CommonLibUtil.createDir(dir_nm);

		// check for number of name
		if(filename.length() > 0) {
			String fileName = "";
			// With rename "N", FileRenamePolicy.rename supplies the name from the candidate File,
			// which already has the extension appended. Any other value, including "Y", keeps
			// filename plus extension as given.
			if(rename.equals("N")) {
				String strFileName = dir_nm + "/" + filename + ext;
				File file = new File(strFileName);
				FileRenamePolicy fp = new FileRenamePolicy();
				fileName = fp.rename(file).getName();
			} else {
				fileName = filename + ext;
			}

			url.append(name.replaceFirst("/", ""));
			url.append("/");
			url.append(fileName);
		} else {
			// Including milliseconds in the pattern gives captures made in different milliseconds
			// different names.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			url.append(name.replaceFirst("/", ""));
			url.append("/");
			url.append(prefix);
			url.append(dateFormat.format(Calendar.getInstance().getTime()));
			url.append(ext);
		}

		return url.toString();
	}

	public static void procRegistPushInfo(final String reg_id) {

		// Runs on its own thread so the network call never blocks the caller. Each thread makes
		// one attempt, and a failed attempt starts a fresh thread through the recursive call
		// below.
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL("http://203.0.113.10:18080/addUser.do");
					HttpURLConnection http = (HttpURLConnection) url.openConnection();

					http.setDoOutput(true);
					http.setRequestMethod("POST");
					http.connect();
			 
					// The body is a JSON object with app id, phone number, device type "A" and the
					// registration token, written as UTF-8 after connect.
					JSONObject obj = new JSONObject();
					obj.put("appid", "YOUR_APP_ID");
					obj.put("phoneno", CommonLibHandler.getInstance().getPhoneNumber());
					obj.put("devicetype", "A");
					obj.put("registrationidtoken", reg_id);

					PLog.i("C2DM", "Data:" + obj.toString());

					OutputStream os = http.getOutputStream();
					os.write(obj.toString().getBytes("UTF-8"));
					os.flush();

					// 응답 결과 받기
					InputStream is = http.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line = null;
					StringBuffer sb = new StringBuffer();
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					// The response body is only logged. Success means reaching this point without
					// an exception.
					PLog.i("Regist PUSH Server", "Return value from PUSH Server[" + sb.toString() + "]");

					// The flag is written only after the server answered, so IS_SET_PUSH_SERVICE =
					// "Y" in the config file means a registration completed at least once.
					CommonLibUtil.setConfigInfomation("IS_SET_PUSH_SERVICE", "Y", CommonLibHandler.getInstance().getApplicationContext());

					br.close();
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
					PLog.printTrace(e);
					// waits a minute before the next try, so an unreachable server is not called in a loop
					SystemClock.sleep(60000);
					// No attempt count is kept, so retries continue until a call succeeds.
					procRegistPushInfo(reg_id);
				}
			}
		}.start();
	}

	/**
	 * check the Camera Path existing 
	 * @param target
	 * @param suffix
	 * @param rename
	 * @return media file path
	 */
	public static String getMeidaPath(String target, String suffix, String rename) {
        
        // The result is the camera folder, a separator if needed, and the file name. Target
        // "shot", suffix ".jpg" and rename "Y" give "<storage>/media/shot.jpg". An empty target
        // gives a 17-digit timestamp plus the suffix.
        StringBuffer strbuf = new StringBuffer();
        String externalroot;
        String CAMERA_IMAGE_BUCKET_NAME = "";

        externalroot = getCameraPath();
        if(externalroot != null) {
            CAMERA_IMAGE_BUCKET_NAME = externalroot;
        } else {
            return "";
        }

        if (CAMERA_IMAGE_BUCKET_NAME.length() > 0) {
            strbuf.append(CAMERA_IMAGE_BUCKET_NAME);
            // A separator is added only when the folder path does not already end in "/", which
            // avoids "//".
            if (CAMERA_IMAGE_BUCKET_NAME.charAt(CAMERA_IMAGE_BUCKET_NAME.length() - 1) != '/') {
                strbuf.append(File.separator);
            }

            String tmpName = "";
            if(target.length() > 0) {
                // Same rename rule as getNameWithNumber: "N" asks FileRenamePolicy for a name
                // based on the full candidate path, and anything else uses target plus suffix
                // directly.
                if(rename.equals("N")) {
                    String strTarget = strbuf + target + suffix;
                    File file = new File(strTarget);
                    FileRenamePolicy fp = new FileRenamePolicy();
                    tmpName = fp.rename(file).getName();
                } else {
                    tmpName = target + suffix;
                }
                strbuf.append(tmpName);
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                strbuf.append(dateFormat.format(Calendar.getInstance().getTime()));
                strbuf.append(suffix);
            }

        } else {
            return "";
        }

        return strbuf.toString();

    }

	/**
	 * getCameraPath
	 * @return path of the media folder, created if missing
	 */
	public static String getCameraPath() {

		// Returns the "media" folder under external storage and creates it with mkdirs when
		// missing. The result of mkdirs is not checked, so the path is returned even if creation
		// failed.
		File sdcard = Environment.getExternalStorageDirectory();
		boolean exist = sdcard.exists();
		if (exist) {
			File folder = new File(sdcard, "media");
			if (folder.exists()) {
				return folder.getPath();
			}
		}

		File folder = new File(sdcard, "media");
		folder.mkdirs();
		return folder.getPath();
	}
	
	/**
	 * Uri -> RealPath
	 * @param activity
	 * @param contentUri
	 * @return real path
	 */
	public static String getRealPathFromURI(Activity activity, Uri contentUri) {
	  if (contentUri == null) {
	        return "";
	    }
	
	    // Only the DATA column is requested, since it holds the file-system path of a media store
	    // row.
	    String[] proj = { MediaStore.Images.Media.DATA };
	    // managedQuery ties the cursor to the activity's lifecycle, which is why it is not closed
	    // here.
	    Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
	    // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, rather
	    // than returning -1.
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    
	    if (cursor.moveToFirst()) {
	        return cursor.getString(column_index);
	    } else {
	        return "";
	    }
	}
	
	/**
	 * get last taken picture
	 * @param activity
	 * @return JSONObject
	 */
	public static JSONObject getLastPic(Activity activity) {

		 JSONObject result = new JSONObject();
	     String[] projection = {
	         MediaStore.Images.Media.DATA,
	         MediaStore.Images.Media.DISPLAY_NAME,
	         MediaStore.Images.Media.DATE_ADDED,
	         MediaStore.Images.Media.SIZE
	     };
	
	     // Sorting by date_added ascending and then moving to the last row picks the most recently
	     // added image.
	     Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection,null,null,"date_added ASC");
	     // An empty store or a null cursor leaves the result as an empty JSONObject, so callers
	     // must check for "path" before using it.
	     if (cursor != null && cursor.moveToFirst()) {
	    	 cursor.moveToLast();
	         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	         try {
	        	 // Columns are read by projection position: 0 path, 1 display name, 2 date added,
	        	 // 3 size in bytes.
	        	 result.put("path", cursor.getString(0));
	        	 result.put("name", cursor.getString(1));
	        	 result.put("size", cursor.getLong(3));
	        	 // DATE_ADDED is in seconds since the epoch, so it is multiplied by 1000 before
	        	 // being formatted as yyyyMMddHHmmss in the device time zone.
	        	 result.put("saveDate", sdf.format(cursor.getLong(2) * 1000));
	         } catch (JSONException e) {
	        	 PLog.printTrace(e);
	         }

	    	 cursor.close();
	     }
	
	     return result;

	}
	
	/**
	 * get media information of the given uri
	 * @param activity
	 * @param uri
	 * @param type
	 * @return JSONArray
	 */
	public static JSONArray getJSONdata(Activity activity, Uri uri, String type) {
		// Reads only the first row for the uri and always returns a one-element array. That
		// element is an empty object on any error, including a type other than PHOTO, MOVIE or
		// VOICE.
		boolean isPhoto = false;
		String[] projection = null;
		
		if ("PHOTO".equals(type.trim())) {
		    projection = new String[] {
		    	MediaStore.Images.Media.DATA,
		    	MediaStore.Images.Media.DISPLAY_NAME,
		    	MediaStore.Images.Media.DATE_ADDED,
		    	MediaStore.Images.Media.SIZE,
		    	MediaStore.Images.Media.ORIENTATION,
		    };
		    isPhoto = true;
		} else if ("MOVIE".equals(type.trim())) {
	   	    // MOVIE and VOICE share a projection in which column 2 is the modification time and
	   	    // column 4 the duration in milliseconds.
	   	    projection = new String[] {
	   	    	MediaStore.Images.Media.DATA,
	   	    	MediaStore.Images.Media.DISPLAY_NAME,
	   	    	MediaStore.Images.Media.DATE_MODIFIED,
	   	    	MediaStore.Images.Media.SIZE,
	   	    	MediaStore.Video.Media.DURATION,
	   	    };
		} else if ("VOICE".equals(type.trim())) {
		    projection = new String[] {
		    	MediaStore.Images.Media.DATA,
		    	MediaStore.Images.Media.DISPLAY_NAME,
		    	MediaStore.Images.Media.DATE_MODIFIED,
		    	MediaStore.Images.Media.SIZE,
		    	MediaStore.Video.Media.DURATION,
		    };
		}
		
		Cursor      cursor = null;
		SimpleDateFormat sdf;
	     
		
		JSONArray ja = new JSONArray();
		JSONObject jo = new JSONObject();
				
		try {
			cursor = activity.getContentResolver().query(uri, projection, null, null, null);
	    	// The result of moveToFirst is not checked. On an empty cursor the getString below
	    	// throws, and the catch turns the result into an empty object.
	    	cursor.moveToFirst() ;
			sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			SimpleDateFormat timeSdf = new SimpleDateFormat("HHmmssSSS");
		    
			String source = cursor.getString(0);
			// source is the full path. webpath and alias are derived from it by IOUtils, and
			// "path" repeats webpath.
			String webpath = IOUtils.getRelativePathFromFullpath(source);  
			String alias = IOUtils.getSchemeFromFullpath(source);
	    
		    jo.put("source", source);	          // source full path
		    jo.put("webpath", webpath);
		    jo.put("path", webpath);
		    jo.put("alias", alias);
		    jo.put("name", cursor.getString(1));
		    jo.put("size", cursor.getLong(3));
			
		    if(!isPhoto) {           // * MOVIE 및 VOICE
        		// Subtracting the zone offset makes the formatter, which uses the default time
        		// zone, print the raw duration. For example, 90500 ms prints as "000130500".
        		// Durations of one day or more wrap around.
        		jo.put("duration", timeSdf.format(cursor.getLong(4) - TimeZone.getDefault().getOffset(cursor.getLong(4))));
		    	jo.put("endDate", sdf.format(cursor.getLong(2) * 1000));
		    	// startDate is the modification time minus the duration, both in milliseconds.
		    	jo.put("startDate", sdf.format(cursor.getLong(2) * 1000 - cursor.getLong(4)));
		    } else {	  // * PHOTO
			    // Photos report DATE_ADDED for both created and updated. orientation is the stored
			    // rotation in degrees.
			    jo.put("created", sdf.format(cursor.getLong(2) * 1000));
			    jo.put("updated", sdf.format(cursor.getLong(2) * 1000));
			    jo.put("orientation", cursor.getLong(4));
		    }

		} catch (Exception e) {
			PLog.d("getJSONdata", e.getMessage());
			// Replacing jo discards any fields put before the failure, so callers get either all
			// fields or none.
			jo = new JSONObject();
	    } finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    }
		
		ja.put(jo);
		
		return ja;
	}
	
	/**
	 * JSONArray -> String[]
	 * @param jsonArray
	 * @return String[]
	 */
	public static String[] JSONArraytoString(JSONArray jsonArray) throws JSONException {
	          // Keeps element order. A JSONException from getString reaches the caller.
	          String[] reqArray = new String[jsonArray.length()];
	          for (int i=0; i<jsonArray.length(); i++) {
	                   reqArray[i] = jsonArray.getString(i);
	          }
	          return reqArray;
	}

	/**
	 * check network states
	 *
	 * @return true if any network is connected
	 */
	public static boolean isAvailableNetwork() {
		// Visits every network the system reports instead of stopping at the first connected one,
		// so the state of each is logged.
		Logger.v("// isAvailableNetwork..");

		Context context = CommonLibHandler.getInstance().getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		boolean isConnectedAll = false;
        for (NetworkInfo inf : info) {
        	boolean isConnectedInf = inf.isConnected();
        	if(isConnectedInf) {
        		isConnectedAll = true;
        	}
        	Logger.v("// CTEST Network State ["+inf.getTypeName()+" = "+isConnectedInf+"]");
        }

		return isConnectedAll;
	}

	/**
	 * checkNetwork
	 * @return boolean Connected - true or disconnected - false
	 */
	public static boolean checkNetwork() {
		// Checks only Wi-Fi, mobile and WiMAX. A missing NetworkInfo counts as disconnected.
		ConnectivityManager connectivityManager = (ConnectivityManager)CommonLibHandler.getInstance().getApplicationContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConn = false;
		if (networkInfo != null) {
			isWifiConn = networkInfo.isConnected();
		}

		networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = false;
		if (networkInfo != null) {
			isMobileConn = networkInfo.isConnected();
		}

		networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		boolean isWibroConn = false;
		// WiMAX counts only when it is also the active network, while Wi-Fi and mobile count
		// whenever they are connected.
		if(networkInfo != null &&
		   connectivityManager.getActiveNetworkInfo() != null &&
		   connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIMAX) {
			isWibroConn = networkInfo.isConnected();
		}

		Logger.v("network isWifiConn: " + isWifiConn);
		Logger.v("network isMobileConn: " + isMobileConn);
		Logger.v("network isWibroConn: " + isWibroConn);

		// Starts true and becomes false only when all three networks are down.
		boolean isConnected = true;

		if(!isWifiConn && !isMobileConn && !isWibroConn) {
			isConnected = false;
		}

		Logger.v("network isConnected: " + isConnected);

		return isConnected;
	}

	/**
	 * checking network available state(check network kinds)
	 *
	 * @return 3 bluetooth, 2 wibro, 1 wifi, 0 mobile, -1 none
	 */
	public static int isAvailableNetworkKind() {
		// Returns the highest-priority type that is both available and connected: Bluetooth 3,
		// WiMAX 2, Wi-Fi 1, mobile 0, otherwise -1. With both Wi-Fi and mobile connected the
		// result is 1.
		Logger.v("// isAvailableNetworkKind..");
		
		Context context = CommonLibHandler.getInstance().getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isAvailableWifi = false;
		boolean isAvailableMobile = false;
		boolean isAvailableWibro = false;
		boolean isAvailableBlueTooth = false;
		
		boolean isWifiConn = false;
		boolean isMobileConn = false;
		boolean isWibroConn = false;
		boolean isBluetoothConn = false;
		
		// getNetworkInfo returns null for network types the device lacks. The resulting
		// NullPointerException is caught, so that type stays false.
		try {
			isWifiConn = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();	// wifi가 연결되어 있음
			isAvailableWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();	// wifi를 탐색할수 있음
		} catch(Exception e) {
			Logger.v("// Network State : Not Availabled Wifi Network");
		}

		try {
			isMobileConn = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
			isAvailableMobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable();	// Mobile을 탐색할수 있음
		} catch(Exception e) {
			Logger.v("// Network State : Not Supported Mobile Network");
		}

		try {
			isWibroConn = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected();	// Wibro가 연결되어 있음
			isAvailableWibro = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isAvailable();	// Wibro를 탐색할수 있음
		} catch(Exception e) {
			Logger.v("// Network State : Not Supported Wibro");
		}

		try {
			isBluetoothConn = connectivity.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH).isConnected();	// Bluetooth가 연결되어 있음
			isAvailableBlueTooth = connectivity.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH).isAvailable();	// Bluetooth를 탐색할수 있음
		} catch(Exception e) {
			Logger.v("// Network State : Not Supported Bluetooth");
		}

		Logger.v("// CTEST Network State ["+
					"WiFi Avail = "+isAvailableWifi+", isWifiConn = "+isWifiConn+", "+
					"Mobile Avail = "+isAvailableMobile+" Conn = "+isMobileConn+", "+
					"Wibro Avail = "+isAvailableWibro+" Conn = "+isWibroConn+""+
				"]");

		if(isAvailableBlueTooth && isBluetoothConn) {
			return 3;
		} else if(isAvailableWibro && isWibroConn) {
			return 2;
		} else if(isAvailableWifi && isWifiConn) {
			return 1;
		} else if(isAvailableMobile && isMobileConn) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Log tag for messages from the plist parse.
	 */
	private static final String CHECK_PLIST = "CHECK_PLIST";

	/**
	 * The check list is parsed into the shared CommonLibHandler.g_rootingCheckList only once.
	 * Later calls find it non-null and skip parsing, so the parser they pass is never read.
	 */
	private static boolean checkplist(XmlPullParser parser, Context fileExistContext) {
		if (CommonLibHandler.g_rootingCheckList == null) {
			// The field is set before parsing, so a parse that throws part way still leaves a
			// non-null list and is not retried.
			CommonLibHandler.g_rootingCheckList = new JSONObject();
			JSONArray checkArr = new JSONArray();
			try {
				int parser_event = parser.getEventType();
				boolean parserKey = false;
				boolean isPlistKey = false;
				boolean isArrayKey = false;
				boolean isStringKey = false;
				boolean isContinuePraser = true;

				String value = null;
				while (isContinuePraser) {
					switch (parser_event) {
					// A start tag only raises a flag. The value is captured at the next TEXT
					// event, which for key and string elements is their text.
					case XmlPullParser.START_TAG:
						value = parser.getName();

						if (value.compareTo("plist") == 0) {
							isPlistKey = true;
						} else if (value.compareTo("key") == 0) {
							parserKey = true;
						} else if (value.compareTo("array") == 0) {
							isArrayKey = true;
						} else if (value.compareTo("string") == 0) {
							isStringKey = true;
						}
						break;

					case XmlPullParser.END_TAG:
						value = parser.getName();
						if (value.compareTo("plist") == 0) {
							// Parsing stops at the closing plist tag, not at the end of the
							// document.
							isContinuePraser = false;
						}
						break;

					case XmlPullParser.TEXT:
						if (isPlistKey) {
							value = parser.getAttributeValue(null, "version");
							CommonLibHandler.g_rootingCheckList.put("version", value);
							PLog.i(CHECK_PLIST, "// plist version = " + value);
							isPlistKey = false;
						} else if (parserKey) {
							value = parser.getText().trim();
							// Each key element overwrites "key", so when there are several keys
							// only the last one's text remains.
							CommonLibHandler.g_rootingCheckList.put("key", value);
							PLog.i(CHECK_PLIST, "// key = " + value);
							parserKey = false;
						} else if (isArrayKey) {
							isArrayKey = false;
						} else if (isStringKey) {
							value = parser.getText().trim();
							// Each string element's trimmed text is appended, so two string
							// entries give a two-element "plist" array.
							checkArr.put(value);
							PLog.i(CHECK_PLIST, "// string = " + value);
							isStringKey = false;
						}
						break;

					default:
						break;
					}
					parser_event = parser.next();
				}
				CommonLibHandler.g_rootingCheckList.put("plist", checkArr);
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}

		// The verdict comes from isRooted, which tries the su command and fixed file paths. The
		// parsed list is kept only in the shared field.
		return isRooted(fileExistContext);
	}

	/**
	 *
	 * @param rootCheckContext
	 * @param isFinish
	 * @return true if the device is rooted
	 */
	public static boolean rootingCheck(Context rootCheckContext, boolean isFinish) {
		boolean rootingCheck = false;
		try {
			// Sources are tried in order: a plain plist under the app root's res/native folder,
			// then the same path with ".enc" decrypted by AESUtil, then the bundled asset.
			String plistPath = CommonLibHandler.getInstance().g_strRootDir + "res/";
			plistPath += "native/checkrooting.plist";
 
			// 암호화된 체크파일을 복호화한다.
			byte[] ret = null;
			File orgPlist = new File(plistPath);
			if(orgPlist.exists()){
				ret = FileUtil.readFile(plistPath);
			}else{
				orgPlist = new File(plistPath+".enc");
				if(orgPlist.exists()){
					AESUtil aes = new AESUtil();
					byte[] readBytes = FileUtil.readFile(orgPlist.getPath());
					InputStream is = new ByteArrayInputStream(readBytes);
					// The encrypted file is read fully into memory and decrypted to bytes, so both
					// file sources feed the parser from a byte array.
					ret = aes.decryptToBytes(is);
				}
			}

			// 복호화된 리소스를 읽어서 체크한다.
			if(ret != null){
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				InputStream xmlStream = new ByteArrayInputStream(ret);
				XmlPullParser xmlParser = factory.newPullParser();
				xmlParser.setInput(xmlStream, null);
				rootingCheck = checkplist(xmlParser, rootCheckContext);
			}else{
				AssetManager assetManager = rootCheckContext.getAssets();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

				// checking if assets/native exists.
				boolean isExistsAssets = FileUtil.isExistAssetsFile(rootCheckContext, "native/checkrooting.plist");

				InputStream xmlStream = null;
				if(isExistsAssets) {
					xmlStream = assetManager.open("native/checkrooting.plist");
				} else {
					xmlStream = assetManager.open("res/native/checkrooting.plist");
				}

				XmlPullParser xmlParser = factory.newPullParser();
				xmlParser.setInput(xmlStream, null);
				rootingCheck = checkplist(xmlParser, rootCheckContext);
			}
		} catch (Exception e) {
			PLog.e("rootingCheck","Not Found Plist File",e);
			// Any failure in locating or reading the plist counts as rooted.
			rootingCheck = true;
		}

		// With isFinish, a rooted result shows a dialog that cannot be cancelled and whose only
		// button kills the process. The context must therefore be an Activity able to show
		// dialogs.
		if(isFinish) {
			if(rootingCheck) {
				AlertDialog.Builder ab = new AlertDialog.Builder(rootCheckContext);
				ab.setTitle(getResourceString(rootCheckContext,"mp_notification"));
				ab.setMessage(getResourceString(rootCheckContext,"mp_rooting_device_cannot_use"));
				ab.setCancelable(false);
				ab.setPositiveButton(getResourceString(rootCheckContext,"mp_exit"), new DialogInterface.OnClickListener() {
						@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				ab.show();
			}
		}

		return rootingCheck;
	}

	/**
	 * The context is not used; the result comes from isRootingCheck alone.
	 */
	public static boolean isRooted(Context context) {
		return isRootingCheck();
	}

	public static boolean isRootingCheck(){
		boolean isRoot = false;

		try{
			// A successful exec of "su" counts as root, because exec throws IOException when no
			// such command can be started.
			Runtime.getRuntime().exec("su");
			isRoot = true;
		}catch(Exception e){
			isRoot = false;
		}

		// The file check runs only when su could not be started. Either signal alone makes the
		// result true.
		return !isRoot ? checkRootingFiles(createFiles(RootFilesPath)) : isRoot;
	}

	private static File[] createFiles(String[] paths){
		File[] files = new File[paths.length];

		for(int i = 0; i < paths.length; i++){
			files[i] = new File(paths[i]);
		}

		return files;
	}

	/**
	 * Returns true at the first entry that exists and is a regular file. Null entries and
	 * directories are skipped.
	 */
	private static boolean checkRootingFiles(File... apps){
		boolean checkRootingApp = false;

		for(File app : apps){
			if (app != null && app.exists() && app.isFile()) {
				checkRootingApp = true;
				break;
			}
		}

		return checkRootingApp;
	}


	/**
	 * Computed once when the class loads, from the external storage directory at that time.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory()+"";
	public static final String ROOTING_PATH_1 = "/system/bin/su";
	public static final String ROOTING_PATH_2 = "/system/xbin/su";
	public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";

	/**
	 * isRootingCheck turns these paths into File objects on every call.
	 */
	public static final String[] RootFilesPath = { ROOT_PATH + ROOTING_PATH_1, ROOT_PATH + ROOTING_PATH_2, 
													ROOT_PATH + ROOTING_PATH_3, ROOT_PATH + ROOTING_PATH_4 };

	public static final int ANDROID_BUILD_GINGERBREAD = 10;
	public static final int ANDROID_BUILD_ICE_CREAM_SANDWICH = 14;
	public static final int ANDROID_BUILD_KITKAT = 19;

	/**
	 * Orientation values passed straight to setRequestedOrientation by setOrientation.
	 */
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	public static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 7;
	
	/** Exit Program Call function for Mobile PopUp Function **/
	public static void exitProgram(Activity activity) {
		// The order matters because killProcess ends everything. The session variable is dropped,
		// the activity is told it will terminate, and the history is cleared first.
		CommonLibHandler.getInstance().removeInternalVariable("JSESSIONID");
		
		if(activity instanceof AbstractActivity) {
			AbstractActivity aa = (AbstractActivity)activity;
			aa.onApplicationWillTerminate();
		}
		
	    // remove all activities from the history
	    ActivityHistoryManager.getInstance().removeAllActivities();

		// On SDK 18 and below, the package is also restarted through ActivityManager and the task
		// moved to the back before the process is killed.
		if(Build.VERSION.SDK_INT <= 18) {
			ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
			am.restartPackage(activity.getPackageName());
			
			activity.moveTaskToBack(true);
		}

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** createDir - Directory를 생성한다 **/
	public static void createDir(String path) {
		// Each "/"-separated part is appended to a path that starts at the file-system root,
		// creating one level at a time. "/sdcard/a" gives "/", then "//sdcard" and "//sdcard/a",
		// which File normalises to "/sdcard" and "/sdcard/a". Relative input is made absolute the
		// same way, and failed mkdir calls are ignored.
		String temp = "";
	
		String[] tokens = path.split("/");
		for(int i = 0; i < tokens.length; i++) {
			temp += File.separator + tokens[i];
	
			File f = new File(temp);
			if(!f.exists()){
				f.mkdir();
			}
		}
	}

	public static void createVideoThumbnail(Context context, String path) {
		// MINI_KIND gives a reduced-size frame taken from the video.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		// The thumbnail is written next to the video, with .jpg in place of .mp4, so
		// "/dcim/clip.mp4" becomes "/dcim/clip.jpg". replaceAll treats ".mp4" as a regex, so its
		// dot matches any character.
		String _path = path.replaceAll(".mp4", "") + ".jpg";

	    File file = new File(_path);
	    FileOutputStream fOut = null;
	    try {
	        fOut = new FileOutputStream(file);
	    } catch (FileNotFoundException e) {
	        Log.e("FileNotFoundException", e.getMessage());
	    }
	    // Compresses as JPEG at quality 85 out of 100.
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
	    try {            
	        fOut.flush();
	        fOut.close();
	    } catch (IOException e) {
	        Log.e("IOException", e.getMessage());
	    }    
	}

	/** activityAnimation **/
	public static void activityAnimation(String eff, Activity activity) {
		if (activity == null)
			return;
		
		Activity act = activity;
	
		Resources r = act.getResources();
		String p = act.getPackageName();
	
		String inAniName = null;
		String outAniName = null;
		
		// Code 0 uses none_in and none_out, without the core_ prefix. Codes 9 to 12 slide the new
		// screen in over a held one. Every other code, including 1 and any handler default,
		// reaches the default branch.
		switch(getAnimationType(eff)) {
			case 0:
					inAniName = "none_in";
					outAniName = "none_out";
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			default:
					// animation effect for slide_left_out
					if (getAnimationType(eff) == 2) {
						inAniName = "core_slide_left_in";
						outAniName = "core_slide_left_out";
					}
			
					// animation effect for slide_right_out
					else if (getAnimationType(eff) == 3) {
						inAniName = "core_slide_right_in";
						outAniName = "core_slide_right_out";
					}
			
					// animation effect for slide_top_out
					else if (getAnimationType(eff) == 4) {
						inAniName = "core_slide_top_in";
						outAniName = "core_slide_top_out";
					}
			
					// animation effect for slide_bottom_out
					else if (getAnimationType(eff) == 5) {
						inAniName = "core_slide_bottom_in";
						outAniName = "core_slide_bottom_out";
					}
			
					// animation effect for zoom_in
					else if (getAnimationType(eff) == 6) {
						inAniName = "core_zoom_in";
						outAniName = "core_zoom_enter";
					}
			
					// animation effect for zoom_out
					else if (getAnimationType(eff) == 7) {
						inAniName = "core_zoom_out";
						outAniName = "core_zoom_exit";
					}
			
					// animation effect for fade
					else if (getAnimationType(eff) == 8) {
						inAniName = "core_fade_in";
						outAniName = "core_fade_out";
					}
			
					// default animation effect
					else {
						inAniName = "core_slide_left_in";
						outAniName = "core_slide_left_out";
					}
				break;
			case 9:
				inAniName = "core_slide_top_in";
				outAniName = "core_hold";
				break;
			case 10:
				inAniName = "core_slide_bottom_in";
				outAniName = "core_hold";
				break;
			case 11:
				inAniName = "core_slide_left_in";
				outAniName = "core_hold";
				break;
			case 12:
				inAniName = "core_slide_right_in";
				outAniName = "core_hold";
				break;
		}

		// getIdentifier returns 0 when no anim resource has that name, and
		// overridePendingTransition treats 0 as no animation.
		final int in_ani = r.getIdentifier(inAniName, "anim", p);
		final int out_ani = r.getIdentifier(outAniName, "anim", p);

		// The none transition is applied at once on the calling thread, and the others are posted
		// to the UI thread. Either way this only takes effect right after startActivity or finish.
		if(inAniName.indexOf("none_in") > -1) {
			act.overridePendingTransition(in_ani, out_ani);
		} else {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					act.overridePendingTransition(in_ani, out_ani);
				}
			});
		}
	}

	/** makeJsonDataForRemoveStack **/
	public static JSONObject makeJsonDataForRemoveStack(Activity activity, int preIdx, String previousPage) {
		// Status is FAIL when the activity is on top or removal fails, NOT_FOUND when it has no
		// recorded name, and SUCCESS after removal, with the removed page and index.
		JSONObject retVal = new JSONObject();

		try {
			retVal.put("status", "FAIL");
			
			// The caller's page and index are put first. They survive only in the top-activity and
			// NOT_FOUND cases, since they are overwritten on success and dropped when removal
			// fails.
			if(previousPage != null && previousPage.length() > 0)
				retVal.put("removedPage", previousPage);
			
			if(preIdx >= 0)
				retVal.put("removedIndex", preIdx);

		    String curPage = ActivityHistoryManager.getInstance().getCurrentAcitvityName(activity);
		    
		    Activity topAct = ActivityHistoryManager.getInstance().getTopActivity();
		    
		    // The top activity is never removed here; only an activity lower in the history can be
		    // dropped.
		    if(topAct != null && activity != null && topAct.equals(activity)) {
		    	retVal.put("status", "FAIL");
		    } else if(curPage.length() > 0) {
		    	int idx = ActivityHistoryManager.getInstance().getCurrentAcitvityIndex(activity);

		    	if(curPage.contains(".html")) {
			    	// replaceAll treats the asset and HTML directory prefixes as regular
			    	// expressions and strips them wherever they occur, so prefix plus
			    	// "main/list.html" gives "main/list.html".
			    	retVal.put("removedPage", curPage.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "")
							  .replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, ""));
			
			    	retVal.put("removedIndex", idx);
			    	retVal.put("status", "SUCCESS");
		    	} else {
			    	// Native screens report the last dot-separated part of the name, so
			    	// "a.b.DetailActivity" gives "DetailActivity".
			    	String[] args = curPage.split("\\.");
			    	retVal.put("removedPage", args[args.length-1]);
			    	retVal.put("removedIndex", idx);
			    	retVal.put("status", "SUCCESS");
		    	}
			
		    	boolean ret = ActivityHistoryManager.getInstance().removeActivity(activity);
			
		    	if(!ret) {
		    		// A failed removal replaces the whole object, which drops removedPage and
		    		// removedIndex.
		    		retVal = new JSONObject();
		    		retVal.put("status", "FAIL");
		    	}
		    } else {
		    	retVal.put("status", "NOT_FOUND");
		    }
		} catch (JSONException e) {
			PLog.printTrace(e);
			try {
				retVal = new JSONObject();
				retVal.put("status", "FAIL");
			} catch (JSONException e1) {
				
			}
		}
		
	    return retVal;
	}

	/**
	 * Reports the given activity's place in the history. An unnamed activity gives NOT_FOUND.
	 * Otherwise the status is SELECTED with selectedPage and selectedIndex, plus selectedTabPage
	 * for a main screen with more than one tab page.
	 */
	public static JSONObject makeJsonDataForStack(Activity current) {
		String lastPage = ActivityHistoryManager.getInstance().getCurrentAcitvityName(current);
		int idx = ActivityHistoryManager.getInstance().getCurrentAcitvityIndex(current);
		JSONObject retVal = new JSONObject();
		MainActivity ma = null;
		
	    try {
	    	retVal.put("status", "FAIL");
	    	
		    if(lastPage.length() == 0) {
	    		retVal.put("status", "NOT_FOUND");
		    } else {
		    	if(lastPage.contains(".html")) {
		    		lastPage = lastPage.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "").
		    				 replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");

		    		JSONObject preLoadPage = new JSONObject();
		    		ViewFlipper vf = null;
		    		int tabs = 0;
		    		if(current instanceof MainActivity) {
		    			ma = (MainActivity)current;
		    			vf = ma.getSubViewFlipper();
		    			// Child 0 of the sub flipper is not a tab page, so the tab count is the
		    			// child count minus one. The list is added only when that count exceeds 1;
		    			// three children give two tab pages.
		    			tabs = vf.getChildCount() - 1;
		    		}

		    		if(vf != null && tabs > 1) {
		    			JSONArray ja = new JSONArray();		    			
		    			for(int i=1; i<vf.getChildCount(); i++) {
		    				MPWebView tmpView = (MPWebView)vf.getChildAt(i);
		    				String page = tmpView.getName()
		    					.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "")
		    					.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");
		    					// In multi-path mode, page names get a leading "/", matching
		    					// selectedPage below.
		    					if(CommonLibHandler.getInstance().g_bIsMultiPath)
		    						page = "/"+page;

		    				ja.put(page);
		    			}

		    			retVal.put("selectedTabPage", ja);
		    		}

		    		retVal.put("status", "SELECTED");
	    			if(CommonLibHandler.getInstance().g_bIsMultiPath)
	    				lastPage = "/"+lastPage;

		    		retVal.put("selectedPage", lastPage);
		    		retVal.put("selectedIndex", idx);
		    	} else {
		    		String[] args = lastPage.split("\\.");

		    		retVal.put("status", "SELECTED");
		    		retVal.put("selectedPage", args[args.length - 1]);
		    		retVal.put("selectedIndex", idx);
		    	}
		    }
	    } catch (JSONException e) {
	    	PLog.printTrace(e);
	    }

	    return retVal;
	}
	
	/**
	 * makeJsonDataForStack()
	 * @return JSONObject with all pages of the history
	 */
	public static JSONObject makeJsonDataForStack() {
		// Walks the history from index 0 to the end. "pages" gets every entry's name. "totalPages"
		// gets an object only for HTML entries, holding the page and, when the screen has more
		// than one tab, its tab pages.
		int sz = ActivityHistoryManager.getInstance().getActivityHistoryCount();
		JSONObject preLoadPage = new JSONObject();
		JSONObject retVal = new JSONObject();
		JSONArray preLoadPages = new JSONArray();
		JSONArray tabPages = new JSONArray();
		
	    try {
	    	retVal.put("status", "FAIL");
	    	

	    	for(int i=0; i<sz; i++) {
		    	String lastPage = ActivityHistoryManager.getInstance().getCurrentAcitvityName(i);
		    	Activity act = ActivityHistoryManager.getInstance().getCurrentActivityByIndex(i);

		    	ViewFlipper vf = null;
		    	MainActivity ma = null;
		    	
		    	if(lastPage.contains(".html")) {
		    		lastPage = lastPage.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "").
		    				 replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");
				    if(CommonLibHandler.getInstance().g_bIsMultiPath)
				    	preLoadPages.put("/"+lastPage);
				    else
				    	preLoadPages.put(lastPage);

		    		preLoadPage = new JSONObject();
		    		int tabs = 0;
		    		
		    		if(act instanceof MainActivity) {
		    			ma = (MainActivity)act;
		    			vf = ma.getSubViewFlipper();
		    			tabs = vf.getChildCount() - 1;
		    		}
		    		
		    		if(vf != null && tabs > 1) {
		    			JSONArray ja = new JSONArray();		    			
		    			for(int t=1; t<vf.getChildCount(); t++) {
		    				MPWebView tmpView = (MPWebView)vf.getChildAt(t);
		    				String page = tmpView.getName()
		    					.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "")
		    					.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");

		    				if(CommonLibHandler.getInstance().g_bIsMultiPath)
		    					page = "/"+page;

		    				ja.put(page);
		    			}

		    			preLoadPage.put("tabPage", ja);
		    		}
		    		
				    if(CommonLibHandler.getInstance().g_bIsMultiPath)
				    	preLoadPage.put("page", "/"+lastPage);
				    else
				    	preLoadPage.put("page", lastPage);
				    tabPages.put(preLoadPage);
		    	} else {
		    		// Native entries add only their last name segment to "pages"; the object built
		    		// for them is not added to totalPages.
		    		String[] args = lastPage.split("\\.");

				    preLoadPages.put(args[args.length - 1]);
				    preLoadPage = new JSONObject();
				    preLoadPage.put("page", args[args.length - 1]);
		    	}
	    	}

		    retVal.put("status", "ALL");
    		retVal.put("pages", preLoadPages);
    		retVal.put("totalPages", tabPages);
		    
	    } catch (JSONException e) {
	    	PLog.printTrace(e);
	    }

	    return retVal;
	}

	/**
	 * isLocalSchema
	 * @param url
	 * @return true if the url is neither http nor https
	 */
	public static boolean isLocalSchema(String url) {
		return url != null && url.indexOf("http://") < 0 && url.indexOf("https://") < 0;
	}

	/**
	 * setDefaultTabAnimation
	 * 
	 * @param offset
	 * @param duration
	 * @param tabAni
	 * @param context
	 */
	public static void setDefaultTabAnimation(int offset, int duration, String tabAni, Context context) {
		// Values are stored as strings in the config preferences, and the five-argument
		// setTabPageAnimation reads them back and turns them into numbers.
		setVariableToStorage("ani_offset", String.valueOf(offset),context);
		setVariableToStorage("ani_duration", String.valueOf(duration),context);
		setVariableToStorage("ani_type", tabAni,context);
	}

	/**
	 * setTabPageAnimation
	 * 
	 * @param act
	 * @param vf
	 * @param aniEffect
	 * @param newView
	 * @param aniDivision
	 */
	public static void setTabPageAnimation(MainActivity act, ViewFlipper vf, int aniEffect, MPWebView newView, int aniDivision) {
		String aniO = getVariableFromStorage("ani_offset",act.getApplicationContext());
		String aniD = getVariableFromStorage("ani_duration",act.getApplicationContext());
		String ani = getVariableFromStorage("ani_type",act.getApplicationContext());
		// Unset values default to no start offset and 200 ms. A stored type name overrides the
		// passed effect through getAnimationType, so "fade" forces 8.
		aniO = aniO.equals("") ? "0":aniO;
		aniD = aniD.equals("") ? "200":aniD;
		if(!ani.equals("")) {
			aniEffect = CommonLibUtil.getAnimationType(ani);
		}
		
		// parseInt throws NumberFormatException when a stored offset or duration is not an
		// integer.
		setTabPageAnimation(act,vf,aniEffect,newView, aniDivision, Integer.parseInt(aniO.trim()), Integer.parseInt(aniD.trim()));
	}
	
	/**
	 * setTabPageAnimation
	 * 
	 * @param act
	 * @param vf
	 * @param aniEffect
	 * @param newView
	 * @param aniDivision
	 * @param startOffset
	 * @param duration
	 */
	public static void setTabPageAnimation(final MainActivity act, ViewFlipper vf, int aniEffect, final MPWebView newView, final int aniDivision, int startOffset, int duration) {
		// Picks anim resources by name for the effect, attaches a start listener that completes
		// the tab switch, and starts the in animation on the flipper.
		final Context context = act.getApplicationContext();
		final Resources r = context.getResources();
		final String p = context.getPackageName();

		String inAniName = "";
		String outAniName = "";
		
		// Codes 1 and 2 both slide left, and 0 uses the core_none pair. Codes outside 0 to 12
		// leave both names empty, so no anim resource matches.
		switch(aniEffect) {
			case 0:
					inAniName = "core_none_in";
					outAniName = "core_none_out";
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				// animation effect for slide_left_out
				if (aniEffect == 1 || aniEffect == 2) {
					inAniName = "core_slide_left_in";
					outAniName = "core_slide_left_out";
				}
		
				// animation effect for slide_right_out
				else if (aniEffect == 3) {
					inAniName = "core_slide_right_in";
					outAniName = "core_slide_right_out";
				}
		
				// animation effect for slide_top_out
				else if (aniEffect == 4) {
					inAniName = "core_slide_top_in";
					outAniName = "core_slide_top_out";
				}
		
				// animation effect for slide_bottom_out
				else if (aniEffect == 5) {
					inAniName = "core_slide_bottom_in";
					outAniName = "core_slide_bottom_out";
				}
		
				// animation effect for zoom_in
				else if (aniEffect == 6) {
					inAniName = "core_zoom_in";
					outAniName = "core_zoom_enter";
				}
		
				// animation effect for zoom_out
				else if (aniEffect == 7) {
					inAniName = "core_zoom_out";
					outAniName = "core_zoom_exit";
				}
		
				// animation effect for fade
				else if (aniEffect == 8) {
					inAniName = "core_fade_in";
					outAniName = "core_fade_out";
				} else if(aniEffect == 10) {
					inAniName = "core_slide_bottom_in";
					outAniName = "core_hold";
				} else if(aniEffect == 9) {
					inAniName = "core_slide_top_in";
					outAniName = "core_hold";
				} else if(aniEffect == 11) {
					inAniName = "core_slide_left_in";
					outAniName = "core_hold";
				} else if(aniEffect == 12) {
					inAniName = "core_slide_right_in";
					outAniName = "core_hold";
				}
				break;
			default:
				break;
		}

		final int in_ani = r.getIdentifier(inAniName, "anim", p);
		final int out_ani = r.getIdentifier(outAniName, "anim", p);

		Animation inaniObj = AnimationUtils.loadAnimation(context, in_ani);
		Animation outaniObj = AnimationUtils.loadAnimation(context, out_ani);
		
		if(inaniObj != null) {
			inaniObj.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The tab-switch work runs when the animation starts, posted to the UI thread,
					// so the page's JavaScript is called as the transition begins, not after it
					// ends.
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							StringBuffer js = new StringBuffer();
							
							// 0: new tab page, 1: reload tab page, 2: back to the previous tab page
							if(aniDivision == 0) {
								// A new page applies its ORIENT_TYPE parameter and brings the
								// flipper to the front before onInitPage runs.
								String orient = (String)act.getParameters().getParam("ORIENT_TYPE");
								CommonLibUtil.setOrientation(act, orient);
								act.getSubViewFlipper().bringToFront();
								js.append("javascript: onInitPage();");
							} else if(aniDivision == 1) {
								js.append("javascript: onRestorePage();");
							} else if(aniDivision == 2) {
								ViewFlipper vf = act.getSubViewFlipper();
								// Going back removes the last child, the page being left, before
								// the flipper's current view is read below.
								vf.removeViewAt(vf.getChildCount() - 1);
								vf.bringToFront();

								js.append("javascript: onRestorePage();");
								PLog.i("tabanimation", "tab_back_page");
							}
							
							// The view the flipper now shows becomes the current MPWebView and
							// receives the script, so the flipper must already display the
							// intended page.
							MPWebView imsiWebView = (MPWebView)act.getSubViewFlipper().getCurrentView();
							act.setCurrentMPWebView(imsiWebView);
							imsiWebView.loadUrl(js.toString());

	         				ActivityHistoryManager.getInstance().printStack();
						}
					});
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
			});
	
			// The same start offset and duration go to both the in and out animations so that they
			// run in step.
			long offset_t = startOffset;
			inaniObj.setStartOffset(offset_t);
			long duration_t = duration;
			inaniObj.setDuration(duration_t);
			
			outaniObj.setStartOffset(offset_t);
			outaniObj.setDuration(duration_t);
		}

		vf.setInAnimation(inaniObj);
		vf.setOutAnimation(outaniObj);
		
		// startAnimation runs the in animation on the flipper itself, which fires onAnimationStart
		// above. setInAnimation and setOutAnimation apply only to later child switches.
		vf.startAnimation(inaniObj);
	}

	/**
	 * printTabStack
	 */
	public static void printTabStack(AbstractActivity act) {
		PLog.i("TabStack","================================ Tab Stack Info ================================");
		// The activity must be a MainActivity, since it is cast before any check.
		MainActivity ma = (MainActivity)act;
		ViewFlipper vf = ma.getSubViewFlipper();
		
		PLog.i("TabStack","total count : "+vf.getChildCount());
		if(ma.getCurrentMPWebView() instanceof MPWebView)
			PLog.i("TabStack","current : "+ma.getCurrentMPWebView().getName());
		
		// Tab pages start at child 1, as in makeJsonDataForStack.
		for(int i=1; i<vf.getChildCount(); i++) {
			PLog.i("TabStack","[" + i + "]->" + ((MPWebView)vf.getChildAt(i)).getName());
		}
		
		PLog.i("TabStack","================================================================================");
		
		if(act == null || act instanceof MainActivity) {
			ma.displayStackInfo();
		}
	}
	
	public static void setOrientation(Activity current, String orient) {
		// Starts as unspecified, so an unmatched orientation code lets the system choose.
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		
		Logger.e(orient);
		switch(getOrientation(orient)) {	
			case LibDefinitions.orientation.ALL:
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				break;
			case LibDefinitions.orientation.PORT:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case LibDefinitions.orientation.LAND:
				// From API level 10, landscape uses the sensor-landscape value, which allows
				// either landscape direction. Earlier levels use fixed landscape.
				if(Build.VERSION.SDK_INT >= CommonLibUtil.ANDROID_BUILD_GINGERBREAD){
					orientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				break;
			case LibDefinitions.orientation.PORT_REVERSE:
				orientation = SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				break;
			case LibDefinitions.orientation.LAND_REVERSE:
				orientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				break;
		}
		
		current.setRequestedOrientation(orientation);
	}

	/**
	 * getResourceID
	 * 
	 * @param context
	 * @param type
	 * @param name
	 * @return id
	 */
	public static int getResourceID(Context context, String type, String name) {
		// Returns 0 when the app package has no resource of that type and name.
		final int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		
		return id;
	}
	
	/**
	 * getResourceString
	 * 
	 * @param context
	 * @param name
	 * @return string
	 */
	public static String getResourceString(Context context, String name) {
		return getResourceString(context, name, null);
	}

	/**
	 * getResourceString
	 * 
	 * @param context
	 * @param name
	 * @param defVal
	 * @return string
	 */
	public static String getResourceString(Context context, String name, String defVal) {
		// A null context or a missing string resource yields defVal, or "" when defVal is null.
		// Strings are looked up by name in the app's own package.
		if(context == null)
			return defVal !=null ? defVal : "";

		final int id = context.getResources().getIdentifier(name, "string", context.getPackageName());

		if(id == 0) {
			return defVal == null ? "" : defVal;
		} else {
			return context.getString(id);
		}
	}

	/**
	 * Receives the results of HttpUpdateResources. Overriding the progress method is optional; by
	 * default it does nothing.
	 */
	public static abstract class ResourceApdateCallBack {
		// callback Method
		public abstract void cbUpdateResourceFiles(String fileUrl, String fileName);
		public void cbUpdateResourceFilesOnProgress(int tx, int size, int fileCount, int totFiles) {}
	}
	
	/**
	 * Created on the first HttpUpdateResources call with that call's activity and reused
	 * afterwards. responseAppData sends nothing until it exists.
	 */
	private static InterfaceJavascript ijs = null;

	/**
	 * HTTP call for resource updating.
	 * 
	 * @param act
	 * @param fileUrl
	 * @param fileName
	 * @param cr
	 */
	public static void HttpUpdateResources(AbstractActivity act, String fileUrl, String fileName, ResourceApdateCallBack cr) {
		JSONArray cmdVals = new JSONArray();
		
		cmdVals.put(fileUrl);
		cmdVals.put(fileName);

		if(ijs == null) {
			ijs = new InterfaceJavascript(act,null);
		}
		
		try {
			ijs.wnCommonInterface("wnRequestAppUpdating", cmdVals.toString(),  cr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * response App Info to Called app.
	 * 
	 * 
	 * @param appId
	 * @param resultVal
	 * @param extraData
	 * @param options
	 */
	public static void responseAppData(String appId, String resultVal, String extraData, NetReqOptions options) {
		// The app id, result and extra data are sent as a three-element JSON array string to the
		// "wnResponseDataToWeb" command.
		JSONArray cmdVals = new JSONArray();
		
		cmdVals.put(appId);
		cmdVals.put(resultVal);
		cmdVals.put(extraData);

		if(ijs != null) {
			try {
				ijs.wnCommonInterface("wnResponseDataToWeb", cmdVals.toString(), options);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * setVariableToStorage
	 * 
	 * @param name
	 * @param value
	 * @param context
	 * @param isEncrypt
	 */
	public static void setVariableToStorage(String name, String value, Context context, boolean isEncrypt) {
		// Key and value are both encrypted and stored in the same config file as plain entries. If
		// encryption throws part way, an encrypted key can end up paired with a plain value.
		String key = name;
		String value1 = value;

		if(isEncrypt) {
			AESUtil aes = new AESUtil();
			
			try {
				key = aes.encrypt(name);
				value1 = aes.encrypt(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		setVariableToStorage(key, value1, context);
	}

	/**
	 * removeVariableToStorage
	 * 
	 * @param name
	 * @param context
	 * @param isEncrypt
	 */
	public static void removeVariableToStorage(String name, Context context, boolean isEncrypt) {
		String key = name;
		
		// The key must be encrypted the same way as when it was stored, or the remove misses the
		// entry.
		if(isEncrypt) {
			AESUtil aes = new AESUtil();
			
			try {
				key = aes.encrypt(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		removeVariableToStorage(key, context);
	}

	/**
	 * getVariableFromStorage
	 * 
	 * @param name
	 * @param context
	 * @param isEncrypt
	 * @return String
	 */
	@SuppressWarnings("static-access")
	public static String getVariableFromStorage(String name, Context context, boolean isEncrypt) {
		String key = name;
		SharedPreferences prefs = context.getSharedPreferences("popera_mobile_config", context.MODE_PRIVATE);

		if(isEncrypt) {
			AESUtil aes = new AESUtil();
			
			try {
				key = aes.encrypt(name);
				// On success, returns the decrypted value. If encrypting or decrypting throws, it
				// falls through to a plain read using the key as far as it got, which can return
				// the stored encrypted text.
				return aes.decrypt(prefs.getString(key, ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return prefs.getString(key, "");
	}

	/**
	 * getVariableFromStorageEncValue
	 * 
	 * @param name
	 * @param context
	 * @return String
	 */
	@SuppressWarnings("static-access")
	public static String getVariableFromStorageEncValue(String name, Context context) {
		// Returns the stored value still encrypted, looked up by the encrypted name. Returns ""
		// when the entry is missing or encrypting the name fails.
		String value = "";
		SharedPreferences prefs = context.getSharedPreferences("popera_mobile_config", context.MODE_PRIVATE);
		
		AESUtil aes = new AESUtil();

		try {
			String key = aes.encrypt(name);
			value = prefs.getString(key, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * processing post returned headers
	 * 
	 * @param headers
	 */
	public static void setCookie(Header [] headers) {
		// The header array must not be null. A header whose name contains "Set-Cookie" and whose
		// value mentions JSESSIONID is stored whole, attributes included, as an encrypted
		// JSESSIONID variable, so the last such header wins.
		for (Header header : headers) {
			if (header != null  && header.getName().contains("Set-Cookie")) {
				String value = header.getValue();
				if (value != null && value.contains("JSESSIONID")) {
					CommonLibUtil.setVariable("JSESSIONID", value, true);
				}
			}
		}
	}

	/**
	 * verify originality of values, mpcn and table
	 * 
	 * @param namespace
	 * @param mpcn
	 * @param table
	 * @return true if matched
	 */
	public static boolean checkMpcn(String namespace, String mpcn, String table) {
		// Arguments must not be null, because isEmpty is called outside the try. An empty argument
		// gives false.
		if(namespace.isEmpty() || mpcn.isEmpty() || table.isEmpty()) {
			return false;
		}

		try {
			// The part after the first "@" must equal the mpcn hash mapped through table. A
			// namespace without "@" throws inside the try and gives false.
			String[] token = namespace.split("@");
			String token1 = token[1];

			StringBuffer hashedKey = new StringBuffer();
			String hash = MD5Util.getMD5Hash(mpcn);

			// Each hash character is read as a hex digit from 0 to 15 and used as an index into
			// table, so table needs at least 16 characters. A hash starting "a3" maps to
			// table.charAt(10), then table.charAt(3).
			for(int i=0; i<hash.length(); i++) {
				hashedKey.append(table.charAt(Integer.valueOf(String.valueOf(hash.charAt(i)), 16)));
			}

			if(token1.equals(hashedKey.toString())) {
				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}

	/**
	 * verify originality of values, mppn(GCM registeration key) and table
	 * 
	 * @param mppn
	 * @param host
	 * @param table
	 * @return true if matched
	 */
	public static boolean checkMppn(String mppn, String host, String table) {
		if(mppn.isEmpty() || host.isEmpty() || table.isEmpty()) {
			return false;
		}

		try {
			StringBuffer hashedKey = new StringBuffer();
			// Uses the same mapping as checkMpcn, but hashes host and compares the whole of mppn
			// with the result.
			String hash = MD5Util.getMD5Hash(host);

			for(int i=0; i<hash.length(); i++) {
				hashedKey.append(table.charAt(Integer.valueOf(String.valueOf(hash.charAt(i)), 16)));
			}

			if(mppn.equals(hashedKey.toString())) {
				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * verify matching of mask
	 * 
	 * @param namespace
	 * @param mask
	 * @param packagename
	 * @return true if matched
	 */
	public static boolean checkNamespaceMask(String namespace, String mask, String packagename) {
		// namespace must only be non-empty; the match depends on mask and packagename.
		if(namespace.isEmpty() || mask.isEmpty() || packagename.isEmpty()) {
			return false;
		}

		try {
			String[] token = mask.split(";");

			for(String t : token) {
				t = t.replace("android@", "").replace(".*", "");

				if(packagename.startsWith(t))
					return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}

	public static void hideLoadingProgress(Activity act) {
		// Does nothing unless the handler's progress flag is set; showLoadingProgress has the same
		// guard.
		if(!CommonLibHandler.getInstance().g_bShowProgressDialog) {
			return;
		}

		int sdkVersion = Build.VERSION.SDK_INT;
	    if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
	    	FragmentManager fragmentManager = act.getFragmentManager();
	    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

	    	// On API 11 and above, the dialog is the fragment tagged "LoadingFragment". The
	    	// transaction is committed even when no such fragment was found.
	    	LoadingDialogFragment fragment = (LoadingDialogFragment)fragmentManager.findFragmentByTag("LoadingFragment");
	        if(fragment != null) {
	        	fragmentTransaction.remove(fragment);
	        }

	        fragmentTransaction.addToBackStack(null);
	        // commitAllowingStateLoss lets this run after the activity saved its state, but the
	        // change is lost if that state is restored.
	        fragmentTransaction.commitAllowingStateLoss();
		} else {
			LoadingProgressDialog lpd =  LoadingProgressDialog.show(act, "", "");
			MainActivity ma = (MainActivity) act;
		    ma.setLoadingProgressDialog(lpd);
		}
	}

	public static void showLoadingProgress(Activity act) {
		if(!CommonLibHandler.getInstance().g_bShowProgressDialog) {
			return;
		}

		int sdkVersion = Build.VERSION.SDK_INT;
	    if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
	        LoadingDialogFragment fragment = (LoadingDialogFragment)act.getFragmentManager().findFragmentByTag("LoadingFragment");

	        // Adding only when no fragment carries the tag keeps a single loading dialog however
	        // often this is called.
	        if(fragment == null) {
	            fragment = new LoadingDialogFragment();
	            fragment.setCancelable(false);
	            act.getFragmentManager().beginTransaction().add(fragment, "LoadingFragment").commitAllowingStateLoss();
	        }
		} else {
			MainActivity ma = (MainActivity) act;
			LoadingProgressDialog lpd = ma.getLoadingProgressDialog();

		    if(lpd!= null) {
		    	lpd.dismiss();
			    ma.setLoadingProgressDialog(null);
		    }
		}
	}
	
	/**
	 * setCertificationInfo
	 * @param context
	 * @param certPath
	 * @param certPass
	 */
	public static void setCertificationInfo(Context context, String certPath,  String certPass) {
		// Path and password are stored encrypted in the config preferences. The flag that makes
		// getDefaultSocketFactory use them is set only on the in-memory handler.
		setVariableToStorage("CERT_PATH", certPath, context, true);
		setVariableToStorage("CERT_PASSWORD", certPass, context, true);
		CommonLibHandler.getInstance().g_bIsSelfCertificated = true;
	}
	
	/**
	 * getCeriticationInfo
	 * @param context
	 * @return JSONObject with the certificate path and password
	 */
	public static JSONObject getCeriticationInfo(Context context) {
		JSONObject certInfoJSON = new JSONObject();
		try {
			// Both values are read back and decrypted through getVariableFromStorage with
			// encryption on.
			certInfoJSON.put("CERT_PATH", getVariableFromStorage("CERT_PATH", context, true));
			certInfoJSON.put("CERT_PASSWORD", getVariableFromStorage("CERT_PASSWORD", context, true));
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return certInfoJSON;
	}

	private static SocketFactory getDefaultSocketFactory(String scheme, URL url, boolean bAllowAllCerts) {
		// Plain sockets are used when "http" is given as the scheme or is the URL's protocol,
		// compared case-sensitively. Otherwise SSL is used, with the stored certificate when the
		// self-certified flag is set.
		if( ( scheme != null && scheme.equals("http") ) || 
			 (url != null && url.getProtocol().equals("http")) ) {
    		return PlainSocketFactory.getSocketFactory();
    	} else if(CommonLibHandler.getInstance().g_bIsSelfCertificated) {
    		Context context = CommonLibHandler.getInstance().getApplicationContext();
    		JSONObject certInfoJSON = getCeriticationInfo(context);
    		try {
	    		String certPath = null;
	    		String certPass = null;
	    		if(certInfoJSON.has("CERT_PATH")) {
	    			certPath = certInfoJSON.getString("CERT_PATH");
	    		}
	    		if(certInfoJSON.has("CERT_PASSWORD")) {
	    			certPass = certInfoJSON.getString("CERT_PASSWORD");
	    		}
	    		
	    		if(certPath != null && certPass != null) {
					// The certificate path is read as an app asset, not from the file system.
					byte[] certData = IOUtils.getBytesFromAsset(context, certPath);
					
					InputStream certBecIs = new ByteArrayInputStream(certData);
				      
					CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
					X509Certificate citizenCert = (X509Certificate) certificateFactory.generateCertificate(certBecIs);
					String aliasSubName =  citizenCert.getSubjectX500Principal().getName();
					
					// A new, empty key store of the default type receives this one certificate
					// under its subject name and is passed to MySSLSocketFactory.
					KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
					trusted.load(null, null);
					trusted.setCertificateEntry(aliasSubName, citizenCert);
					
					return new MySSLSocketFactory(trusted);
	    		}
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		
    		// If any step with the stored certificate fails, or the path or password is missing, a
    		// standard SSLSocketFactory is built with a null key store.
    		try {
				return new SSLSocketFactory((KeyStore) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				return new SSLSocketFactory((KeyStore) null);
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
    	}
		
		// null is reached only when building the SSL factory throws.
		return null;
	}

	public static SocketFactory getSocketFactory(String scheme, boolean bAllowAllCerts ) {
		return getDefaultSocketFactory(scheme, null, bAllowAllCerts);
	}
	
	public static SocketFactory getSocketFactory(URL url, boolean bAllowAllCerts) {
		return getDefaultSocketFactory(null, url, bAllowAllCerts);
	}

	/**
	 * getActionTypeString
	 * @param type
	 * @return action type name
	 */
	public static String getActionTypeString(int type) {
		// Codes other than 3 and 5 all give NEW_SCR.
		String result = "NEW_SCR";

		switch(type) {
			case 0:
				result = "NEW_SCR";
				break;
				
			case 3:
				result = "NO_HISTORY";
				break;
				
			case 5:
				result = "CLEAR_TOP";
				break;
		}
		
		return result;
	}
	
	/**
	 * getAnimationType
	 * @param type
	 * @return animation type name
	 */
	public static String getAnimationType(int type) {
		// Reverses getAnimationType(String) for 0 and 2 to 12, so "fade" gives 8 and 8 gives
		// "FADE". Code 1 and unknown codes give null, so callers must handle a null name.
		String result = null;
		
		switch(type) {
			case 0:
				result = "NONE";
				break;

			case 2:
				result = "SLIDE_LEFT";
				break;
			case 3:
				result = "SLIDE_RIGHT";
				break;
			case 4:
				result = "SLIDE_TOP";
				break;
			case 5:
				result = "SLIDE_BOTTOM";
				break;
			case 6:
				result = "ZOOM_IN";
				break;
			case 7:
				result = "ZOOM_OUT";
				break;
			case 8:
				result = "FADE";
				break;
			case 9:
				result = "MODAL_UP";
				break;
			case 10:
				result = "MODAL_DOWN";
				break;
			case 11:
				result = "MODAL_LEFT";
				break;
			case 12:
				result = "MODAL_RIGHT";
				break;
		}
		
		return result;
	}
	
	/**
	 * getOrientation
	 * @param type
	 * @return orientation name
	 */
	public static String getOrientation(int type) {
		// Codes 1 to 5 give names that getOrientation(String) accepts. Any other code gives
		// "DEFAULT", which that method does not recognise and maps to 0.
		String result = "DEFAULT";

		switch(type) {
			case 1:
				result = "PORT";
				break;
			case 2:
				result = "LAND";
				break;
			case 3:
				result = "ALL";
				break;
			case 4:
				result = "LAND|REVERSE";
				break;
			case 5:
				result = "PORT|REVERSE";
				break;
		}

		return result;
	}
}
