/*
 * Checks that push registration started from page script reports back to the page function the
 * script named. Before each test, the push library is pointed at the local servers from
 * PushServers through initPushServer. The test calls the "Native" bridge command and waits for the
 * expected script in the web view's last loaded URL. The servers are stopped after each test.
 */
package com.landario.smartone.receiver;

import static m.client.push.library.PushServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.landario.smartone.AppRunner;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.push.library.PushManager;
import m.client.push.library.PushServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The push library's results reach the page's callbacks (PushActionReceiver, PushUiHandler). */
@RunWith(RobolectricTestRunner.class)
public class PushActionReceiverTest {
	private PushServers servers;
	private WebView webView;

	@Before
	public void startApp() throws Exception {
		webView = AppRunner.start().getCurrentMPWebView();
		servers = new PushServers();
		// The server settings are given before any registration, so the registration requests go
		// to these servers.
		PushManager.getInstance().initPushServer(RuntimeEnvironment.getApplication(), servers.settings());
	}

	@After
	public void stopServers() throws Exception {
		servers.stop();
	}

	private void registerFromThePage() throws Exception {
		InterfaceJavascript nativeObject = (InterfaceJavascript) shadowOf(webView).getJavascriptInterface("Native");
		// The command takes a JSON array that holds one JSON string, whose "callback" names the
		// page function to call.
		String argument = new JSONObject().put("callback", "onPushRegistered").toString();
		nativeObject.wnCommonInterface("wn2PluginPushRemoteRegisterService", new JSONArray().put(argument).toString());
	}

	private void awaitScript(String script) throws InterruptedException {
		// Waits, through waitFor, until the web view's last loaded URL equals the expected script.
		waitFor(script, () -> script.equals(shadowOf(webView).getLastLoadedUrl()));
	}

	@Test
	public void registrationResultReachesThePageCallbackOnceWhenNoUserIsNamed() throws Exception {
		PushActionReceiver.setUserData(null, null);
		registerFromThePage();
		awaitScript("javascript:onPushRegistered({\"status\":\"SUCCESS\"});");
		// The wait and the looper drain give a second delivery time to replace the URL. A URL that
		// is still the same means the page was called only once. With setUserData(null, null), no
		// rcv_register_user.ctl request may reach the servers.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:onPushRegistered({\"status\":\"SUCCESS\"});", shadowOf(webView).getLastLoadedUrl());
		assertNull(servers.last("rcv_register_user.ctl"));
	}

	@Test
	public void refusedRegistrationReachesThePageAsFailure() throws Exception {
		// The register-service endpoint answers with RESULT_CODE "1001", and the page must receive
		// status FAIL.
		servers.answers.put("rcv_register_service.ctl", "{\"HEADER\":{\"RESULT_CODE\":\"1001\",\"RESULT_BODY\":\"unknown app\"},\"BODY\":[]}");
		registerFromThePage();
		awaitScript("javascript:onPushRegistered({\"status\":\"FAIL\"});");
	}
}
