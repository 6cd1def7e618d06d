package m.client.library.addon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import m.client.android.library.core.bridge.InterfaceJavascript;

/** The running app's start page, called as its JavaScript calls "Native". */
public class PageNative {
	public final BaseActivity page;
	private final WebView webView;
	private final InterfaceJavascript nativeObject;

	public PageNative() {
		page = AppRunner.start();
		webView = page.getCurrentMPWebView();
		nativeObject = (InterfaceJavascript) shadowOf(webView).getJavascriptInterface("Native");
	}

	/** Calls the function with the arguments as the page's JSON array; returns its answer. */
	public String call(String function, Object... arguments) {
		JSONArray array = new JSONArray();
		for (Object argument : arguments) {
			array.put(argument instanceof JSONObject ? argument.toString() : argument);
		}
		String answer = nativeObject.wnCommonInterface(function, array.toString());
		ShadowLooper.idleMainLooper();
		return answer;
	}

	public JSONObject callForJson(String function, Object... arguments) throws Exception {
		return new JSONObject(call(function, arguments));
	}

	/** Waits (at most 5 s) for the page's script call to the named callback; returns its argument text. */
	public String awaitCallback(String callback) {
		String prefix = "javascript:" + callback + "(";
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			String url = shadowOf(webView).getLastLoadedUrl();
			if (url != null && url.startsWith(prefix)) {
				return url.substring(prefix.length(), url.lastIndexOf(')'));
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("no call to " + callback + "; last: " + shadowOf(webView).getLastLoadedUrl());
		return null;
	}

	/** The callback's one argument, a JSON object given as a quoted string or as an object. */
	public JSONObject awaitJson(String callback) throws Exception {
		String argument = awaitCallback(callback);
		Object value = new JSONArray("[" + argument + "]").get(0);
		return value instanceof JSONObject ? (JSONObject) value : new JSONObject((String) value);
	}
}
