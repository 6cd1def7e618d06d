/*
 * Drives the launcher and the app's page activity through Robolectric and checks what the page's
 * WebView is told to load at each step: the start page and its init script, lifecycle scripts,
 * back navigation with parameters, the restart when the framework is not set up, and error pages.
 * Most tests begin with AppRunner, which resets the framework singletons first. Most checks read
 * the last URL from the shadow of the activity's current WebView; the last error case reads the
 * loaded HTML data instead.
 */
package com.landario.smartone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.utils.CommonLibUtil;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * The cast means only page activities can be passed, not the launcher.
	 */
	private static String lastLoaded(Activity activity) {
		return shadowOf(((BaseActivity) activity).getCurrentMPWebView()).getLastLoadedUrl();
	}

	@Test
	public void launcherOpensStartPageAndInitsIt() {
		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
		// The launcher finishes itself after starting the page and saves the locale in the config,
		// en and US under Robolectric's default locale.
		assertTrue(startup.isFinishing());
		assertEquals("en", CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_LANG", startup));
		assertEquals("US", CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", startup));
		BaseActivity page = (BaseActivity) AppRunner.show(startup);
		assertEquals("file:///android_asset/res/www/html/index.html", lastLoaded(page));
		// The init script is loaded only once the page load is reported as finished.
		AppRunner.finishLoading(page);
		assertEquals("javascript: onInitPage();", lastLoaded(page));
	}

	@Test
	public void movingToAPageAndBackHandsBackParameters() {
		BaseActivity start = AppRunner.start();
		Parameters params = new Parameters();
		params.putParam("TARGET_URL", "file:///android_asset/res/www/html/LCMX_home_01_01.html");
		params.putParam("PARAMETERS", "from=start");
		// The new page gets TARGET_URL as its URL and PARAMETERS as key=value pairs, so from=start
		// is read back below under the key from.
		Controller.getInstance().actionMoveActivity(61442, 0, start, "NONE", params);
		BaseActivity home = (BaseActivity) AppRunner.show(start);
		assertEquals("file:///android_asset/res/www/html/LCMX_home_01_01.html", lastLoaded(home));
		assertEquals("start", home.getParamsHashMap("from"));

		InterfaceJavascript nativeObject = (InterfaceJavascript) shadowOf(home.getCurrentMPWebView()).getJavascriptInterface("Native");
		// The page's back call with answer=42 finishes it; Robolectric does not pass results
		// between activities, so the result is delivered to the start page by hand below.
		nativeObject.wnActionHistoryBack("answer=42", "NONE");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(home.isFinishing());

		shadowOf(start).receiveResult(new Intent(start, BaseActivity.class), Activity.RESULT_OK, null);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("42", start.getParamsHashMap("answer"));
		// Receiving the result also tells the start page's script that it is shown again.
		assertEquals("javascript:onRestorePage();", lastLoaded(start));
	}

	@Test
	public void pageLifecycleReachesTheScript() {
		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
		Intent intent = shadowOf(startup).getNextStartedActivity();
		ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
		BaseActivity page = controller.get();
		AppRunner.finishLoading(page);

		// The onPause script is already loaded after the user-leave step, before the activity is
		// paused.
		controller.userLeaving();
		assertEquals("javascript:onPause();", lastLoaded(page));
		// restart runs the restart, start and resume callbacks; the last script after them is
		// onResume.
		controller.pause().stop().restart();
		assertEquals("javascript:onResume();", lastLoaded(page));
		page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The back key goes to the script as JSON inside a 100 ms setTimeout.
		assertEquals("javascript:setTimeout(function () { onKey('{\"key\":\"back\",\"event\":\"keyup\"}'); }, 100);", lastLoaded(page));
		// Read before destroy, so the check below reads the WebView that the page used.
		WebView webView = page.getCurrentMPWebView();
		controller.destroy();
		assertEquals("javascript:onDestroyPage();", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void restoredPageRestartsTheAppWhenTheProcessWasNotInitialised() {
		// Empty singletons stand for a new process in which Android recreates the page from saved
		// state, the non-null Bundle passed to setup.
		AppRunner.reset();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BaseActivity.class);
		Parameters params = new Parameters();
		params.putParam("TARGET_URL", "file:///android_asset/res/www/html/LCMX_home_01_01.html");
		intent.putExtra("PARAMS", params);
		BaseActivity restored = Robolectric.buildActivity(BaseActivity.class, intent).setup(new Bundle()).get();
		// The page does not load TARGET_URL; it finishes itself and starts the launcher instead.
		assertTrue(restored.isFinishing());
		assertEquals(Startup.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedLoadsShowARecoveryPage() {
		BaseActivity page = AppRunner.start();
		WebView webView = page.getCurrentMPWebView();
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// For a file URL the page gets a script that defines onHistoryBackPage as a back call, not
		// an error page.
		client.onReceivedError(webView, -1, "gone", "file:///android_asset/res/www/html/missing.html");
		assertEquals("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }",
				shadowOf(webView).getLastLoadedUrl());

		// For an http URL the page loads inline HTML containing GO BACK and the description and
		// URL joined by " : ".
		client.onReceivedError(webView, -2, "host not found", "http://127.0.0.1:1/page.html");
		String html = shadowOf(webView).getLastLoadData().data;
		assertTrue(html.contains("GO BACK"));
		assertTrue(html.contains("host not found : http://127.0.0.1:1/page.html"));
	}
}
