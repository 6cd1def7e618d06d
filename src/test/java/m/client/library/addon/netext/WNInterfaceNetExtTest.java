/*
 * Checks the net-ext addon's HTTP and FTP transfers against an HttpServer and a FakeFtpServer,
 * both on loopback ports the system picks. Each test starts a transfer through "Native", reads the
 * synchronous status, and waits for the finish callback the addon loads as a javascript: URL. The
 * HTTP handlers keep an upload body, serve a 20000-byte log, or hold a request open on two latches
 * so a test can act mid-transfer. The same log bytes are the FTP server's /data/door.log and the
 * local upload/door.txt, so transferred files are compared against DOOR_LOG.
 */
package m.client.library.addon.netext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The net-ext addon, called by the page through "Native", against HTTP and FTP servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WNInterfaceNetExtTest {
	/**
	 * Refilled from a Random seeded with 7 before each test, so its 20000 bytes are the same on
	 * every run.
	 */
	private static final byte[] DOOR_LOG = new byte[20000];

	private WebView webView;
	private InterfaceJavascript nativeObject;
	private HttpServer http;
	private FakeFtpServer ftp;
	private FileSystem ftpFiles;
	/**
	 * Written by a server thread and read by the test thread.
	 */
	private volatile byte[] uploaded;
	/**
	 * The slow handlers count this down once the request has arrived, and then wait on
	 * slowRelease, so a test can act while the transfer hangs.
	 */
	private final CountDownLatch slowArrived = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);

	@Before
	public void startAppAndServers() throws Exception {
		new Random(7).nextBytes(DOOR_LOG);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of threads, so a handler waiting on the latch does not stop other requests from
		// being served.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/upload", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			uploaded = body.toByteArray();
			reply(exchange, "{\"saved\":\"Y\"}".getBytes(StandardCharsets.UTF_8));
		});
		http.createContext("/slowUpload", exchange -> {
			exchange.getRequestBody().transferTo(new ByteArrayOutputStream());
			slowArrived.countDown();
			try {
				// Waits at most 30 seconds, so a test that never releases the latch cannot hold a
				// server thread for good.
				slowRelease.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, then answers anyway.
				Thread.currentThread().interrupt();
			}
			reply(exchange, "{\"saved\":\"Y\"}".getBytes(StandardCharsets.UTF_8));
		});
		http.createContext("/files/door.bin", exchange -> reply(exchange, DOOR_LOG));
		http.createContext("/slow.bin", exchange -> {
			slowArrived.countDown();
			try {
				slowRelease.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Closes the exchange without sending any response.
			exchange.close();
		});
		http.start();

		ftpFiles = new UnixFakeFileSystem();
		ftpFiles.add(new DirectoryEntry("/data"));
		FileEntry log = new FileEntry("/data/door.log");
		log.setContents(DOOR_LOG);
		ftpFiles.add(log);
		ftp = new FakeFtpServer() {
			{
				// The initializer swaps the socket factory, so the control port listens on
				// loopback only, with a backlog of 50.
				serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			}
		};
		// Port 0 picks a free port; getServerControlPort gives the real one once started.
		ftp.setServerControlPort(0);
		// Login home with password secret, whose home folder is /data.
		ftp.addUserAccount(new UserAccount("home", "secret", "/data"));
		ftp.setFileSystem(ftpFiles);
		ftp.start();

		BaseActivity page = AppRunner.start();
		webView = page.getCurrentMPWebView();
		nativeObject = (InterfaceJavascript) shadowOf(webView).getJavascriptInterface("Native");
		// The local file that upload requests name as "upload/door.txt".
		File upload = new File(CommonLibHandler.getInstance().g_strRootDir, "upload/door.txt");
		upload.getParentFile().mkdirs();
		Files.write(upload.toPath(), DOOR_LOG);
	}

	@After
	public void stopServers() {
		// Releases the latch first, so a handler still waiting on it returns before the servers
		// stop.
		slowRelease.countDown();
		http.stop(0);
		ftp.stop();
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] answer) throws java.io.IOException {
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private String httpUrl(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	/**
	 * Loading about:blank first clears the last URL, so an earlier call's callback cannot be taken
	 * for this one's; only the synchronous status is returned.
	 */
	private String call(String function, JSONObject argument) throws Exception {
		webView.loadUrl("about:blank");
		String answer = nativeObject.wnCommonInterface(function, new JSONArray().put(argument.toString()).toString());
		ShadowLooper.idleMainLooper();
		return new JSONObject(answer).getString("status");
	}

	/** The argument of the page's finish callback, once it came (five seconds at most). */
	private JSONObject finished(String callback) throws InterruptedException, org.json.JSONException {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			String url = shadowOf(webView).getLastLoadedUrl();
			if (url != null && url.startsWith("javascript:" + callback + "(")) {
				// Skips "javascript:" (11 characters), the name and "(", and drops the last two
				// characters; for "javascript:onFtp({…});" the name has 5 characters, so the text
				// runs from 17 to before ");".
				return new JSONObject(url.substring(callback.length() + 12, url.length() - 2));
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no call of " + callback + ", last: " + shadowOf(webView).getLastLoadedUrl());
	}

	private JSONObject upload(String url) throws Exception {
		// A single file part named "log", with its path relative to the root folder.
		JSONArray files = new JSONArray().put(new JSONObject().put("name", "log").put("localpath", "upload/door.txt").put("mimetype", "DEFAULT"));
		// headers, parameters and files are JSON strings within the request.
		return new JSONObject().put("url", url).put("headers", "{}").put("parameters", "{\"dong\":\"101\"}")
				.put("files", files.toString()).put("timeout", "5000").put("encoding", "UTF-8").put("progress", "onProgress")
				.put("finish", "onUpload").put("isAsync", "Y").put("useIndicator", "N");
	}

	private JSONObject download(String url) throws Exception {
		return new JSONObject().put("url", url).put("directory", "download").put("method", "GET").put("headers", "{}")
				.put("parameters", "{}").put("timeout", "5000").put("isOverwrite", "Y").put("finish", "onDownload")
				.put("progress", "onProgress").put("useIndicator", "N");
	}

	/**
	 * connectionInfo and the entry under key are JSON strings; key is "files" for transfers and
	 * "path" for a listing.
	 */
	private JSONObject ftp(String password, int port, String key, JSONObject files) throws Exception {
		JSONObject connection = new JSONObject().put("host", "127.0.0.1").put("username", "home").put("password", password)
				.put("port", String.valueOf(port));
		return new JSONObject().put("connectionInfo", connection.toString()).put(key, files.toString()).put("progress", "onProgress")
				.put("finish", "onFtp").put("willWaitResult", "TRUE");
	}

	private JSONObject ftpUpload(String password, int port) throws Exception {
		JSONArray files = new JSONArray().put(new JSONObject().put("localpath", "upload/door.txt").put("targetdir", "/data")
				.put("targetname", "sent.log"));
		return ftp(password, port, "files", new JSONObject().put("files", files));
	}

	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void httpUploadSendsTheFileAndItsParameters() throws Exception {
		assertEquals("PROCESSING", call("wn2NetHttpFileUpload", upload(httpUrl("/upload"))));
		JSONObject result = finished("onUpload");
		assertEquals("SUCCESS", result.getString("status"));
		assertEquals("{\"saved\":\"Y\"}", result.getString("body"));
		// ISO-8859-1 turns each byte into one character, so the random log bytes survive as a
		// String and contains compares raw bytes.
		String body = new String(uploaded, StandardCharsets.ISO_8859_1);
		// The multipart part holding the dong parameter.
		assertTrue(body.contains("name=\"dong\"\r\n\r\n101\r\n"));
		assertTrue(body.contains(new String(DOOR_LOG, StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void httpUploadCancelledByTheUserIsNotReportedAsSaved() throws Exception {
		// Stored before the call, so the indicator dialog that useIndicator shows can be
		// cancelled.
		CommonLibUtil.setVariableToStorage("FILE_UPLOAD_PROGRESS_CANCELABLE", "true", webView.getContext());
		call("wn2NetHttpFileUpload", upload(httpUrl("/slowUpload")).put("useIndicator", "Y"));
		// Waits until the server has read the whole body, so the cancel comes while the upload
		// waits for its answer.
		assertTrue(slowArrived.await(5, TimeUnit.SECONDS));
		ShadowDialog.getLatestDialog().cancel();
		// Released only after the cancel; the server still answers saved, yet the page must get
		// FAIL.
		slowRelease.countDown();
		assertEquals("FAIL", finished("onUpload").getString("status"));
	}

	@Test
	public void httpDownloadSavesTheFile() throws Exception {
		// The query string is not kept in the saved file's name, which stays door.bin.
		assertEquals("PROCESSING", call("wn2NetHttpFileDownload", download(httpUrl("/files/door.bin?v=1"))));
		JSONObject result = finished("onDownload");
		assertEquals("SUCCESS", result.getString("status"));
		File saved = new File(result.getJSONObject("fileInfo").getString("source"));
		assertEquals("door.bin", saved.getName());
		assertArrayEquals(DOOR_LOG, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void httpDownloadCancelStopsTheTransfer() throws Exception {
		call("wn2NetHttpFileDownload", download(httpUrl("/slow.bin")));
		assertTrue(slowArrived.await(5, TimeUnit.SECONDS));
		// Cancelled by the same url while the handler is still holding the request; the page then
		// gets FAIL with status code -1.
		assertEquals("SUCCESS", call("wn2NetHttpFileTransCancel", new JSONObject().put("url", httpUrl("/slow.bin"))));
		JSONObject result = finished("onDownload");
		assertEquals("FAIL", result.getString("status"));
		assertEquals(-1, result.getInt("statusCode"));
	}

	@Test
	public void ftpUploadStoresTheFile() throws Exception {
		assertEquals("PROCESSING", call("wn2NetFtpFileUpload", ftpUpload("secret", ftp.getServerControlPort())));
		assertEquals("SUCCESS", finished("onFtp").getString("status"));
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		((FileEntry) ftpFiles.getEntry("/data/sent.log")).createInputStream().transferTo(stored);
		assertArrayEquals(DOOR_LOG, stored.toByteArray());
	}

	@Test
	public void ftpDownloadSavesTheServerFile() throws Exception {
		JSONObject files = new JSONObject().put("localpath", "ftp").put("serverfiles", new JSONArray().put("/data/door.log"));
		assertEquals("PROCESSING", call("wn2NetFtpFileDownload", ftp("secret", ftp.getServerControlPort(), "files", files)));
		assertEquals("SUCCESS", finished("onFtp").getString("status"));
		// The local path "ftp" is expected to end up in this folder of external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/test/ftp/door.log");
		assertArrayEquals(DOOR_LOG, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void ftpListReadsTheServerDirectory() throws Exception {
		JSONObject path = new JSONObject().put("serverpath", "/data");
		assertEquals("PROCESSING", call("wn2NetFtpListDownload", ftp("secret", ftp.getServerControlPort(), "path", path)));
		JSONObject result = finished("onFtp");
		assertEquals("SUCCESS", result.getString("status"));
		JSONObject entry = result.getJSONArray("list").getJSONObject(0);
		// The only entry is the log file, with its 20000 bytes.
		assertEquals("door.log FILE 20000", entry.getString("name") + " " + entry.getString("type") + " " + entry.getLong("size"));
	}

	@Test
	public void unreachableServersAndAWrongLoginFail() throws Exception {
		int closed = closedPort();
		call("wn2NetHttpFileUpload", upload("http://127.0.0.1:" + closed + "/upload"));
		assertEquals("Error Type: FILE_UPLOAD_ERROR", finished("onUpload").getString("error"));

		call("wn2NetHttpFileDownload", download("http://127.0.0.1:" + closed + "/files/door.bin"));
		// A refused connection gives status code -1.
		assertEquals(-1, finished("onDownload").getInt("statusCode"));

		call("wn2NetFtpFileUpload", ftpUpload("secret", closed));
		assertEquals("FTP_FILE_UPLOAD_ERROR", finished("onFtp").getString("status"));

		call("wn2NetFtpFileUpload", ftpUpload("wrong", ftp.getServerControlPort()));
		// A wrong password fails with the same status as a closed port, and no file is stored on
		// the server.
		assertEquals("FTP_FILE_UPLOAD_ERROR", finished("onFtp").getString("status"));
		assertTrue(ftpFiles.getEntry("/data/sent.log") == null);
	}
}
