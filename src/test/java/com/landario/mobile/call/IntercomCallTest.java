/*
 * Drives the call service end to end under Robolectric against the SDK shadow. Each test resets
 * that shadow and the static manager singletons, then starts the service so it registers. It then
 * raises calls from either side and checks the screens, notifications and call-log rows that
 * follow. The helpers depend on order: an account must be added before startService, and shown
 * consumes the next started-activity intent, so screens must be fetched in the order the app
 * launches them.
 */
package com.landario.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.britedor.alllink.AllLinkClientSdk;
import com.britedor.alllink.ShadowAllLinkClientSdk;
import com.britedor.nme.NableMediaEngine_Audio;
import com.britedor.nme.NableMediaEngine_Video;
import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.service.CallNotiManager;
import com.landario.mobile.call.service.CallService;
import com.landario.mobile.database.CLogDBManager;
import com.landario.mobile.password.PasswordActivity;
import com.landario.smartone.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Intercom calls: the call service registers with the call server, and the door station calls. */
@RunWith(RobolectricTestRunner.class)
public class IntercomCallTest {
	/**
	 * Caller id for incoming calls; the asserts show the app displays it as 101-1001, both on the
	 * ringing screen and in the call log.
	 */
	private static final String STATION = "CMX_1_101_1001_M";

	private Application app;
	private NotificationManager notifications;
	private ServiceController<CallService> service;

