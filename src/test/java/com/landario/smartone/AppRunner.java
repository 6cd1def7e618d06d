package com.landario.smartone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.PluginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import m.client.android.library.core.view.MainActivity;

/**
 * Starts the app as Android would: the launcher, then each activity that the one on top starts;
 * plays the browser engine's part by reporting a page's load as finished.
 */
public class AppRunner {

	/** A new process: the framework's singletons start again empty. */
	public static void reset() {
		for (Class<?> klass : new Class<?>[] {CommonLibHandler.class, ActivityHistoryManager.class, Controller.class, PluginManager.class}) {
			try {
				Field instance = klass.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Builds the launcher and follows the activity it starts; returns the page shown. */
	public static BaseActivity start() {
		reset();
		ActivityController<Startup> startup = Robolectric.buildActivity(Startup.class).setup();
		return (BaseActivity) follow(startup.get());
	}

	/** Builds and shows the activity that the given one started last, its page loaded. */
	public static Activity follow(Activity from) {
		Activity shown = show(from);
		finishLoading(shown);
		return shown;
	}

	/** Builds and shows the activity that the given one started last. */
	public static Activity show(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		return Robolectric.buildActivity(toClass(next), next).setup().get();
	}

	/** Calls the page's "Native" object as its JavaScript does, with one JSON argument; the answer, once the page is idle. */
	public static String call(WebView webView, String function, JSONObject argument) {
		InterfaceJavascript nativeObject = (InterfaceJavascript) shadowOf(webView).getJavascriptInterface("Native");
		String answer = nativeObject.wnCommonInterface(function, new JSONArray().put(argument.toString()).toString());
		ShadowLooper.idleMainLooper();
		return answer;
	}

	/** The page's WebView reports the load of its URL as finished. */
	public static void finishLoading(Activity activity) {
		if (activity instanceof MainActivity) {
			WebView webView = ((MainActivity) activity).getCurrentMPWebView();
			shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		}
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> toClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
