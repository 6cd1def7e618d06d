/*
 * Tests the call-log screen against a local SQLite log, recording files on mounted external
 * storage, and an HTTP server that answers the phone-book SOAP request. Setup resets the SDK
 * shadow and the static managers, starts the server on a free port, and points center_ip at it
 * along with the unit's dong and ho. It then opens the log database, which stop closes again.
 * Tests fill the log through CLogDBManager, open the screen and read rows through list. list must
 * be called again after any change so the ListView's children match the adapter.
 */
package com.landario.mobile.clog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.britedor.alllink.ShadowAllLinkClientSdk;
import com.landario.mobile.call.InCallActivity;
import com.landario.mobile.call.OutgoingCallActivity;
import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.service.CallNotiManager;
import com.landario.mobile.call.service.CallService;
import com.landario.mobile.call.tools.FileManager;
import com.landario.mobile.clog.list.data.CLogListData;
import com.landario.mobile.database.CLogDBManager;
import com.landario.smartone.R;
import com.landario.smartone.implementation.SoapNetworkManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The call-log screen: the local call log, selection and deletion, recordings, and the phone book. */
@RunWith(RobolectricTestRunner.class)
public class CLogActivityTest {
	/**
	 * SOAP reply template; %s receives phoneBook as the return text of callEDSResponse.
	 */
	private static final String ANSWER = "<?xml version=\"1.0\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<S:Body><ns1:callEDSResponse xmlns:ns1=\"urn:ces\"><return>%s</return></ns1:callEDSResponse></S:Body></S:Envelope>";

