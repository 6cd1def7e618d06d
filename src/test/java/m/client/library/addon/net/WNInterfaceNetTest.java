/*
 * Checks the net addon against an HttpServer started on a free loopback port before each test,
 * with the app's "SERVER" entry pointed at it. The server's single handler stores each request as
 * one line plus its Cookie header, and every answer sets a new session cookie numbered by the
 * request count. It answers with a JSON state when status is 200, or with "busy" for any other
 * code. Tests call functions through "Native" with an array of string arguments, then poll the
 * WebView's last loaded URL for the script the addon sends back.
 */
package m.client.library.addon.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The net addon, called by the page through "Native", against the app's server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WNInterfaceNetTest {
	private WebView webView;
	private InterfaceJavascript nativeObject;
	private HttpServer server;
	/** "METHOD path Content-Type X-Home body" of each request the server got. */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/** the Cookie header of each request, "" for none; each answer starts a session */
	private final List<String> cookies = new CopyOnWriteArrayList<String>();
	/**
	 * The code every answer uses; a test sets it before calling, and any value but 200 also
	 * switches the body to "busy".
	 */
	private int status = 200;

	@Before
	public void startAppAndServer() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The body is read in full before it is recorded and answered.
			in.transferTo(body);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("X-Home")
					+ " " + body.toString("UTF-8"));
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			cookies.add(cookie == null ? "" : cookie);
			// The number is the count of requests so far, so the first answer sets s1 and the
			// second s2.
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s" + cookies.size() + "; Path=/");
			byte[] answer = (status == 200 ? "{\"state\":\"on\"}" : "busy").getBytes(StandardCharsets.UTF_8);
			// The length is known before the body is written, so it is sent as the content length.
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();

		BaseActivity page = AppRunner.start();
		webView = page.getCurrentMPWebView();
		nativeObject = (InterfaceJavascript) shadowOf(webView).getJavascriptInterface("Native");
		// Set after the app starts, so requests naming "SERVER" go to this test server's port.
		CommonLibHandler.getInstance().getSelectedNetInfo("SERVER").put("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Every argument is sent as its string form, JSON objects included; with no arguments the
	 * array is "[]".
	 */
	private String call(String function, Object... arguments) {
		JSONArray array = new JSONArray();
		for (Object argument : arguments) {
			array.put(argument.toString());
		}
		String answer = nativeObject.wnCommonInterface(function, array.toString());
		// Runs work the call posted to the main thread before the answer is returned.
		ShadowLooper.idleMainLooper();
		return answer;
	}

	/** The last script the page got once it holds the text, or fails after five seconds. */
	private String scriptWith(String text) throws InterruptedException {
		// About five seconds: 500 rounds of 10 ms.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			String url = shadowOf(webView).getLastLoadedUrl();
			if (url != null && url.contains(text)) {
				return url;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no script with " + text + ", last: " + shadowOf(webView).getLastLoadedUrl());
	}

	/**
	 * The data field is a JSON string: reqHeader is expected to go out as request headers and
	 * reqBody as the body, as the recorded line below shows.
	 */
	private JSONObject request(String server, String userData) throws Exception {
		JSONObject data = new JSONObject().put("reqHeader", new JSONObject().put("X-Home", "101"))
				.put("reqBody", new JSONObject().put("dong", "101"));
		return new JSONObject().put("server", server).put("path", "iot/status").put("method", "POST")
				.put("success", "onStatus").put("error", "onError").put("data", data.toString()).put("isEncrypt", "N")
				.put("isIndicator", "N").put("indicatorMessage", "").put("isDummy", "N").put("isCancelable", "N")
				.put("tagId", "tag7").put("timeout", "5000").put("userData", userData).put("href", "");
	}

	@Test
	public void httpSendAnswerReachesThePageWithTagAndUserData() throws Exception {
		assertEquals("PROCESSING", new JSONObject(call("wn2NetHttpSend", request("SERVER", "{\"room\":\"A\"}"))).getString("status"));
		String script = scriptWith("WNResponseJsonDataFromServer(");
		// The script passes the callback name bare, then the server's body, the tag and the
		// userData as JSON strings.
		assertTrue(script, script.contains(", onStatus, " + JSONObject.quote("{\"state\":\"on\"}") + ", \"tag7\", "
				+ JSONObject.quote("{\"room\":\"A\"}") + ")"));
		// The recorded line shows the path joined to the server URL, the header X-Home 101, and
		// only reqBody as the body.
		assertEquals("POST /iot/status application/json; charset=UTF-8 101 {\"dong\":\"101\"}", requests.get(0));
	}

	@Test
	public void failedRequestsReachThePageErrorCallbacks() throws Exception {
		status = 500;
		call("wn2NetHttpSend", request("SERVER", "{\"errorHandler\":\"onFail\"}"));
		// The errorHandler in userData names the function that gets the status code and the
		// server's text.
		assertEquals("javascript:onFail('500', 'busy');", scriptWith("onFail("));

		int closed;
		// The socket is closed on leaving the block, so the port it had is left with nothing
		// listening.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		// retargetUrl sends this request to the closed port instead of the server's, and the page
		// is expected to get code 9997.
		call("wn2NetHttpSend", request("SERVER", "{\"errorHandler\":\"onDown\"}").put("retargetUrl", "http://127.0.0.1:" + closed + "/iot"));
		assertTrue(scriptWith("onDown(").startsWith("javascript:onDown('9997', '"));

		// An unknown server name goes to the common error script with code -1 and the not-found
		// message, and nothing is sent.
		call("wn2NetHttpSend", request("NOWHERE", "{}"));
		assertTrue(scriptWith("CBCommonNetworkHandlingError(").startsWith("javascript:CBCommonNetworkHandlingError('', '-1', '', '"
				+ CommonLibUtil.getResourceString(webView.getContext(), "mp_cannot_find_server_name")));
		// Only the request answered with 500 reached the server.
		assertEquals(1, requests.size());
	}

	@Test
	public void socketSendPostsToTheServerAndAnswersThePage() throws Exception {
		JSONObject send = new JSONObject().put("server", "SERVER").put("trcode", "iot/socket").put("success", "onSocket")
				.put("data", "{\"reqHeader\":{},\"reqBody\":{\"open\":\"Y\"}}").put("templeteData", "").put("isEncrypt", "N")
				.put("isIndicator", "N").put("indicatorMessage", "").put("isDummy", "N").put("isCancelable", "N")
				.put("tagId", "s1").put("userData", "{}");
		call("wn2NetSocketSend", send);
		assertTrue(scriptWith("WNResponseJsonDataFromServer(").contains(", onSocket, "));
		assertEquals("POST /iot/socket application/json; charset=UTF-8 null {\"open\":\"Y\"}", requests.get(0));
	}

	@Test
	public void cookieClearEndsTheSession() throws Exception {
		for (String step : new String[] {"login", "before"}) {
			call("wn2NetHttpSend", request("SERVER", "{\"step\":\"" + step + "\"}"));
			// Each request waits for its own script before the next, so the cookie order is fixed.
			scriptWith(step);
		}
		// The second request carries the session cookie the first answer set.
		assertTrue(cookies.get(1), cookies.get(1).contains("JSESSIONID=s1"));
		// An extra cookie set straight into the manager, to show clearing removes it as well.
		CookieManager.getInstance().setCookie("http://127.0.0.1/", "sid=42");
		assertEquals("SUCCESS", new JSONObject(call("wn2NetCookieClear")).getString("status"));
		assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
		call("wn2NetHttpSend", request("SERVER", "{\"step\":\"after\"}"));
		scriptWith("after");
		// After clearing, the third request sends no cookie at all.
		assertEquals("", cookies.get(2));
	}

	@Test
	public void resourceUpdateStopsAtTheLicenceCheck() throws Exception {
		call("wn2NetResUpdate");
		// With no licence, updating stops with LICENSE_IS_NOT_EXISTENCE and an empty object,
		// before any request.
		assertEquals("javascript:CBUpdateResourceFiles('LICENSE_IS_NOT_EXISTENCE', JSON.parse(\"{}\"));",
				scriptWith("CBUpdateResourceFiles("));
		assertTrue(requests.isEmpty());

		CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION", "1.3", webView.getContext());
		// Resetting sets the stored version from 1.3 back to 1.0.
		call("wnResetResourceVersion");
		assertEquals("1.0", CommonLibUtil.getConfigInfomation("CF_CURRENT_VERSION", webView.getContext()));
	}
}
