package m.client.push.library;

import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.moquette.broker.Server;
import m.client.push.library.common.PushConstants;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;
import mpush.eclipse.paho.client.mqttv3.MqttException;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The push library's servers on 127.0.0.1: the receiver server (HTTP, answering each ".ctl" request
 * as set) and the UPNS server (an MQTT broker). Also starts the library again empty, as a new
 * process would.
 */
public class PushServers {
	public final HttpServer receiver;
	public Server broker;
	private final int brokerPort;
	/** Each request: its path's last part and its form fields. */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
	public final Map<String, String> answers = new HashMap<>();

	public PushServers() throws Exception {
		resetLibrary();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", exchange -> {
			String endpoint = exchange.getRequestURI().getPath().replaceAll(".*/", "");
			Map<String, String> form = new HashMap<>();
			form.put("endpoint", endpoint);
			for (String pair : read(exchange.getRequestBody()).split("&")) {
				String[] parts = pair.split("=", 2);
				form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
			requests.add(form);
			byte[] answer = answers.getOrDefault(endpoint, ok("[]")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		receiver.start();
		answers.put("asking_authorization.ctl", ok("[{\"AUTHKEY\":\"KEY-1\"}]"));
		answers.put("rcv_register_service.ctl", ok("[{\"PSID\":\"PSID-1\",\"AUTHKEY\":\"KEY-1\"}]"));
		answers.put("rcv_comm_configuration.ctl", ok("{\"RECONNECT_PERIOD\":1,\"KEEPALIVE_PERIOD\":1,\"SERVICE_STOP\":\"N\"}"));
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			brokerPort = free.getLocalPort();
		}
		startBroker();
	}

	/** (Again) an MQTT broker at the same address. */
	public void startBroker() throws java.io.IOException {
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", String.valueOf(brokerPort));
		config.setProperty("websocket_port", "disabled");
		config.setProperty("allow_anonymous", "true");
		config.setProperty("persistence_enabled", "false");
		broker = new Server();
		broker.startServer(config);
	}

	public static String ok(String body) {
		return "{\"HEADER\":{\"RESULT_CODE\":\"0000\",\"RESULT_BODY\":\"\"},\"BODY\":" + body + "}";
	}

	public String receiverUrl() {
		return "http://127.0.0.1:" + receiver.getAddress().getPort() + "/rcv/";
	}

	public String brokerUrl() {
		return "tcp://127.0.0.1:" + brokerPort;
	}

	/** The settings that point the library at these servers. */
	public JSONObject settings() throws Exception {
		return new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", receiverUrl()).put("CUSTOM_UPNS_SERVER_URL", brokerUrl());
	}

	/** The form of the last request to the endpoint, or null. */
	public Map<String, String> last(String endpoint) {
		Map<String, String> found = null;
		for (Map<String, String> request : requests) {
			if (endpoint.equals(request.get("endpoint"))) {
				found = request;
			}
		}
		return found;
	}

	public void stop() throws Exception {
		disconnect();
		receiver.stop(0);
		broker.stopServer();
	}

	/** Runs the main looper until the condition holds (background tasks go on meanwhile). */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	private static void disconnect() {
		try {
			UPNSJobService.stop();
		} catch (MqttException e) {
			UPNSJobService.mConnection = null;
		}
	}

	private static void resetLibrary() throws Exception {
		disconnect();
		set(PushHandler.class, "pushHandlerInstance");
		set(PushHandler.class, "mPushConfigInfo");
		set(PushManager.class, "mPushInstance");
		set(UPNSJobService.class, "mJobService");
		set(UPNSJobService.class, "mPushConfigInfo");
		set(ServiceHandleReceiver.class, "jobDispatcher");
		PushUtils.mHashMap.clear();
		PushConstants.GCM_SENDER_ID = "";
	}

	private static void set(Class<?> klass, String name) throws Exception {
		Field field = klass.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toString("UTF-8");
	}
}
