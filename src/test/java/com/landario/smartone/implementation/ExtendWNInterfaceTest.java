/*
 * Exercises the exWN... functions that the page's JavaScript reaches through the "Native" bridge
 * object. The helper call() packs arguments into a JSON array, invokes wnCommonInterface and idles
 * the main looper; results come back either as the returned string or as a javascript: URL loaded
 * into the web view. Tests whose functions use the network start a local HTTPS call server and
 * point the user's call hosts at it. That server records each request in calls and answers from
 * answers with the shared status. Because those requests run off the main thread, awaitScript and
 * await poll while idling the looper.
 */
package com.landario.smartone.implementation;

// Test data: callserver.p12 beside this class (PKCS12, store and key password "changeit", EC key, self-signed for
// CN=127.0.0.1 with SAN ip:127.0.0.1, valid 100 years; made with keytool -genkeypair -alias callserver -keyalg EC
// -groupname secp256r1 -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -validity 36500 -storetype PKCS12).

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.WebView;

import com.britedor.alllink.ShadowAllLinkClientSdk;
import com.landario.mobile.call.OutgoingCallActivity;
import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.service.CallNotiManager;
import com.landario.mobile.call.service.CallService;
import com.landario.mobile.cctv.CctvActivity;
import com.landario.mobile.clog.CLogActivity;
import com.landario.mobile.database.CLogDBManager;
import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;
import com.landario.smartone.MqttMessageService;
import com.landario.smartone.PermissionActivity;
import com.landario.smartone.ble.BleConstants;
import com.landario.smartone.receiver.PushActionReceiver;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.push.library.PushManager;
import m.client.push.library.PushServers;

/** The app's own page functions (exWN...), called by the page's JavaScript through "Native". */
@RunWith(RobolectricTestRunner.class)
public class ExtendWNInterfaceTest {
	/**
	 * These permissions are granted together in the call and push tests. Without them
	 * exWNCallServiceStart opens PermissionActivity and sends nothing.
	 */
	private static final String[] ALL_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

	private BaseActivity page;
	private WebView webView;
	private InterfaceJavascript nativeObject;
	private Application app;

	// the call server (UKeyUserAction, NSQuery, DeviceInfoService) over HTTPS on 127.0.0.1
	private HttpsServer callServer;
	/**
	 * Holds the socket factory that was in force before startCallServer replaced it, so stopServer
	 * can put it back.
	 */
	private SSLSocketFactory defaultTls;
	/**
	 * Each request the call server saw, as "service operation [pushKey]". It is synchronized
	 * because server handler threads add to it while the test thread reads it.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Response body per service name, taken from the last path segment of the request. Tests
	 * overwrite an entry to make that service refuse.
	 */
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	/**
	 * HTTP status sent with every answer. It is volatile because the test thread sets it and
	 * server threads read it.
	 */
	private volatile int status = 200;

	@Before
	public void startApp() {
		// Resets the shadow SDK and nulls these static fields, so each test starts without objects
		// left from an earlier test's application.
		ShadowAllLinkClientSdk.reset();
		ReflectionHelpers.setStaticField(AllLinkManager.class, "mManager", null);
		ReflectionHelpers.setStaticField(CallNotiManager.class, "callNotimanager", null);
		ReflectionHelpers.setStaticField(CLogDBManager.class, "manager", null);
		app = RuntimeEnvironment.getApplication();
		page = AppRunner.start();
		webView = page.getCurrentMPWebView();
		// The object registered on the web view under "Native" is what the page's JavaScript
		// calls; the tests invoke it directly.
		nativeObject = (InterfaceJavascript) shadowOf(webView).getJavascriptInterface("Native");
	}

	@After
	public void stopServer() {
		// Only tests that called startCallServer replaced the default socket factory, so only they
		// restore it.
		if (callServer != null) {
			callServer.stop(0);
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
		}
	}

	private String call(String function, Object... arguments) {
		JSONArray array = new JSONArray();
		// Each argument goes in as its own JSON value, so numbers stay numbers: call("f", "a", 1)
		// sends ["a",1].
		for (Object argument : arguments) {
			array.put(argument);
		}
		String answer = nativeObject.wnCommonInterface(function, array.toString());
		// Idling runs whatever the function posted to the main thread, so its effects are visible
		// when call returns.
		ShadowLooper.idleMainLooper();
		return answer;
	}

