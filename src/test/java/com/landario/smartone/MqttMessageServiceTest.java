/*
 * Runs the app's MQTT service against a local broker from PushServers and checks what reaches the
 * page's WebView and the app's broadcasts. Each test first starts the app through AppRunner, so
 * the page's WebView exists before the service is built. It then answers binds to Paho's
 * MqttService with a real instance, so Paho's Android client can connect. startService writes the
 * broker and topic into the hidden_menu preferences before it creates and starts the service. The
 * After step destroys the service if a test left one running, then stops the servers.
 */
package com.landario.smartone;

import static m.client.push.library.PushServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import m.client.push.library.PushServers;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The app's MQTT service: connects to the broker it is given and hands each message to the page. */
@RunWith(RobolectricTestRunner.class)
public class MqttMessageServiceTest {
	private PushServers servers;
	private Application app;
	private WebView webView;
	/**
	 * Null when no service is running; the message test destroys its service itself and clears
	 * this field.
	 */
	private ServiceController<MqttMessageService> service;

	@Before
	public void startApp() throws Exception {
		webView = AppRunner.start().getCurrentMPWebView();
		servers = new PushServers();
		app = RuntimeEnvironment.getApplication();
		// Paho's client binds its MQTT service, which Android would start
		MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
		// Robolectric does not start bound services, so a bind to MqttService is answered with the
		// binder of the instance built here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
	}

	@After
	public void stop() throws Exception {
		if (service != null) {
			service.destroy();
		}
		servers.stop();
	}

	private void startService(String server, String topic) {
		// as exWNStartMqttService does
		app.getSharedPreferences("hidden_menu", 0).edit().putString("mqttServer", server).putString("mqttTopic", topic).commit();
		// The preferences are committed before create, so the service finds the server and topic
		// from its first start command, start id 1.
		service = Robolectric.buildService(MqttMessageService.class).create().startCommand(0, 1);
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		// a copy: the MQTT threads may broadcast meanwhile
		for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
			// The last matching intent wins, so repeated broadcasts yield the newest one; null
			// when none has this action.
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void messageOnTheAppTopicReachesThePageUntilStopped() throws Exception {
		startService(servers.brokerUrl(), "home-12");
		// Nothing is published until the connected broadcast shows that the service reached the
		// broker.
		waitFor("the connection", () -> lastBroadcast(MqttMessageService.ACTION_MQTT_CONNECTED) != null);

		String status = new JSONObject().put("device", "door").put("state", "open").toString();
		org.eclipse.paho.client.mqttv3.MqttClient sender = new org.eclipse.paho.client.mqttv3.MqttClient(servers.brokerUrl(), "gateway", new MemoryPersistence());
		sender.connect();
		// Publishing is repeated until the page gets a script, because the service's subscription
		// may not be in place yet; with QoS 1 and no retain flag, a message sent before it is lost
		// and the next try covers it.
		waitFor("the subscription", () -> {
			try {
				sender.publish("/app/home-12", status.getBytes(), 1, false);
				Thread.sleep(100);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:mqttRecvDataParsing(");
		});
		sender.disconnect();
		// The payload reaches the page quoted as a JavaScript string, so its inner quotes arrive
		// escaped as \".
		assertEquals("javascript:mqttRecvDataParsing(" + JSONObject.quote(status) + ")", shadowOf(webView).getLastLoadedUrl());

		service.destroy();
		// Cleared so the After step does not destroy the service a second time.
		service = null;
		// The sender has already disconnected, so an empty client list shows that destroying the
		// service closed its connection.
		waitFor("the disconnection", () -> servers.broker.listConnectedClients().isEmpty());
	}

	@Test
	public void unreachableBrokerLeavesItDisconnected() throws Exception {
		// The URL still names the broker's port, but nothing answers there.
		servers.broker.stopServer();
		startService(servers.brokerUrl(), "home-12");
		// Gives the MQTT threads time to fail the connection before the main looper runs what they
		// posted.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		// requsetIsConnected starts the service with the connect-state action; Robolectric only
		// records that start, so the loop below hands each such intent to the running service.
		MqttMessageService.requsetIsConnected(app);
		for (Intent started : shadowOf(app).getAllStartedServices()) {
			if (MqttMessageService.ACTION_MQTT_CONNECT_STATE.equals(started.getAction())) {
				service.get().onStartCommand(started, 0, 2);
			}
		}
		// The state query produced a disconnected broadcast, and no connected broadcast was ever
		// sent.
		assertNotNull(lastBroadcast(MqttMessageService.ACTION_MQTT_DISCONNECTED));
		assertNull(lastBroadcast(MqttMessageService.ACTION_MQTT_CONNECTED));
	}
}