	private HttpServer server;
	/**
	 * Set by tests and read on the server's handler thread, hence volatile.
	 */
	private volatile String phoneBook = "";
	/**
	 * A zero count lets the handler answer at once. A test that needs the reply held back swaps in
	 * a latch of 1 and counts it down later; the handler waits at most 5 s either way.
	 */
	private volatile CountDownLatch answerGate = new CountDownLatch(0);
	/**
	 * Request bodies are added from the handler thread, so the list is synchronized.
	 */
	private final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());
	private Context context;

	@Before
	public void start() throws Exception {
		ShadowAllLinkClientSdk.reset();
		ReflectionHelpers.setStaticField(AllLinkManager.class, "mManager", null);
		ReflectionHelpers.setStaticField(CallNotiManager.class, "callNotimanager", null);
		ReflectionHelpers.setStaticField(CLogDBManager.class, "manager", null);
		context = RuntimeEnvironment.getApplication();
		// Port 0 binds a free port, which center_ip then carries as host:port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ces/ces.php", exchange -> {
			// The body is recorded before the gate, so a test can inspect the request even while
			// the reply is held.
			requests.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			try {
				answerGate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = String.format(ANSWER, phoneBook).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// the complex's server, as the call-service start stores it, points at the test's SOAP server
		context.getSharedPreferences("call_info", 0).edit().putString("center_ip", "127.0.0.1:" + server.getAddress().getPort())
				.putString("g_dong", "101").putString("g_ho", "1203").commit();
		// Mounted external storage lets the recording files be created under FileManager's save
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CLogDBManager.getInst().open(context);
	}

	@After
	public void stop() {
		server.stop(0);
		CLogDBManager.getInst().close();
		// Resets the static native listener so nothing set during one test reaches the next.
		SoapNetworkManager.setNativeListener(null);
	}

	private Activity openCallLog() {
		return Robolectric.buildActivity(CLogActivity.class, new Intent(context, CLogActivity.class)).setup().get();
	}

	private static ListView list(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.setting_calllog_listview);
		// populateItems creates the child views from the adapter; without it, getChildAt has no
		// rows to return.
		shadowOf(list).populateItems();
		return list;
	}

	private static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static void tapRow(ListView list, int row) {
		// The click goes to the row's own layout; repopulating afterwards picks up any selection
		// change.
		list.getChildAt(row).findViewById(R.id.clog_list_row_layout).performClick();
		shadowOf(list).populateItems();
	}

	private int storedRows() {
		try (Cursor cursor = CLogDBManager.getInst().getAllColumns()) {
			return cursor.getCount();
		}
	}

	/** Stores a received call from the door, with its recording, and a later missed call from the lobby. */
	private static File storeRecordedCallAndMissedCall() throws Exception {
		// The two calls fall on different days and the missed call is the later one, so it lists
		// first.
		CLogDBManager.getInst().insertColumn(CLogListData.CALL_TYPE_RECEIVED, "Door", "2026/12/01 13:30:00");
		CLogDBManager.getInst().insertColumn(CLogListData.CALL_TYPE_MISSED, "Lobby", "2026/12/02 08:05:00");
		// The recording belongs to the received call. Its path joins the save directory, the path
		// CLogListData derives from that call's timestamp, and .mp4.
		File recording = new File(FileManager.getSaveDir() + CLogListData.getFilePath("2026/12/01 13:30:00") + ".mp4");
		recording.getParentFile().mkdirs();
		// createNewFile returns false when the file already exists, so a leftover file fails the
		// test here.
		assertTrue(recording.createNewFile());
		return recording;
	}

	@Test
	public void callLogListsNewestFirstAndPlaysARecording() throws Exception {
		File recording = storeRecordedCallAndMissedCall();
		Activity screen = openCallLog();
		ListView list = list(screen);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Lobby", rowText(list, 0, R.id.clog_list_row_name));
		// Times are shown on a 12-hour clock with an AM or PM prefix: 08:05 becomes AM 08:05 and
		// 13:30 becomes PM 01:30.
		assertEquals("AM 08:05", rowText(list, 0, R.id.clog_list_row_time));
		// Row 1 starts a new day, so it carries that day as a subtitle.
		assertEquals("2026/12/01", rowText(list, 1, R.id.clog_list_sub_title_text));
		assertEquals("PM 01:30", rowText(list, 1, R.id.clog_list_row_time));
		// The check view is visible on the row that has a recording.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.clog_list_row_check_view).getVisibility());
		tapRow(list, 1);
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(recording.getPath(), play.getData().getPath());
		assertEquals("video/*", play.getType());
	}

	@Test
	public void selectedRowsAreDeletedWithTheirRecordings() throws Exception {
		CLogDBManager.getInst().insertColumn(CLogListData.CALL_TYPE_TRANSMIT, "Guard", "2026/12/01 09:00:00");
		File recording = storeRecordedCallAndMissedCall();
		Activity screen = openCallLog();
		// The right-hand button switches the list into selection mode, where taps select rows
		// instead of opening them.
		screen.findViewById(R.id.btn_clog_right).performClick();
		ListView list = list(screen);
		// Newest first, rows 0 and 1 are Lobby and Door, which leaves the older Guard row;
		// deleting Door also removes its recording.
		tapRow(list, 0);
		tapRow(list, 1);
		assertEquals("Selected: 2 rows", ((TextView) screen.findViewById(R.id.clog_selected_title)).getText().toString());
		screen.findViewById(R.id.clog_selected_ok).performClick();
		assertEquals(1, storedRows());
		assertFalse(recording.exists());
		list = list(screen);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Guard", rowText(list, 0, R.id.clog_list_row_name));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.clog_normal_mode).getVisibility());
	}

	@Test
	public void emptyLogAndSelectAll() {
		CLogDBManager.getInst().insertColumn(CLogListData.CALL_TYPE_MISSED, "Lobby", "2026/12/02 08:05:00");
		Activity screen = openCallLog();
		screen.findViewById(R.id.btn_clog_right).performClick();
		// Select all with a single row selects 1, and confirming empties both the database and the
		// list.
		screen.findViewById(R.id.clog_selected_all_check).performClick();
		assertEquals("Selected: 1 rows", ((TextView) screen.findViewById(R.id.clog_selected_title)).getText().toString());
		screen.findViewById(R.id.clog_selected_ok).performClick();
		assertEquals(0, storedRows());
		assertEquals(0, list(screen).getAdapter().getCount());
		// the call end broadcast reloads the (now empty) log
		context.sendBroadcast(new Intent("com.landario.mobile.call.CALL_STATE_TRIDEL").putExtra("call_state", 4));
		ShadowLooper.idleMainLooper();
		assertEquals(0, list(screen).getAdapter().getCount());
	}

	@Test
	public void phoneBookListsTheServersEntriesAndATapCalls() throws Exception {
		// Entries are separated by $ and fields by #; the asserts show these give two rows, Guard
		// A and then Guard B.
		phoneBook = "g#0101#Guard A$g#0102#Guard B";
		// Holds the reply so that the phone-book tab is on screen, with an empty list, before any
		// entries arrive.
		answerGate = new CountDownLatch(1);
		Activity screen = openCallLog();
		screen.findViewById(R.id.clog_main_sub_menu_2).performClick();
		ShadowLooper.idleMainLooper();
		list(screen);
		// the server answers once the phone book is on screen
		answerGate.countDown();
		ListView list = (ListView) screen.findViewById(R.id.setting_calllog_listview);
		// The reply is parsed off the main thread, so this polls every 10 ms for up to 5 s until
		// both entries are in the adapter.
		for (long end = System.currentTimeMillis() + 5000; list.getAdapter().getCount() < 2 && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		list = list(screen);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Guard B", rowText(list, 1, R.id.clog_list_row_name));
		// The request names guardID and carries the dong and ho from call_info, each as a SOAP
		// string value.
		assertTrue(requests.get(0), requests.get(0).contains("<call-val i:type=\"d:string\">guardID</call-val>"
				+ "<call-val i:type=\"d:string\">101</call-val><call-val i:type=\"d:string\">1203</call-val>"));
		// the call service is registered with the call server (the SDK's stand-in), so a tap places the call;
		// the guard's station answers, the in-call screen follows the calling one, and hang-up logs the call
		ShadowAllLinkClientSdk.addAccount("101", "secret");
		// The guard's id from the first entry is registered too, so the call placed by the tap can
		// connect.
		ShadowAllLinkClientSdk.addAccount("0101", "guard");
		context.getSharedPreferences(CallService.INTENT_PREFERENCES_CALL, 0).edit().putString(CallService.INTENT_EXTRA_SERVER_IP, "127.0.0.1")
				.putString(CallService.INTENT_EXTRA_ID, "101").putString(CallService.INTENT_EXTRA_PW, "secret").commit();
		Robolectric.buildService(CallService.class).create().startCommand(0, 1);
		// Idles past the service's start-up wait so it is registered before the tap.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		tapRow(list, 0);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OutgoingCallActivity.class.getName(), started.getComponent().getClassName());
		Activity outgoing = Robolectric.buildActivity(OutgoingCallActivity.class, started).setup().get();
		// After this idle, the connected call has finished the calling screen and launched the
		// in-call one.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(outgoing.isFinishing());
		InCallActivity inCall = Robolectric.buildActivity(InCallActivity.class, started).setup().get();
		View progress = inCall.findViewById(R.id.incall_progressbar);
		// The progress bar hides once media starts on another thread; the loop polls for up to 5
		// s.
		for (long end = System.currentTimeMillis() + 5000; progress.getVisibility() != View.GONE && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("media started", View.GONE, progress.getVisibility());
		inCall.findViewById(R.id.diconnect_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(inCall.isFinishing());
		// The log was empty before this call, so its first row is the placed call: type TRANSMIT
		// under the entry's name.
		try (Cursor cursor = CLogDBManager.getInst().getAllColumns()) {
			assertTrue(cursor.moveToFirst());
			assertEquals(CLogListData.CALL_TYPE_TRANSMIT, cursor.getInt(cursor.getColumnIndex("type")));
			assertEquals("Guard A", cursor.getString(cursor.getColumnIndex("name")));
		}
	}

	@Test
	public void anEntryWithoutANameIsListedAndTheScreenSurvivesARotation() throws Exception {
		// The second entry has no name field and must still be listed, with an empty name; the
		// gate count is zero, so the reply comes at once.
		phoneBook = "g#0101#Guard A$g#0103";
		CLogDBManager.getInst().insertColumn(CLogListData.CALL_TYPE_MISSED, "Lobby", "2026/12/02 08:05:00");
		ActivityController<CLogActivity> controller = Robolectric.buildActivity(CLogActivity.class, new Intent(context, CLogActivity.class)).setup();
		controller.get().findViewById(R.id.clog_main_sub_menu_2).performClick();
		ListView list = (ListView) controller.get().findViewById(R.id.setting_calllog_listview);
		for (long end = System.currentTimeMillis() + 5000; list.getAdapter().getCount() < 2 && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		list = list(controller.get());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("", rowText(list, 1, R.id.clog_list_row_name));
		// recreate destroys and rebuilds the activity as a configuration change would, and the
		// rebuilt screen shows the call log with its Lobby row again.
		controller.recreate();
		assertEquals("Lobby", rowText(list(controller.get()), 0, R.id.clog_list_row_name));
	}

	@Test
	public void phoneBookStaysEmptyWhenTheServerIsDown() throws Exception {
		// With the server stopped the request fails, and 300 ms later the phone book is still
		// empty.
		server.stop(0);
		Activity screen = openCallLog();
		screen.findViewById(R.id.clog_main_sub_menu_2).performClick();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(0, list(screen).getAdapter().getCount());
	}
}
