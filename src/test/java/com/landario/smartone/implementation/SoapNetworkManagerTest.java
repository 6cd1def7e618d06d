/*
 * Tests the static calls of SoapNetworkManager against a local HTTP server on /ces/ces.php. The
 * server records each request's SOAPAction header and body in requests and replies with the
 * current answer and status. soapEMS and soapElevator report through a javascript: callback loaded
 * into the page's web view, which nextScript polls for while idling the main looper. soapClog
 * reports to the static native listener instead, and stop clears that listener after each test.
 * Failure cases cover an empty response element, a SOAP fault sent with status 500, and a port
 * with no server.
 */
package com.landario.smartone.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.landario.smartone.AppRunner;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.view.MainActivity;

/** SOAP calls (EMS, elevator, phone book) against a SOAP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SoapNetworkManagerTest {
	/**
	 * %s takes the body element; every test builds its answer from this envelope.
	 */
	private static final String ENVELOPE = "<?xml version=\"1.0\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<S:Body>%s</S:Body></S:Envelope>";

	private HttpServer server;
	private String url;
	private volatile int status = 200;
	/**
	 * Each test sets the answer before its request. It is volatile, like status, because the
	 * server's handler thread reads both.
	 */
	private volatile String answer;
	/**
	 * Holds each request as "SOAPAction body". Tests poll it after the callback has arrived.
	 */
	private final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(4);
	private MainActivity page;
	private WebView webView;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ces/ces.php", exchange -> {
			// The request is recorded before the response is sent, so by the time a callback
			// reports, the request is already in the queue.
			requests.add(exchange.getRequestHeaders().getFirst("SOAPAction") + " " + read(exchange.getRequestBody()));
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ces/ces.php";
		page = AppRunner.start();
		webView = page.getWebView();
	}

	@After
	public void stop() {
		server.stop(0);
		// The listener is static, so clearing it keeps one test's listener from catching another
		// test's result.
		SoapNetworkManager.setNativeListener(null);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Drains the request body until the stream ends before the server answers.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	/** The page's next callback script, with the \\uXXXX escapes of its arguments decoded. */
	private String nextScript(String function) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			String script = shadowOf(webView).getLastLoadedUrl();
			if (script != null && script.startsWith("javascript:" + function)) {
				StringBuilder decoded = new StringBuilder();
				for (int i = 0; i < script.length(); i++) {
					if (script.startsWith("\\u", i)) {
						decoded.append((char) Integer.parseInt(script.substring(i + 2, i + 6), 16));
						i += 5;
					} else {
						decoded.append(script.charAt(i));
					}
				}
				return decoded.toString();
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no call of " + function + ", last: " + shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void emsCallAnswerReachesThePage() throws Exception {
		answer = String.format(ENVELOPE, "<ns1:callEDSResponse xmlns:ns1=\"urn:ces\"><return>EMS 7 OK</return></ns1:callEDSResponse>");
		SoapNetworkManager.soapEMS(page, "callEDS", url, "urn:ces", "urn:ces#callEDS", "101#1203");
		assertEquals("javascript:onSoapEMSComplete('success','EMS 7 OK')", nextScript("onSoapEMSComplete"));
		String request = requests.poll(1, TimeUnit.SECONDS);
		// The SOAPAction header arrives in double quotes, followed by a space and the request
		// body.
		assertTrue(request, request.startsWith("\"urn:ces#callEDS\" "));
		assertTrue(request, request.contains("<n0:callEDS xmlns:n0=\"urn:ces\""));
		// The parameter "101#1203" is sent whole, as one call-val string.
		assertTrue(request, request.contains("<call-val i:type=\"d:string\">101#1203</call-val>"));
	}

	@Test
	public void elevatorStatusReachesThePageAsJson() throws Exception {
		answer = String.format(ENVELOPE, "<ns1:getEvStatusResponse xmlns:ns1=\"urn:ev\"><return><item><carFloor>12</carFloor>"
				+ "<isBasement>N</isBasement><carDirection>1</carDirection><evStatus>0</evStatus><callUp>1</callUp>"
				+ "<callDown>0</callDown></item></return></ns1:getEvStatusResponse>");
		// For getEvStatus-test the callback is onSoapGetEVStatusTestComplete. The single <item>
		// reaches it as a JSON object whose values stay strings, so carFloor is "12".
		SoapNetworkManager.soapElevator(page, "getEvStatus-test", url, "urn:ev", "", "10.1.2.3", -1, -1, 1);
		String script = nextScript("onSoapGetEVStatusTestComplete");
		assertTrue(script, script.startsWith("javascript:onSoapGetEVStatusTestComplete('success','{"));
		JSONObject status = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
		assertEquals("12", status.getString("carFloor"));
		assertEquals("1", status.getString("callUp"));
		String request = requests.poll(1, TimeUnit.SECONDS);
		// The ip goes out as a string, and the last argument, 1, goes out as the isWallPad int.
		assertTrue(request, request.contains("<ip i:type=\"d:string\">10.1.2.3</ip><isWallPad i:type=\"d:int\">1</isWallPad>"));
	}

	@Test
	public void phoneBookRequestAnswersTheNativeListener() throws Exception {
		answer = String.format(ENVELOPE, "<ns1:callEDSResponse xmlns:ns1=\"urn:ces\"><return>g#0101#Guard A$g#0102#Guard B</return></ns1:callEDSResponse>");
		BlockingQueue<String> results = new ArrayBlockingQueue<String>(1);
		SoapNetworkManager.setNativeListener((status, msg) -> results.add(status + " " + msg));
		// soapClog takes no page, and each element of its parameter array goes out as its own
		// call-val, in order.
		SoapNetworkManager.soapClog("callEDS", url, "urn:ces", "", new String[] {"guardID", "101", "1203"});
		// The listener receives the status and the raw <return> text.
		assertEquals("success g#0101#Guard A$g#0102#Guard B", results.poll(5, TimeUnit.SECONDS));
		String request = requests.poll(1, TimeUnit.SECONDS);
		assertTrue(request, request.contains("<call-val i:type=\"d:string\">guardID</call-val>"
				+ "<call-val i:type=\"d:string\">101</call-val><call-val i:type=\"d:string\">1203</call-val>"));
	}

	@Test
	public void failuresReachThePageAndTheListenerAsFail() throws Exception {
		// an answer without a value
		answer = String.format(ENVELOPE, "<ns1:callEDSResponse xmlns:ns1=\"urn:ces\"/>");
		// A response element with no <return> gives 'fail' with an empty message.
		SoapNetworkManager.soapEMS(page, "callEDS", url, "urn:ces", "", "x");
		assertEquals("javascript:onSoapEMSComplete('fail','')", nextScript("onSoapEMSComplete"));
		answer = String.format(ENVELOPE, "<ns1:getEvStatusResponse xmlns:ns1=\"urn:ev\"/>");
		SoapNetworkManager.soapElevator(page, "getEvStatus-test", url, "urn:ev", "", "10.1.2.3", -1, -1, 1);
		assertEquals("javascript:onSoapGetEVStatusTestComplete('fail','')", nextScript("onSoapGetEVStatusTestComplete"));
		// a SOAP fault
		status = 500;
		answer = String.format(ENVELOPE, "<S:Fault><faultcode>S:Server</faultcode><faultstring>no guard</faultstring></S:Fault>");
		SoapNetworkManager.soapEMS(page, "callEDS", url, "urn:ces", "", "x");
		// After a fault the message starts with "1 " and includes faultstring=no guard.
		String script = nextScript("onSoapEMSComplete('fail','1 ");
		assertTrue(script, script.contains("faultstring=no guard"));
		// the server down
		int closedPort;
		// The socket closes when the try block ends, so nothing listens on that port and the
		// connection below fails.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		String downUrl = "http://127.0.0.1:" + closedPort + "/ces/ces.php";
		SoapNetworkManager.soapElevator(page, "setEvStatus-test", downUrl, "urn:ev", "", "10.1.2.3", -1, 2, 1);
		// A refused connection also reports 'fail', with a message starting "1 : ".
		assertTrue(nextScript("onSoapSetEvStatusTestComplete").startsWith("javascript:onSoapSetEvStatusTestComplete('fail','1 : "));
		BlockingQueue<String> results = new ArrayBlockingQueue<String>(1);
		SoapNetworkManager.setNativeListener((result, msg) -> results.add(result));
		// With a null parameter array and the server down, the listener still receives "fail".
		SoapNetworkManager.soapClog("callEDS", downUrl, "urn:ces", "", null);
		assertEquals("fail", results.poll(5, TimeUnit.SECONDS));
	}
}