	private String lastScript() {
		ShadowLooper.idleMainLooper();
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** Idles the main looper until the page gets a script starting so, or 5 s pass. */
	private String awaitScript(String start) throws InterruptedException {
		// The 10 ms sleep is the loop's step. It gives background threads time to post their
		// results between idles.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			String script = lastScript();
			if (script != null && script.startsWith(start)) {
				return script;
			}
		}
		// The message includes the last script seen, so a failure shows which callback came
		// instead.
		throw new AssertionError("no " + start + ", last: " + lastScript());
	}

	/** Idles the main looper until the condition holds, or 5 s pass. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// Returns quietly on timeout; the caller's next assertion then reports the failure.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
		}
	}

	/** Gives a request that should not come time to reach the call server. */
	private void idleAWhile() throws InterruptedException {
		// Sleeps instead of waiting for a condition, because what is checked afterwards is that
		// nothing more arrived. The grace period allowed for that is 400 ms.
		Thread.sleep(400);
		ShadowLooper.idleMainLooper();
	}

	/** Starts the call server; the page points the user settings' call hosts (uc_call_ews, uc_call_ns) at it. */
	private void startCallServer() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// Loads the keystore from the classpath, next to this test class.
		try (InputStream in = getClass().getResourceAsStream("callserver.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore serves as the trust store, so both ends of the connection accept the
		// self-signed certificate.
		tmf.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Saved before it is replaced, so stopServer can restore it.
		defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		// the device trusts the call server's certificate
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// Port 0 takes any free port; the real port is read from the server after it starts.
		callServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		callServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		answers.put("UKeyUserAction", "{\"result_code\":\"1\",\"result_msg\":\"OK\"}");
		answers.put("NSQuery", "{\"Result_msg\":\"OK\",\"Response\":\"127.0.0.1\"}");
		answers.put("DeviceInfoService", "{\"result_code\":\"1\",\"result_msg\":\"OK\"}");
		callServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The service is the last path segment: ".../mussel/servlet/NSQuery" gives "NSQuery",
			// which is the key into answers.
			String service = path.substring(path.lastIndexOf('/') + 1);
			JSONObject body;
			try {
				body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				JSONObject arguments = body.optJSONObject("arguments");
				// The recorded operation is operationType, falling back to getCSAddressByUserId
				// (the user id for NSQuery). pushKey is appended when present, giving entries such
				// as "DeviceInfoService ADD token-1".
				calls.add(service + " " + body.optString("operationType", body.optString("getCSAddressByUserId"))
						+ (arguments != null && arguments.has("pushKey") ? " " + arguments.getString("pushKey") : ""));
			} catch (Exception e) {
				// The request is recorded only after its body parses, so an unreadable body leaves
				// no entry in calls.
				throw new java.io.IOException(e);
			}
			byte[] answer = answers.get(service).getBytes("UTF-8");
			// Sends the shared status together with the service's JSON body, so even a 500 reply
			// carries an answer the app can read.
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		callServer.start();
		// https://<uc_call_ews>:8002/mussel/servlet/... becomes https://127.0.0.1:PORT/ews:8002/mussel/servlet/...
		String host = "127.0.0.1:" + callServer.getAddress().getPort();
		// Key and value pairs, each stored through wnSetUserConfigInfomation. The hosts carry the
		// port and a path prefix so the app's URLs land on this server. The values 101, 1203 and
		// G1 later appear in the login id.
		String[] settings = {"uc_call_ews", host + "/ews", "uc_call_ns", host + "/ns", "access_center_ip", "127.0.0.1",
				"access_dong", "101", "access_ho", "1203", "access_centerCd", "G1", "access_resourceNo", "R9"};
		for (int i = 0; i < settings.length; i += 2) {
			call("wnSetUserConfigInfomation", settings[i], settings[i + 1]);
		}
		// This push token is what the app sends as pushKey, seen as "token-1" in calls.
		app.getSharedPreferences("call_info", 0).edit().putString("push_token", "token-1").commit();
	}

	// 1. Device and app

	@Test
	public void deviceAndAppAnswers() {
		assertEquals(Locale.getDefault().getCountry(), call("exWNGetCountry"));
		assertEquals("I received [ping]", call("exWNTestReturnString", "ping"));
		// Logging reads as the string "false" until the hidden_menu preference log_enabled is
		// true.
		assertEquals("false", call("exWNGetLogEnabled"));
		app.getSharedPreferences("hidden_menu", Context.MODE_PRIVATE).edit().putBoolean("log_enabled", true).commit();
		assertEquals("true", call("exWNGetLogEnabled"));
		// Granted before the UUID is read. Parsing and re-printing the value shows its form is a
		// UUID, and the second call shows the same value is kept.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		String uuid = call("exWNGetUUID");
		assertEquals(uuid, java.util.UUID.fromString(uuid).toString());
		assertEquals(uuid, call("exWNGetUUID"));
		String deviceId = call("exWNGetMacAddress");
		assertFalse(deviceId.isEmpty());
		assertEquals(deviceId, call("exWNGetMacAddress"));
		// Finishes the hosting activity.
		call("exWNAndroidFinish");
		assertTrue(page.isFinishing());
	}

	// 2. Progress dialog

	@Test
	public void progressDialogShowsAndStops() {
		call("exWNStartProgressDialog", "Connecting", "onBack");
		// The latest dialog is the progress dialog just shown; that same instance must stop
		// showing after exWNStopProgressDialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		call("exWNStopProgressDialog");
		assertFalse(dialog.isShowing());
	}

	// 3. Wi-Fi

	@Test
	public void wifiScanResultsReachThePage() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts disabled so that exWNWifiEnable has something to change.
		wifi.setWifiEnabled(false);
		call("exWNWifiEnable");
		assertTrue(wifi.isWifiEnabled());
		ScanResult home = new ScanResult();
		// The quotes in the SSID check that the value survives escaping into the script and
		// parsing back.
		home.SSID = "Home \"5G\"";
		home.BSSID = "00:11:22:33:44:55";
		home.capabilities = "[WPA2-PSK-CCMP]";
		home.frequency = 5180;
		home.level = -40;
		shadowOf(wifi).setScanResults(Collections.singletonList(home));
		call("exWNWifiRegister");
		// each result starts the next scan, so the looper runs task by task until the list reaches the page
		nativeObject.wnCommonInterface("exWNWifiList", "[]");
		String script = null;
		// Runs at most ten tasks, stopping as soon as the wifiScanList script appears.
		for (int i = 0; i < 10 && (script == null || !script.startsWith("javascript:wifiScanList(")); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			script = shadowOf(webView).getLastLoadedUrl();
		}
		assertTrue(script, script.startsWith("javascript:wifiScanList("));
		call("exWNWifiUnRegister");
		// "javascript:wifiScanList(" is 24 characters long, so the substring is the call's
		// argument. Wrapping it in brackets parses it as a JSON value. Its first element is a
		// string that itself holds the JSON array of results, hence the second parse.
		JSONObject row = new JSONArray(new JSONArray("[" + script.substring(24, script.length() - 1) + "]").getString(0)).getJSONObject(0);
		assertEquals("Home \"5G\"", row.getString("SSID"));
		assertEquals(-40, row.getInt("level"));
		assertEquals("true", call("exWNConnectWifi", "Home", "secret", "[WPA2-PSK-CCMP]"));
		call("exWNMoveToWifiSetting");
		// The settings screen is started from the page activity, so that activity's shadow holds
		// the intent.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
	}

