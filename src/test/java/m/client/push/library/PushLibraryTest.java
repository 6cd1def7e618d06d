/*
 * Tests the push library from start to end against PushServers. That local fake receiver server
 * records each posted form by endpoint and answers from its answers map, and it also runs an MQTT
 * broker. Before each test the app starts, new servers come up and PushManager is pointed at them;
 * afterward they are stopped. The library works on its own threads, so results are polled with
 * waitFor. They are seen through broadcasts whose action is the package name plus a suffix,
 * through the recorded forms, through stored values and through the shadow AlarmManager.
 * UPNSJobService's static mConnection and mConnectTask show the state of the UPNS connection.
 */
package m.client.push.library;

import static m.client.push.library.PushServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.landario.smartone.AppRunner;
import com.landario.smartone.receiver.MessageArrivedReceiver;

import java.util.List;
import java.util.Map;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.push.library.common.PushConstants;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.service.GCMInstanceIDListenerService;
import m.client.push.library.service.GCMIntentService;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The push library: UPNS registration and connection, GCM/FCM, and the push plugin for the page. */
@RunWith(RobolectricTestRunner.class)
public class PushLibraryTest {
	private PushServers servers;
	private Application app;
	private WebView webView;

	@Before
	public void startApp() throws Exception {
		webView = AppRunner.start().getCurrentMPWebView();
		servers = new PushServers();
		app = RuntimeEnvironment.getApplication();
		// The library is pointed at the local servers' settings before any test step runs.
		PushManager.getInstance().initPushServer(app, servers.settings());
	}

	@After
	public void stopServers() throws Exception {
		// Runs after every test, pass or fail, so the local servers do not outlive it.
		servers.stop();
	}

	private String call(String function, JSONObject argument) {
		// The object's JSON text becomes the only element of the argument array.
		return call(function, new JSONArray().put(argument.toString()));
	}

	private String call(String function, JSONArray arguments) {
		InterfaceJavascript nativeObject = (InterfaceJavascript) shadowOf(webView).getJavascriptInterface("Native");
		return nativeObject.wnCommonInterface(function, arguments.toString());
	}

