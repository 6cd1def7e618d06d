/*
 * Drives push-message handling end to end under Robolectric. Each test starts the app and then
 * uses frontPackage to fake the package that holds the top task. It delivers a message either as a
 * broadcast through arrive or through the messaging service. It then reads the notification
 * manager's shadow and the script the web view last loaded or evaluated. Whether the app counts as
 * in front depends only on that fake task list, so frontPackage must run before the message
 * arrives.
 */
package com.landario.smartone.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.landario.smartone.AppRunner;
import com.landario.smartone.PushMessageManager;

import java.util.Collections;

import m.client.push.library.PushManager;
import m.client.push.library.service.GCMIntentService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** An arriving push message: a notification that opens PushMessageManager, or, for an emergency with the app in front, the page. */
@RunWith(RobolectricTestRunner.class)
public class MessageArrivedReceiverTest {
	private Application app;
	private WebView webView;

	@Before
	public void startApp() {
		// The web view is kept so that later assertions can read what the app loaded or evaluated
		// in it.
		webView = AppRunner.start().getCurrentMPWebView();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Replaces the activity manager's running tasks with a single task whose top activity is in
	 * packageName. Passing the app's own package makes the app look in front; any other package
	 * makes it look in the background.
	 */
	private void frontPackage(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Broadcasts the action named by the app's package plus ".GCM_MESSAGE_ARRIVED". A null message
	 * sends the intent with no "message" extra. Idling the main looper lets the receiver finish
	 * before the caller asserts.
	 */
	private void arrive(String message) {
		Intent arrived = new Intent(app.getPackageName() + ".GCM_MESSAGE_ARRIVED");
		app.sendBroadcast(message == null ? arrived : arrived.putExtra("message", message));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Page calls made as "javascript:" URLs show up here as the web view's last loaded URL.
	 */
	private String lastScript() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void fcmMessageInTheBackgroundIsNotifiedAndItsTapReachesThePage() throws Exception {
		frontPackage("com.other.launcher");
		String payload = new JSONObject().put("aps", new JSONObject().put("alert", "Visitor at the door"))
				.put("mps", new JSONObject().put("appid", app.getPackageName()).put("seqno", "41")).toString();
		Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", payload);
		// Starting the service with the messaging-event action delivers the payload the way
		// Firebase does.
		Robolectric.buildService(GCMIntentService.class, event).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();

		// The notification is found by tag "gcm" and id 41, which is the seqno in the payload's
		// "mps" object. The channel lookup checks that it was posted on a channel that actually
		// exists.
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("gcm", 41);
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PushMessageManager.class.getName(), tap.getComponent().getClassName());

		// Creating the activity from the saved tap intent replays the user's tap on the
		// notification.
		Robolectric.buildActivity(PushMessageManager.class, tap).create();
		ShadowLooper.idleMainLooper();
		String script = shadowOf(webView).getLastEvaluatedJavascript();
		assertTrue(script, script.startsWith("onReceiveNotification("));
		// Cuts off "onReceiveNotification(" and the final ")" so the single argument can be parsed
		// as JSON.
		JSONObject handed = new JSONObject(script.substring("onReceiveNotification(".length(), script.length() - 1));
		assertEquals("Visitor at the door", handed.getJSONObject("payload").getJSONObject("aps").getString("alert"));
		assertEquals("BACKGROUND", handed.getString("status"));
		// The push library's stored push data must also record "GCM" as its "ns".
		assertEquals("GCM", new JSONObject(PushManager.getInstance().getPushJsonData(app)).getString("ns"));
	}

	@Test
	public void emergencyWithTheAppInFrontGoesToThePage() throws Exception {
		frontPackage(app.getPackageName());
		String ext = new JSONObject().put("command", "emergencyReport").put("object", "{}").toString();
		// The "ext" field is itself a JSON string that names the command "emergencyReport". With
		// the app in front, the page is expected to get the localized emergency text directly.
		arrive(new JSONObject().put("mps", new JSONObject().put("ext", ext).put("seqno", "42")).toString());

		String script = lastScript();
		assertTrue(script, script.startsWith("javascript:onReceiveNotification("));
		assertTrue(script, script.contains(app.getString(com.landario.smartone.R.string.noti_emergency)));
	}

	@Test
	public void messagesWithoutContentOrUrgencyInFrontAreDropped() throws Exception {
		// The script is captured before anything arrives, so an unchanged value afterwards proves
		// none of the three messages reached the page.
		String before = lastScript();
		frontPackage(app.getPackageName());
		// The three cases are: no content with the app in front, a plain alert with the app in
		// front, and no content with the app in the background.
		arrive(null);
		arrive(new JSONObject().put("aps", new JSONObject().put("alert", "Hello")).put("mps", new JSONObject().put("seqno", "43")).toString());
		frontPackage("com.other.launcher");
		arrive(null);

		assertEquals(before, lastScript());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}
}