	@Test
	public void wifiCheckTellsWifiFromMobileAndNone() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only a connected Wi-Fi network gives "true". A connected mobile network with Wi-Fi down
		// gives "false", and so does no network at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("true", call("exWNWifiCheck"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("false", call("exWNWifiCheck"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals("false", call("exWNWifiCheck"));
	}

	// 4. Config strings

	@Test
	public void configStringIsStoredReadAndRemoved() {
		call("exWNSetConfigString", "ekey", "K1");
		assertEquals("K1", call("exWNGetConfigString", "ekey"));
		call("exWNRemoveConfigString", "ekey");
		// A removed key reads back as the empty string, not null.
		assertEquals("", call("exWNGetConfigString", "ekey"));
		// setModeName is handled apart from other keys. Besides being stored in DDL_CONFIG, it
		// broadcasts "<package>.setModeName", which the scene tab of CustomWebViewActivity
		// follows.
		call("exWNSetConfigString", "setModeName", "away");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(app.getPackageName() + ".setModeName", sent.get(sent.size() - 1).getAction());
		assertEquals("away", app.getSharedPreferences("DDL_CONFIG", 0).getString("setModeName", null));
	}

	// 5. Sound

	@Test
	public void alarmSoundPlaysAndStops() {
		// The media player shadow needs the source registered with its media info first. Here the
		// sound URI the app plays is given a 3000 ms duration.
		Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/2131361792");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(3000, 0));
		call("exWNPlaySound");
		ExtendWNInterface extension = (ExtendWNInterface) nativeObject;
		assertTrue(extension.mAudia.isPlaying());
		assertTrue(extension.mAudia.isLooping());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		call("exWNStopSound");
		// Stopping sets mAudia to null and ends the vibration.
		assertNull(extension.mAudia);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	// 6. Call service

	@Test
	public void callServiceStartRegistersAndStopAnswers() throws Exception {
		startCallServer();
		shadowOf(app).grantPermissions(ALL_PERMISSIONS);
		// The start runs its requests off the main thread, so the test waits for network_state to
		// become true before checking the chain.
		call("exWNCallServiceStart");
		SharedPreferences callInfo = app.getSharedPreferences("call_info", 0);
		await(() -> callInfo.getBoolean("network_state", false));
		String id = callInfo.getString("id", null);
		// the login id: centerCd_deviceUUID_dong_ho_M
		assertTrue(id, id.startsWith("G1_") && id.endsWith("_TRIDEL_101_1203_M"));
		// Order of the chain: the user is added, the server address is looked up by login id, then
		// the device is deleted and added again with the push token.
		assertEquals("[UKeyUserAction ADD, NSQuery " + id + ", DeviceInfoService DELETE, DeviceInfoService ADD token-1]", calls.toString());
		assertEquals("127.0.0.1", callInfo.getString("server_ip", null));
		assertEquals("127.0.0.1", callInfo.getString("center_ip", null));
		assertTrue(callInfo.getBoolean("network_state", false));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CallService.class.getName(), service.getComponent().getClassName());

		// the service registers with the SIP server, then the page's test call dials out
		ShadowAllLinkClientSdk.addAccount(id, callInfo.getString("passwd", null));
		// The service is built directly from the intent the app asked to start, since Robolectric
		// does not run started services by itself.
		Robolectric.buildService(CallService.class, service).create().startCommand(0, 1);
		// Advances the main looper clock by one second, so tasks the service posted with a delay
		// run before the test call.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		call("exWNTestOutgoingCall", "Lobby");
		assertEquals(OutgoingCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// stop: the service is seen running, the device and then the user are deleted, the page gets "true"
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = service.getComponent();
		// CallService is listed as the only running service, so the stop path finds it running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		// Cleared so that only the requests made by the stop are compared.
		calls.clear();
		call("exWNCallServiceStop", "onCallStop");
		assertEquals("javascript:onCallStop(\"true\")", awaitScript("javascript:onCallStop("));
		assertEquals("[DeviceInfoService DELETE, UKeyUserAction DELETE]", calls.toString());
		assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The stop removes server_ip from call_info.
		assertNull(callInfo.getString("server_ip", null));
	}

	@Test
	public void callPushOnRegistersTheDeviceAgainAndOffRemovesIt() throws Exception {
		startCallServer();
		shadowOf(app).grantPermissions(ALL_PERMISSIONS);
		// Enabling push sends only the device delete and add, with no user request and no address
		// lookup, unlike exWNCallServiceStart.
		call("exEnableCallPush");
		await(() -> app.getSharedPreferences("call_info", 0).getBoolean("network_state", false));
		assertEquals("[DeviceInfoService DELETE, DeviceInfoService ADD token-1]", calls.toString());
		assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		calls.clear();
		call("exDiableCallPush");
		// Waits for the first request; the single expected entry shows that disabling only deletes
		// the device.
		await(() -> !calls.isEmpty());
		assertEquals("[DeviceInfoService DELETE]", calls.toString());
	}

	@Test
	public void callServiceErrorsAndMissingPermission() throws Exception {
		// permission missing: the permission screen opens, nothing is sent
		startCallServer();
		call("exWNCallServiceStart");
		assertEquals(PermissionActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// the server refuses the user: the chain stops after the first request
		shadowOf(app).grantPermissions(ALL_PERMISSIONS);
		// result_code "0" is the refusal; the other two answers keep their defaults.
		answers.put("UKeyUserAction", "{\"result_code\":\"0\",\"result_msg\":\"refused\"}");
		call("exWNCallServiceStart");
		await(() -> !calls.isEmpty());
		// Waits for the first request, then idles so that any further request in the chain would
		// have arrived.
		idleAWhile();
		assertEquals("[UKeyUserAction ADD]", calls.toString());
		// the device delete fails on stop (an HTTP error with the server's answer): the page gets "false", and
		// nothing registers the device again
		calls.clear();
		// Both the status and the body change: the app gets HTTP 500 with a result_code "0"
		// answer.
		status = 500;
		answers.put("DeviceInfoService", "{\"result_code\":\"0\",\"result_msg\":\"no device\"}");
		call("exWNCallServiceStop", "onCallStop");
		assertEquals("javascript:onCallStop(\"false\")", awaitScript("javascript:onCallStop("));
		idleAWhile();
		assertEquals("[DeviceInfoService DELETE]", calls.toString());
		// In the whole test no service start was asked for, the refused start included.
		assertNull(shadowOf(app).getNextStartedService());
	}

	// 7. Push

	@Test
	public void pushServiceRegistersTheTokenAndStops() throws Exception {
		startCallServer();
		shadowOf(app).grantPermissions(ALL_PERMISSIONS);
		// An id is stored beforehand, as the call service start would store it; the only request
		// that follows is the device add.
		app.getSharedPreferences("call_info", 0).edit().putString("id", "G1_D_101_1203_M").commit();
		call("exWNStartPushService");
		// Waits for exactly one request, and after the stop for exactly two, so each step is
		// checked on its own.
		await(() -> calls.size() == 1);
		assertEquals("[DeviceInfoService ADD token-1]", calls.toString());
		call("exWNStopPushService", "onPushStop");
		await(() -> calls.size() == 2);
		assertEquals("DeviceInfoService DELETE", calls.get(1));
	}

	@Test
	public void pushUserRegistersAfterThePushServiceAnswersItsCallbackAndStops() throws Exception {
		// PushServers supplies the settings passed to initPushServer and records the requests it
		// receives; tests read them back by name through last().
		PushServers servers = new PushServers();
		try {
			PushManager.getInstance().initPushServer(app, servers.settings());
			call("exWNMPushStart", "cuid-1", "cname-1", "onPushStart");
			call("wn2PluginPushRemoteRegisterService", new JSONObject().put("callback", "onPushRegistered").toString());
			PushServers.waitFor("the user's registration", () -> servers.last("rcv_register_user.ctl") != null);
			assertEquals("cuid-1", servers.last("rcv_register_user.ctl").get("CUID"));
			assertEquals("cname-1", servers.last("rcv_register_user.ctl").get("CNAME"));
			// the user's registration result reaches the callback that exWNMPushStart named
			new PushActionReceiver().onReceive(app, new Intent(app.getPackageName() + ".REG_USER_COMPLETELED").putExtra("RESULT", "200"));
			// For RESULT "200" the callback named in exWNMPushStart receives "true", wrapped in
			// eval.
			assertEquals("javascript:eval(onPushStart(\"true\"))", shadowOf(webView).getLastLoadedUrl());
			// the stop registers the device back to the guest user
			call("exWNMPushStop");
			// The unregistration shows up as a later rcv_register_user.ctl request whose CUID is
			// GUEST.
			PushServers.waitFor("the user's unregistration", () -> "GUEST".equals(servers.last("rcv_register_user.ctl").get("CUID")));
		} finally {
			// Stopping the servers in finally means an assertion failure does not leave them
			// running for later tests.
			servers.stop();
		}
	}

	// 8. SOAP

	@Test
	public void soapEmsAnswerReachesItsCallback() throws Exception {
		// A plain HTTP server that gives one fixed SOAP envelope for any request. The request body
		// is read first so the client can finish sending.
		HttpServer soap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		soap.createContext("/ces/ces.php", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] body = ("<?xml version=\"1.0\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
					+ "<ns1:callEDSResponse xmlns:ns1=\"urn:ces\"><return>EMS 7 OK</return></ns1:callEDSResponse></S:Body></S:Envelope>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		soap.start();
		String url = "http://127.0.0.1:" + soap.getAddress().getPort() + "/ces/ces.php";
		try {
			// the page's arguments land as (methodName, url, nameSpace, soapAction, param)
			call("exWNSoapEMS", "callEDS", url, "urn:ces", "urn:ces#callEDS", "101#1203");
			// On success the callback receives 'success' and the text of the <return> element.
			assertEquals("javascript:onSoapEMSComplete('success','EMS 7 OK')", awaitScript("javascript:onSoapEMSComplete("));
		} finally {
			soap.stop(0);
		}
		// the elevator calls, with their numbers, reach their own callbacks (the server is gone now)
		call("exWNSoapGetEVStatusTest", "getEvStatus-test", url, "urn:ev", "", "10.1.2.3", 1);
		awaitScript("javascript:onSoapGetEVStatusTestComplete('fail',");
		call("exWNSoapSetEvStatusEachTest", "setEvStatusEach-test", url, "urn:ev", "", "10.1.2.3", 2, 7, 1);
		awaitScript("javascript:onSoapSetEvStatusEachComplete('fail',");
		call("exWNSoapSetEvStatusTest", "setEvStatus-test", url, "urn:ev", "", "10.1.2.3", 2, 1);
		awaitScript("javascript:onSoapSetEvStatusTestComplete('fail',");
	}

	// 9. Entries into the other areas

	@Test
	public void entryFunctionsStartTheirScreensAndServices() {
		call("exWNStartCallLog");
		assertEquals(CLogActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		call("exWNStartCctv");
		assertEquals(CctvActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		call("exCheckPermission");
		assertEquals(PermissionActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// The server URI and topic are stored in hidden_menu as mqttServer and mqttTopic.
		call("exWNStartMqttService", "tcp://127.0.0.1:1883", "home-1");
		assertEquals(MqttMessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("tcp://127.0.0.1:1883", app.getSharedPreferences("hidden_menu", 0).getString("mqttServer", null));
		assertEquals("home-1", app.getSharedPreferences("hidden_menu", 0).getString("mqttTopic", null));
		call("exWNStopMqttService");
		assertEquals(MqttMessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		call("exWNStartBLEService");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// BLE start and stop are sent as broadcasts rather than service starts, so the latest
		// broadcast intent is checked.
		assertEquals(app.getPackageName() + BleConstants.ACTION_START_DDLSERVICE, sent.get(sent.size() - 1).getAction());
		call("exWNStopBLEService");
		sent = shadowOf(app).getBroadcastIntents();
		assertEquals(app.getPackageName() + BleConstants.ACTION_STOP_DDLSERVICE, sent.get(sent.size() - 1).getAction());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		call("exWNSetNotiDDL");
		// The notification is posted under BLE_NOTI_ID and cancelled under the same id.
		assertNotNull(shadowOf(notifications).getNotification(BleConstants.BLE_NOTI_ID));
		call("exWNCancelNotiDDL");
		assertNull(shadowOf(notifications).getNotification(BleConstants.BLE_NOTI_ID));
		// the door opening starts; with Bluetooth off the page hears so at once
		shadowOf(page.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		call("exWNOpenDDL", "DDL 01010203", "1A2B3C4D", "o");
		// lastScript idles once without polling, so this callback has to be posted during the call
		// itself.
		assertEquals("javascript:onDDLOpenComplete('9001');", lastScript());
	}
}