	/** The last broadcast of the library's action (the package name, then the given end). */
	private Intent broadcast(String action) {
		// Keeps overwriting found, so the latest matching broadcast wins, and null means none was
		// sent yet.
		Intent found = null;
		// a copy: the library's threads may broadcast meanwhile
		for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
			if ((app.getPackageName() + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private Intent awaitBroadcast(String action) throws InterruptedException {
		// waitFor polls the condition under the given label; the broadcast is then looked up again
		// to return it.
		waitFor(action, () -> broadcast(action) != null);
		return broadcast(action);
	}

	private static boolean connected() {
		// mConnection is static and is null before a service starts and after it stops, so it is
		// checked for null before asking about the connection.
		return UPNSJobService.mConnection != null && UPNSJobService.mConnection.isConnected();
	}

	@Test
	public void pageRegistersTheServiceWithTheReceiverServer() throws Exception {
		String answer = call("wn2PluginPushRemoteRegisterService", new JSONObject().put("callback", "onPushRegistered"));
		// The raw answer serves as the failure message, so an unexpected reply shows up in the
		// report.
		assertEquals(answer, "PROCESSING", new JSONObject(answer).getString("status"));

		Intent done = awaitBroadcast(".REG_PUSHSERVICE_COMPLETELED");
		assertEquals("200", done.getStringExtra("RESULT"));
		// The broadcast is addressed to the app's own package, so a receiver declared in the
		// manifest gets it.
		assertEquals("a receiver in the manifest gets it", app.getPackageName(), done.getPackage());
		assertEquals("PSID-1", PushManager.getInstance().getPushPsid(app));
		assertEquals("onPushRegistered", PushManager.getInstance().getCurrentCallback(app));
		// servers.last returns the form most recently posted to that endpoint, as a map of field
		// names to values.
		Map<String, String> form = servers.last("rcv_register_service.ctl");
		assertEquals("KEY-1", form.get("AUTHKEY"));
		assertEquals("UPNS", form.get("PNSID"));
		assertEquals(app.getPackageName(), form.get("APP_ID"));
		assertFalse(form.get("DEVICE_ID").isEmpty());
	}

	@Test
	public void pageUnregistersTheService() throws Exception {
		// Seeds the stored PSID and a user as though registration had already happened; both come
		// back empty after unregistering.
		PushUtils.setStringToStorage("UPNS_PSID", "PSID-7", app);
		PushManager.getInstance().setUserInfo(app, "kim", "Kim", "");
		call("wn2PluginPushRemoteUnregisterService", new JSONObject().put("callback", "onPushUnregistered"));

		assertEquals("200", awaitBroadcast(".UNREG_PUSHSERVICE_COMPLETELED").getStringExtra("RESULT"));
		assertEquals("PSID-7", servers.last("rcv_delete_service.ctl").get("PSID"));
		assertEquals("", PushManager.getInstance().getPushPsid(app));
		assertEquals("", PushManager.getInstance().getPushCuid(app));
	}

	@Test
	public void startedServiceHandsMessagesOnUntilStopped() throws Exception {
		PushUtils.setStringToStorage("UPNS_PSID", "PSID-7", app);
		// The stored CUID "GUEST" matches the CUID inside the message published below.
		PushUtils.setStringToStorage("CUID", "GUEST", app);
		PushManager.getInstance().startPushService(app);
		// Waits for both a live connection and a finished connect task, so the alarm check below
		// sees a settled state.
		waitFor("the UPNS connection and subscription", () -> connected() && attemptsOver());
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// A started service leaves an alarm scheduled whose intent targets UPNSJobService.
		assertEquals(UPNSJobService.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

		String message = new JSONObject().put("CUID", "GUEST").put("SEQNO", "12").put("SENDERCODE", "admin").put("MESSAGE", "Door open").toString();
		MqttClient sender = new MqttClient(servers.brokerUrl(), "sender", new MemoryPersistence());
		sender.connect();
		// The message is published on a topic named after the PSID, with QoS 1 and no retain flag.
		sender.publish("PSID-7", message.getBytes(), 1, false);
		sender.disconnect();
		Intent arrived = awaitBroadcast(".UPNS_MESSAGE_ARRIVED");
		assertEquals(message, arrived.getStringExtra("JSON"));
		assertEquals("PSID-7", arrived.getStringExtra("PSID"));
		// The library confirms receipt by posting the message's SEQNO to the ack endpoint, on its
		// own thread, hence the wait.
		waitFor("the receipt", () -> servers.last("rcv_register_sent_ack.ctl") != null);
		assertEquals("12", servers.last("rcv_register_sent_ack.ctl").get("SEQNO"));

		PushManager.getInstance().stopPushService(app);
		// Stopping clears the static connection and leaves no alarm scheduled.
		waitFor("the disconnection", () -> UPNSJobService.mConnection == null);
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void fcmTokenIsRegisteredWithTheReceiverServer() throws Exception {
		// Sets the static sender id that the GCM registration path reads.
		PushConstants.GCM_SENDER_ID = "123456";
		// Builds the service with the token-refresh action and runs onStartCommand, as the system
		// would on a new token.
		Robolectric.buildService(GCMInstanceIDListenerService.class, new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH)).create().startCommand(0, 1);

		Intent done = awaitBroadcast(".REG_PUSHSERVICE_COMPLETELED");
		assertEquals("200", done.getStringExtra("RESULT"));
		Map<String, String> form = servers.last("rcv_register_service.ctl");
		assertEquals("GCM", form.get("PNSID"));
		// The PSID sent to the server is the one stored under GCM_PSID.
		assertEquals(form.get("PSID"), PushUtils.getStringFromStorage("GCM_PSID", app));
	}

	@Test
	public void fcmMessageBecomesTheMessageArrivedBroadcast() throws Exception {
		// The payload names this app in mps.appid and carries the alert text under aps, and the
		// sender "123456" is given as "from".
		String payload = new JSONObject().put("mps", new JSONObject().put("appid", app.getPackageName())).put("aps", new JSONObject().put("alert", "Visitor")).toString();
		Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", payload).putExtra("from", "123456");
		Robolectric.buildService(GCMIntentService.class, event).create().startCommand(0, 1);

		Intent arrived = awaitBroadcast(".GCM_MESSAGE_ARRIVED");
		assertEquals(payload, arrived.getStringExtra("JSON"));
		// The arrived broadcast carries the payload unchanged in both extras.
		assertEquals(payload, arrived.getStringExtra("ORIGINAL_PAYLOAD_STRING"));
	}

	@Test
	public void pageRegistersTheUserSendsAndReadsNotifications() throws Exception {
		PushUtils.setStringToStorage("UPNS_PSID", "PSID-7", app);
		// These three endpoints all get the same successful reply, with AUTHKEY KEY-1.
		answerEach("[{\"AUTHKEY\":\"KEY-1\"}]", "rcv_register_user.ctl", "rcv_register_message.ctl", "rcv_register_send_result.ctl");

		call("wn2PluginPushRemoteRegisterUser", new JSONObject().put("cuid", "kim").put("name", "Kim").put("callback", "onUser"));
		assertEquals("200", awaitBroadcast(".REG_USER_COMPLETELED").getStringExtra("RESULT"));
		assertEquals("kim", servers.last("rcv_register_user.ctl").get("CUID"));
		// After the user is registered, the info call reports the registered cuid as CLIENT_UID.
		assertEquals("kim", new JSONObject(call("wn2PluginPushInfo", new JSONArray())).getString("CLIENT_UID"));
		call("wn2PluginPushRemoteSetEnabled", new JSONObject().put("enabled", "Y"));
		assertEquals("SUCCESS", new JSONObject(call("wn2PluginPushRemoteGetEnabled", new JSONArray())).getString("status"));

		JSONObject notification = new JSONObject().put("cuid", "lee").put("serviceCode", "ALL").put("message", "Hello").put("ext", "{}").put("callback", "onSent");
		assertEquals("PROCESSING", new JSONObject(call("wn2PluginPushRemoteSendNotification", notification)).getString("status"));
		assertEquals("200", awaitBroadcast(".SEND_MESSAGE_COMPLETELED").getStringExtra("RESULT"));
		assertEquals("lee", servers.last("rcv_register_message.ctl").get("CUID"));

		JSONObject read = new JSONObject().put("cuid", "kim").put("callback", "onRead")
				.put("notification", new JSONObject().put("CUID", "kim").put("PSID", "PSID-7").put("SEQNO", "12").toString());
		call("wn2PluginPushRemoteReadNotification", read);
		assertEquals("200", awaitBroadcast(".READ_CONFIRM_COMPLETELED").getStringExtra("RESULT"));
		assertEquals("12", servers.last("rcv_register_send_result.ctl").get("SEQNO"));
	}

	@Test
	public void pageSchedulesListsAndCancelsLocalNotifications() throws Exception {
		JSONObject schedule = new JSONObject().put("message", "Take the key").put("ext", "{}").put("wait", "60000").put("badge", "1").put("icon", "");
		assertEquals("SUCCESS", new JSONObject(call("wn2PluginPushLocalSchedule", schedule)).getString("status"));
		schedule.put("message", "Lock the door");
		assertEquals("SUCCESS", new JSONObject(call("wn2PluginPushLocalSchedule", schedule)).getString("status"));
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Each schedule call adds its own alarm, so two calls give two.
		assertEquals(2, alarms.getScheduledAlarms().size());
		// peekNextScheduledAlarm reads the earliest alarm without taking it off the list, so the
		// counts below still hold.
		Intent due = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MessageArrivedReceiver.class.getName(), due.getComponent().getClassName());
		assertEquals(app.getPackageName() + ".LOCAL_MESSAGE_ARRIVED", due.getAction());

		JSONArray listed = new JSONObject(call("wn2PluginPushLocalNotifications", new JSONObject())).getJSONArray("notifications");
		assertEquals(2, listed.length());
		// Cancelling by the first listed messageUID leaves only the alarm whose JSON carries the
		// second listed message.
		JSONObject cancel = new JSONObject().put("messageUID", listed.getJSONObject(0).getString("messageUID"));
		assertEquals("SUCCESS", new JSONObject(call("wn2PluginPushLocalCancel", cancel)).getString("status"));
		String left = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("JSON");
		assertEquals(listed.getJSONObject(1).getString("MESSAGE"), new JSONObject(left).getString("MESSAGE"));
		cancel.put("messageUID", listed.getJSONObject(1).getString("messageUID"));
		assertEquals("SUCCESS", new JSONObject(call("wn2PluginPushLocalCancel", cancel)).getString("status"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, new JSONObject(call("wn2PluginPushLocalNotifications", new JSONObject())).getJSONArray("notifications").length());
	}

	private void answerEach(String body, String... endpoints) {
		for (String endpoint : endpoints) {
			// Each endpoint gets the same successful reply built by PushServers.ok.
			servers.answers.put(endpoint, PushServers.ok(body));
		}
	}

	@Test
	public void serverRefusalIsReportedAndUnreachableBrokerIsRetriedOnTheAlarm() throws Exception {
		// A reply with RESULT_CODE 1001 is passed on as RESULT, with its RESULT_BODY as
		// RESULT_MSG, and no PSID is stored.
		servers.answers.put("rcv_register_service.ctl", "{\"HEADER\":{\"RESULT_CODE\":\"1001\",\"RESULT_BODY\":\"unknown app\"},\"BODY\":[]}");
		PushManager.getInstance().registerPushService(app);
		Intent done = awaitBroadcast(".REG_PUSHSERVICE_COMPLETELED");
		assertEquals("1001", done.getStringExtra("RESULT"));
		assertEquals("unknown app", done.getStringExtra("RESULT_MSG"));
		assertEquals("", PushManager.getInstance().getPushPsid(app));

		// With the broker down, the start cannot connect and has to leave a restart alarm behind.
		servers.broker.stopServer();
		PushUtils.setStringToStorage("UPNS_PSID", "PSID-7", app);
		PushManager.getInstance().startPushService(app);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		waitFor("the reconnect alarm", () -> restartAlarm(alarms.getScheduledAlarms()) != null && attemptsOver());
		// After a 700 ms pause the connect task is still finished, which shows that no new attempt
		// began without the alarm.
		Thread.sleep(700);
		ShadowLooper.idleMainLooper();
		assertTrue("no new attempt before the alarm", attemptsOver());
		assertFalse(connected());

		servers.startBroker();
		// the system ended the process meanwhile; the alarm starts a new one without the receiver's static state
		ReflectionHelpers.setStaticField(ServiceHandleReceiver.class, "jobDispatcher", null);
		// Sends the alarm's PendingIntent directly, as the alarm would when it goes off.
		restartAlarm(alarms.getScheduledAlarms()).operation.send();
		waitFor("the UPNS connection after the restart", PushLibraryTest::connected);
	}

	private static boolean attemptsOver() {
		// mConnectTask is a static AsyncTask, and FINISHED means the latest connect attempt has
		// ended, whether it connected or not.
		return UPNSJobService.mConnectTask.getStatus() == AsyncTask.Status.FINISHED;
	}

	/**
	 * Returns the first scheduled alarm whose intent action ends in ".RESTART_PUSHSERVICE", or
	 * null when there is none; alarms without an action are skipped.
	 */
	private static ShadowAlarmManager.ScheduledAlarm restartAlarm(List<ShadowAlarmManager.ScheduledAlarm> alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getAction() != null && intent.getAction().endsWith(".RESTART_PUSHSERVICE")) {
				return alarm;
			}
		}
		return null;
	}
}
