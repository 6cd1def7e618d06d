/*
 * Keeps one shared instance that calls plugin classes by reflection, using the class names in
 * CommonLibHandler's g_strPluginWNIClassPackageName. pluginCreate calls each listed class's
 * onPluginCreate with the activity. For an activity result, callers first register a
 * PluginInterface with setClass and/or a class name with setTargetPlugin. pluginActivityResult
 * then delivers the result to each of them once. For the named class, it packs the result into a
 * JSON array, and callPluginMethod turns that array into typed arguments.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *Plugin 매니저 클래스
 */
public class PluginManager {

	/**
	 * 유일한 instance
	 */
	private static PluginManager instance = null;
	/**
	 * An empty value means no plugin waits for a result. It is reset only after a delivery to a
	 * listed class, so a name that is not in the list stays set.
	 */
	private String targetPlugin = "";
	private PluginInterface mInterface = null;

	/**
	 * return instance singleton
	 * 
	 * @return INSTANCE
	 */
	public static PluginManager getInstance() {
		// The instance is created on the first call; later calls return the same object.
		if (instance == null) {
			synchronized (PluginManager.class) {
				if (instance == null) {
					instance = new PluginManager();
				}
			}
		}
		return instance;
	}

	public void setTargetPlugin(String targetPlugin) {
		this.targetPlugin = targetPlugin;
	}
	
	/**
	 * 플러그인 onPluginCreate method 실행
	 * 
	 * @param activity
	 *            activity
	 */
	public void pluginCreate(Activity activity) {
		List<String> pluginList = new ArrayList<String>();

		// A null name array leaves the list empty, so no plugin is called.
		if (CommonLibHandler.getInstance().g_strPluginWNIClassPackageName != null) {
			pluginList.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName));
		}

		Class<?>[] methodTypes = new Class<?>[] { Activity.class };
		Object[] methodArgs = new Object[] { activity };
		Class<?>[] argTypes = new Class<?>[] { AbstractActivity.class, WebView.class };
		// Here the AbstractActivity and WebView slots are passed as null, while callPluginMethod
		// passes real objects.
		Object[] args = new Object[] { null, null };

		for (String classPackageName : pluginList.toArray(new String[0])) {
			try {
				// Each failure is ignored, so one broken plugin does not stop the ones after it.
				ClassManager.getInstance().invoke(classPackageName, "onPluginCreate", methodTypes, methodArgs, argTypes, args);
			} catch (Exception e) {
			}
		}
	}

	public void setClass(PluginInterface onPluginActivityResult) {
		mInterface = onPluginActivityResult;
	}
	/**
	 * 플러그인의 ActivityResult Callback 함수를 호출하여 결과를 전달
	 * 
	 * @param requestCode
	 *            requestCode
	 */
	public void pluginActivityResult(int requestCode, int resultCode, Intent data, AbstractActivity abstractActivity, WebView pluginWeb) {
		
		// The listener is cleared after one call, so a later result never reaches it again.
		if (mInterface != null) {
			mInterface.onPluginActivityResult(requestCode, resultCode, data);
			setClass(null);
		}
		
		if (targetPlugin != null && targetPlugin.length() > 0 && isUsedPlugin(targetPlugin)) {
			try {
				JSONArray methodParams = new JSONArray();
				// For example, request 100 with RESULT_OK gives [100, -1, "{...}"], which
				// callPluginMethod maps to int, int and String.
				methodParams.put(requestCode);
				methodParams.put(resultCode);

				JSONObject response = new JSONObject();

				if (data != null) {
					response.put("intentAction", data.getAction());
				}
				Bundle pluginExtras;

				if (data != null) {
					response.put("intentData", data.getDataString());
					pluginExtras = data.getExtras();
				} else {
					pluginExtras = null;
				}

				if (pluginExtras != null) {
					for (String key : pluginExtras.keySet()) {
						Object value = pluginExtras.get(key);
						// Byte arrays are turned into text with the platform default charset
						// before they go into the JSON.
						if (value instanceof byte[]) {
							response.put(key, new String((byte[]) value));
						} else {
							response.put(key, value);
						}
					}
					
				}

				// The extras object is added as a string, so the plugin receives it as its third,
				// String argument.
				methodParams.put(response.toString());

				callPluginMethod("onPluginActivityResult", methodParams.toString(), targetPlugin, abstractActivity, pluginWeb);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This runs after the try block, so the target is cleared even when the call fails.
			targetPlugin = "";
		}
	}
	
	/**
	 * JSON형식의 String 값에서 파라미터 목록을 만들고, 해당 메서드 호출
	 * 
	 * @param pluginCallBackMethod
	 *            실행시킬 메서드명
	 * @param params
	 *            파라미터의 JSON형식의 String(ex:[1,"age:test"] )
	 */
	private void callPluginMethod(String pluginCallBackMethod, String params, String targetPlugin, AbstractActivity abstractActivity, WebView pluginWeb) throws Exception {
		if (pluginCallBackMethod == null) {
			throw new Exception("parameter [method] is empty");
		}
		if (params == null) {
			throw new Exception("parameter [param] is empty");
		}

		/* 지정된 형식의 params String을 이용하여 JSON 배열을 구성하고 대상 클래스에서 실행될 메소드의 파라미터타입 및 값을 정의함. */
		JSONArray jsonArray = new JSONArray(params);
		Class<?>[] paramTypes = new Class<?>[jsonArray.length()];
		Object[] args = new Object[jsonArray.length()];

		// params배열정리
		for (int i = 0; i < jsonArray.length(); i++) {
			Object obj = jsonArray.get(i);
			// JSON true or false maps to boolean and small whole numbers to int. Any other value,
			// such as a long, a double or a nested object, is passed as its String.valueOf text.
			if (obj instanceof Boolean) {
				paramTypes[i] = Boolean.TYPE;
				args[i] = obj;
			} else if (obj instanceof Integer) {
				paramTypes[i] = Integer.TYPE;
				args[i] = obj;
			} else {
				paramTypes[i] = String.class;
				args[i] = String.valueOf(obj);
			}
		}

		Class<?>[] argTypes = new Class<?>[] { AbstractActivity.class, WebView.class };
		Object[] inargs = new Object[] { abstractActivity, pluginWeb };

		try {
			// Errors from the plugin call are only printed; the caller sees no exception.
			ClassManager.getInstance().invoke(targetPlugin, pluginCallBackMethod, paramTypes, args, argTypes, inargs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only for an exact, case-sensitive match against a configured class name.
	 */
	private boolean isUsedPlugin(String classPackageName) {
		List<String> pluginList = new ArrayList<String>();

		if (CommonLibHandler.getInstance().g_strPluginWNIClassPackageName != null) {
			pluginList.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName));
		}

		for (String pluginClassPackageName : pluginList.toArray(new String[0])) {
			if (pluginClassPackageName.equals(classPackageName)) {
				return true;
			}
		}

		return false;
	}
}