	@Before
	public void newProcess() {
		// Clearing the shadow and nulling these static singletons gives every test a fresh
		// manager, notification manager and log database instead of the previous test's state.
		ShadowAllLinkClientSdk.reset();
		ReflectionHelpers.setStaticField(AllLinkManager.class, "mManager", null);
		ReflectionHelpers.setStaticField(CallNotiManager.class, "callNotimanager", null);
		ReflectionHelpers.setStaticField(CLogDBManager.class, "manager", null);
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Reports connected Wi-Fi as the active network, and stores the server address, id and
		// password under the call preference keys before any service starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.getSharedPreferences(CallService.INTENT_PREFERENCES_CALL, Context.MODE_PRIVATE).edit()
				.putString(CallService.INTENT_EXTRA_SERVER_IP, "127.0.0.1").putString(CallService.INTENT_EXTRA_ID, "101")
				.putString(CallService.INTENT_EXTRA_PW, "secret").commit();
		// ShadowMediaPlayer only prepares data sources it has media info for; this registers the
		// door ring tone with a 1000 ms duration and no preparation delay, so the ringing screen's
		// player can start and loop.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ring_door)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Starts the call service and lets it connect (it waits a second first). */
	private void startService() {
		// Runs create, then onStartCommand with flags 0 and start id 1, as the system would
		// deliver a first start.
		service = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Builds the activity that was started last, of the given class. */
	private <T extends Activity> T shown(Class<T> screen) {
		// Each call removes one intent from the application's started-activity queue, so calling
		// shown twice for one launch fails on the second call.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(screen.getSimpleName() + " not started", started);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// setup runs create, start, post-create, resume and visible, so the returned screen has
		// its views laid out and its click listeners set.
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	private OutgoingCallActivity dialLobby() {
		// The account must exist before startService, because registration happens during the
		// service's first second.
		ShadowAllLinkClientSdk.addAccount("101", "secret");
		startService();
		// Places a call to Lobby with the display name Lobby door; that display name is what the
		// outgoing screen shows and what the log stores.
		AllLinkManager.getInstance().startCall("Lobby", "Lobby door", "");
		ShadowLooper.idleMainLooper();
		return shown(OutgoingCallActivity.class);
	}

	private IncommingCallActivity ring(String caller) {
		ShadowAllLinkClientSdk.addAccount("101", "secret");
		startService();
		// The shadow delivers the call to the registered service, and idling then lets the service
		// launch the ringing screen.
		ShadowAllLinkClientSdk.ring(caller, AllLinkClientSdk.CallType.AudioVideo);
		ShadowLooper.idleMainLooper();
		return shown(IncommingCallActivity.class);
	}

	/** Accepts, shows the in-call screen and idles until the media wait thread has reported (2 s at most). */
	private InCallActivity accept(IncommingCallActivity incoming) throws InterruptedException {
		// Clicking accept must finish the ringing screen and launch InCallActivity in its place.
		incoming.findViewById(R.id.accept_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(incoming.isFinishing());
		InCallActivity inCall = shown(InCallActivity.class);
		// The remote video view turns visible only after media starts on another thread. The loop
		// sleeps 20 ms and drains the main looper up to 100 times, 2 s in all. It returns even if
		// the view never shows, which leaves the caller's asserts to fail.
		for (int i = 0; i < 100 && inCall.findViewById(R.id.remoteview).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return inCall;
	}

	private List<String> callLog() {
		List<String> rows = new ArrayList<>();
		// Rows come back in the database's own order, each rendered as "type name". Per these
		// tests, 2 is a placed call, 1 an answered one, and 0 a rejected or dismissed one.
		try (Cursor cursor = CLogDBManager.getInst().getAllColumns()) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getInt(cursor.getColumnIndex("type")) + " " + cursor.getString(cursor.getColumnIndex("name")));
			}
		}
		return rows;
	}

	@Test
	public void registrationShowsTheNotificationAndStopDeregisters() {
		ShadowAllLinkClientSdk.addAccount("101", "secret");
		startService();
		// Id 99 is the registration notification: it appears on registration and is cancelled when
		// the service is destroyed.
		assertNotNull(shadowOf(notifications).getNotification(99));
		assertTrue(AllLinkManager.getInstance().isConnectedService());

		// Destroying the service must both cancel notification 99 and deregister.
		service.destroy();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(notifications).getNotification(99));
		assertFalse(AllLinkManager.getInstance().isConnectedService());
	}

	@Test
	public void incomingCallShowsTheCallerAndAcceptOpensTheInCallScreen() throws Exception {
		IncommingCallActivity incoming = ring(STATION);
		assertEquals("101-1001", ((TextView) incoming.findViewById(R.id.incom_caller_name)).getText().toString());
		// Id 1 is the per-call notification; accepting retitles it, and hanging up or rejecting
		// cancels it.
		assertNotNull(shadowOf(notifications).getNotification(1));
		// mAudia holds the ringing screen's ring-tone player and is read by reflection.
		MediaPlayer ringer = ReflectionHelpers.getField(incoming, "mAudia");
		assertTrue(ringer.isPlaying());
		assertTrue(ringer.isLooping());

		InCallActivity inCall = accept(incoming);
		assertEquals("101-1001", ((TextView) inCall.findViewById(R.id.incall_caller_name)).getText().toString());
		// The same notification id 1 is updated rather than a second one posted.
		assertEquals("Call in progress", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
	}

	@Test
	public void outgoingCallShowsTheScreenAndHangUpLogsIt() throws Exception {
		OutgoingCallActivity outgoing = dialLobby();
		assertEquals("Lobby door", ((TextView) outgoing.findViewById(R.id.outgoing_caller_name)).getText().toString());

		outgoing.findViewById(R.id.outgoing_diconnect_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(outgoing.isFinishing());
		// The unanswered outgoing call is logged as type 2 under its display name.
		assertEquals(List.of("2 Lobby door"), callLog());

		// an incoming call after it gets one in-call screen, and is logged as received
		ShadowAllLinkClientSdk.ring(STATION, AllLinkClientSdk.CallType.AudioVideo);
		ShadowLooper.idleMainLooper();
		InCallActivity inCall = accept(shown(IncommingCallActivity.class));
		// No further screen was launched after the in-call one, so the incoming call produced
		// exactly one InCallActivity.
		assertNull(shadowOf(app).getNextStartedActivity());
		inCall.findViewById(R.id.diconnect_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("2 Lobby door", "1 101-1001"), callLog());
	}

	@Test
	public void inCallShowsVideoOpensTheDoorAndHangUpLogsTheCall() throws Exception {
		InCallActivity inCall = accept(ring(STATION));
		// Once media runs, the progress bar and calling animation are hidden and the remote video
		// is shown; the door button is hidden at this point.
		assertEquals(View.GONE, inCall.findViewById(R.id.incall_progressbar).getVisibility());
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.remoteview).getVisibility());
		assertEquals(View.GONE, inCall.findViewById(R.id.call_animate_layer).getVisibility());
		assertEquals(View.GONE, inCall.findViewById(R.id.open_door_btn).getVisibility());
		// a channel that failed to open (-1) is refused by the media engine instead of throwing
		assertFalse(NableMediaEngine_Video.getSingleton().startRxDataCallback(-1, 0, null));
		assertFalse(NableMediaEngine_Audio.getSingleton().startPlayingUserCallback(-1, null));

		// The station announces its door in a doorChanged message. Its parameter is a JSON object
		// serialized to a string, so it is nested as text, not as an object.
		JSONObject door = new JSONObject().put("doorName", "Lobby 1").put("doorType", "Lobby");
		ShadowAllLinkClientSdk.send(STATION, new JSONObject().put("operationType", "doorChanged").put("parameter", door.toString()).toString());
		ShadowLooper.idleMainLooper();
		// The caller name switches from the station id to the announced door name.
		assertEquals("Lobby 1", ((TextView) inCall.findViewById(R.id.incall_caller_name)).getText().toString());
		inCall.findViewById(R.id.open_door_btn).performClick();
		PasswordActivity password = shown(PasswordActivity.class);
		EditText input = password.findViewById(R.id.password_input);
		input.setText("2580");
		// The IME done action submits the password. It goes to the station as a doorOpen message
		// with the password inside parameter, and the password screen then finishes.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowLooper.idleMainLooper();
		// Index 0 is this test's first station message, since newProcess reset the shadow.
		JSONObject sent = new JSONObject(ShadowAllLinkClientSdk.stationMessages().get(0));
		assertEquals("doorOpen", sent.getString("operationType"));
		assertEquals("2580", sent.getJSONObject("parameter").getString("password"));
		assertTrue(password.isFinishing());

		inCall.findViewById(R.id.diconnect_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(inCall.isFinishing());
		assertNull(shadowOf(notifications).getNotification(1));
		assertEquals(List.of("1 101-1001"), callLog());
	}

	@Test
	public void aDoorMessageThatCannotBeSentShowsTheMismatchLine() throws Exception {
		// No doorChanged message is sent here; the door button is clicked straight after accepting
		// a caller named Door.
		InCallActivity inCall = accept(ring("Door"));
		inCall.findViewById(R.id.open_door_btn).performClick();
		PasswordActivity password = shown(PasswordActivity.class);
		// Dropping the registration mid-call cancels notification 99, so the later doorOpen
		// message has no way to the station.
		ShadowAllLinkClientSdk.dropRegistration();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(notifications).getNotification(99));

		EditText input = password.findViewById(R.id.password_input);
		input.setText("2580");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowLooper.idleMainLooper();
		// A failed send shows the mismatch line and clears the input. Both screens stay open and
		// nothing reaches the station.
		assertEquals(View.VISIBLE, password.findViewById(R.id.password_discord).getVisibility());
		assertEquals("", input.getText().toString());
		assertFalse(password.isFinishing());
		assertFalse(inCall.isFinishing());
		assertTrue(ShadowAllLinkClientSdk.stationMessages().isEmpty());
	}

	@Test
	public void rejectAndBackHangUpAndLogAMissedCall() {
		IncommingCallActivity incoming = ring(STATION);
		// Rejecting finishes the ringing screen and cancels call notification 1.
		incoming.findViewById(R.id.reject_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(incoming.isFinishing());
		assertNull(shadowOf(notifications).getNotification(1));

		// An audio-only call is then dismissed with the back key; it is logged like the rejected
		// one, under the caller name as given.
		ShadowAllLinkClientSdk.ring("Lobby", AllLinkClientSdk.CallType.AudioOnly);
		ShadowLooper.idleMainLooper();
		incoming = shown(IncommingCallActivity.class);
		incoming.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(incoming.isFinishing());
		// Both ended calls are logged as type 0, in the order they arrived.
		assertEquals(List.of("0 101-1001", "0 Lobby"), callLog());
	}

	@Test
	public void aCellularCallEndsTheIntercomCall() {
		OutgoingCallActivity outgoing = dialLobby();

		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		// A ringing cellular call must end the outgoing intercom call: the screen finishes and the
		// call is still logged as placed, type 2.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0100");
		ShadowLooper.idleMainLooper();
		assertTrue(outgoing.isFinishing());
		assertEquals(List.of("2 Lobby door"), callLog());
	}

	@Test
	public void refusedRegistrationIsRetriedFiveTimesWithoutTheNotification() {
		// This password differs from the one stored in newProcess, so the shadow refuses each
		// registration attempt.
		ShadowAllLinkClientSdk.addAccount("101", "other");
		final List<Integer> failures = new ArrayList<>();
		// Counts each call-state broadcast that carries REG_STATE_FAIL. It is registered before
		// the service starts so that no failure is missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("call_state", 0) == AllLinkManager.REG_STATE_FAIL) {
					failures.add(intent.getIntExtra("call_state", 0));
				}
			}
		}, new IntentFilter("com.landario.mobile.call.CALL_STATE_TRIDEL"));
		startService();
		// All five refused attempts happen within the one-second idle in startService, and no
		// registration notification is posted.
		assertEquals(5, failures.size());
		assertNull(shadowOf(notifications).getNotification(99));
		assertFalse(AllLinkManager.getInstance().isConnectedService());
	}
}
