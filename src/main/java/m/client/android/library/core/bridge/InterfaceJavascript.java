package m.client.android.library.core.bridge;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.XMLUtils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

/**
 * The object that a page's JavaScript reaches as "Native". A call names a native function and
 * gives its arguments as a JSON array; the function is looked up by name on this object (the
 * app's extension class extends it), then on the addons and the plugins that the app's
 * configuration lists.
 */
public class InterfaceJavascript {
	private final String CLASS_TAG = "InterfaceJavascript";

	public AbstractActivity callerObject = null;
	public WebView webView = null;
	public CommonLibHandler commHandle = CommonLibHandler.getInstance();

	/** the addon and plugin objects of this page, built on first use */
	private List<Object> interfaces = null;

	public InterfaceJavascript(AbstractActivity activity, WebView view) {
		callerObject = activity;
		webView = view;
	}

	/**
	 * The page's entry: returns the function's answer as a string (null for none), or a FAIL
	 * status when the function can't be called.
	 */
	@JavascriptInterface
	public String wnCommonInterface(String methodName, String jsonArgs) {
		try {
			Object ret = wnCommonInterface(methodName, jsonArgs, null);
			return ret == null ? null : String.valueOf(ret);
		} catch (Exception e) {
			PLog.printTrace(e);
			JSONObject result = new JSONObject();
			try {
				result.put("status", "FAIL");
				result.put("error", methodName + ": " + e.getMessage());
			} catch (JSONException je) {
				PLog.printTrace(je);
			}
			return result.toString();
		}
	}

	/**
	 * Calls the named function with the JSON array's elements as its leading arguments (Boolean
	 * as boolean, Integer as int, anything else as String) and extra, when not null, as the last.
	 */
	public Object wnCommonInterface(String methodName, String jsonArgs, Object extra) throws Exception {
		JSONArray array = new JSONArray(jsonArgs == null || jsonArgs.trim().length() == 0 ? "[]" : jsonArgs);
		Object[] args = new Object[array.length() + (extra != null ? 1 : 0)];
		for (int i = 0; i < array.length(); i++) {
			Object obj = array.get(i);
			args[i] = (obj instanceof Boolean || obj instanceof Integer) ? obj : String.valueOf(obj);
		}
		if (extra != null) {
			args[args.length - 1] = extra;
		}

		List<Object> targets = new ArrayList<Object>();
		targets.add(this);
		targets.addAll(getInterfaces());
		for (Object target : targets) {
			Method method = findMethod(target.getClass(), methodName, args);
			if (method != null) {
				PLog.i(CLASS_TAG, "call " + target.getClass().getSimpleName() + "." + methodName);
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					throw cause instanceof Exception ? (Exception) cause : e;
				}
			}
		}
		throw new NoSuchMethodException(methodName + " with " + args.length + " argument(s)");
	}

	/**
	 * The same call on its own thread, for answers that arrive from the network.
	 */
	public void asyncCommonInterface(final String methodName, final String jsonArgs, final NetReqOptions netReqOptions) {
		new Thread() {
			@Override
			public void run() {
				try {
					wnCommonInterface(methodName, jsonArgs, netReqOptions);
				} catch (Exception e) {
					PLog.printTrace(e);
				}
			}
		}.start();
	}

	private static Method findMethod(Class<?> klass, String methodName, Object[] args) {
		for (Method method : klass.getMethods()) {
			if (!method.getName().equals(methodName) || method.getParameterTypes().length != args.length
					|| method.getDeclaringClass() == Object.class) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			boolean matches = true;
			for (int i = 0; i < args.length && matches; i++) {
				Object arg = args[i];
				if (arg instanceof Boolean) {
					matches = types[i] == boolean.class || types[i] == Boolean.class;
				} else if (arg instanceof Integer) {
					matches = types[i] == int.class || types[i] == Integer.class;
				} else {
					matches = types[i].isInstance(arg);
				}
			}
			if (matches) {
				return method;
			}
		}
		return null;
	}

	private synchronized List<Object> getInterfaces() {
		if (interfaces == null) {
			interfaces = new ArrayList<Object>();
			List<String> names = new ArrayList<String>();
			Object addons = XMLUtils.find(commHandle.g_morpheus_appmanifest, "addons");
			if (addons instanceof JSONObject) {
				Object classes = ((JSONObject) addons).opt("class");
				JSONArray list = classes instanceof JSONArray ? (JSONArray) classes : new JSONArray().put(classes);
				for (int i = 0; i < list.length(); i++) {
					names.add(list.optString(i));
				}
			}
			if (commHandle.g_strPluginWNIClassPackageName != null) {
				for (String name : commHandle.g_strPluginWNIClassPackageName) {
					names.add(name);
				}
			}
			for (String name : names) {
				try {
					interfaces.add(Class.forName(name).getConstructor(AbstractActivity.class, WebView.class)
							.newInstance(callerObject, webView));
				} catch (Exception e) {
					PLog.w(CLASS_TAG, "interface not available: " + name);
				}
			}
		}
		return interfaces;
	}

	/**
	 * Back to the previous page with the back parameters (a query string) and the animation.
	 */
	@JavascriptInterface
	public void wnActionHistoryBack(String parameters, String aniType) {
		commHandle.getController().actionHistoryBack(callerObject, parameters, aniType);
	}

	/**
	 * The number of pages in this screen's tab stack.
	 */
	@JavascriptInterface
	public int wnGetTabPageCount() {
		return ((MainActivity) callerObject).getSubViewFlipper().getChildCount();
	}

	/**
	 * Stores a user setting that the native screens and services read (call server hosts, dong, ho).
	 */
	@JavascriptInterface
	public void wnSetUserConfigInfomation(String key, String value) {
		CommonLibUtil.setUserConfigInfomation(key, value, callerObject);
	}

	@JavascriptInterface
	public void wnRemoveUserConfigInfomation(String key) {
		CommonLibUtil.removeUserConfigInfomation(key, callerObject);
	}

	/**
	 * Opens a native screen by its class name; the screen reads the parameters (a query string)
	 * as PARAMETERS.
	 */
	@JavascriptInterface
	public void wnMoveToNativeActivity(String className, String parameters, String aniType) {
		Parameters params = new Parameters();
		params.putParam("TARGET_URL", className);
		params.putParam("PARAMETERS", parameters);
		commHandle.getController().actionMoveActivity(61456, 0, callerObject, aniType, params);
	}

	/**
	 * A page with a YouTube player is drawn with hardware acceleration, which its video needs.
	 */
	@JavascriptInterface
	public void checkYouTube(String html) {
		if (html == null || !html.contains("youtube.com")) {
			return;
		}
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				callerObject.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		});
	}

	/** The result of the security keyboard screen; the extension class handles it. */
	public void wnCBSecurityKeyboard(Intent data) {
	}

	/** Whether the extension consumes a key event of the page. */
	public boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return false;
	}

	/** 1 when the extension loads the URL itself, 0 when the page does, -1 to leave it to the screen. */
	public int extendShouldOverrideUrlLoading(WebView view, String url) {
		return -1;
	}
}
