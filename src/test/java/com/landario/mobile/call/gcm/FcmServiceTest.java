/*
 * Runs the app's FCM service under Robolectric by starting it with Firebase messaging-event and
 * new-token intents, then checks the effects. An invite push starts and registers the call
 * service, or opens the permission screen when permissions are missing. An emergency push becomes
 * a notification or a page script, depending on which package is in front, and a new token is
 * stored. Each test resets the SDK shadow and the static manager so registration state does not
 * carry over.
 */
package com.landario.mobile.call.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.britedor.alllink.ShadowAllLinkClientSdk;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.service.CallService;
import com.landario.smartone.AppRunner;
import com.landario.smartone.PermissionActivity;
import com.landario.smartone.PushMessageManager;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The app's FCM service: an invite push reconnects the call service, an emergency push is shown, a new token is kept. */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
	private Application app;

	@Before
	public void newProcess() {
		ShadowAllLinkClientSdk.reset();
		ReflectionHelpers.setStaticField(AllLinkManager.class, "mManager", null);
		app = RuntimeEnvironment.getApplication();
	}

	/** FCM delivers a message, as the Firebase stand-in does: the service is started with the messaging event. */
	private void deliver(Bundle data) {
		// The data bundle becomes the intent's extras, which carry the message data to the
		// service; idling then runs whatever the service posted to the main thread.
		Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(data);
		Robolectric.buildService(FcmService.class, event).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	private static Bundle emergency(String command) throws Exception {
		// The payload nests twice: ext is a JSON object turned into a string and placed inside the
		// mps JSON, which is itself stored as a string extra.
		JSONObject ext = new JSONObject().put("command", command).put("object", new JSONObject().put("emergencyReason", "Fire"));
		Bundle data = new Bundle();
		data.putString("mps", new JSONObject().put("ext", ext.toString()).put("senddate", "20261217").toString());
		return data;
	}

	private void frontPackage(String packageName) {
		// Installs a one-task list whose top activity is in the given package; the two emergency
		// tests use it to put another package or the app in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	@Test
	public void invitePushStartsTheCallServiceAndRegisters() {
		// All seven permissions are granted here; the next test shows that without them the
		// permission screen opens instead of the service.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
		ShadowAllLinkClientSdk.addAccount("101", "secret");
		app.getSharedPreferences(Constants.INTENT_PREFERENCES_CALL, 0).edit().putString(Constants.INTENT_EXTRA_SERVER_IP, "127.0.0.1")
				.putString(Constants.INTENT_EXTRA_ID, "101").putString(Constants.INTENT_EXTRA_PW, "secret").commit();
		Bundle data = new Bundle();
		data.putString("invite", "CMX_1_101_1001_M");
		deliver(data);
		// The invite push must start CallService and, because the stored credentials match the
		// shadow's account, leave it registered.
		assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(AllLinkManager.getInstance().isConnectedService());
	}

	@Test
	public void invitePushWithoutPermissionsOpensThePermissionScreen() {
		Bundle data = new Bundle();
		data.putString("invite", "CMX_1_101_1001_M");
		deliver(data);
		assertEquals(PermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(AllLinkManager.getInstance().isConnectedService());
	}

	@Test
	public void emergencyPushInTheBackgroundIsNotified() throws Exception {
		frontPackage("com.other.launcher");
		deliver(emergency("emergencyReport"));
		// The emergency notification is looked up under tag gcm and id 1217.
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("gcm", 1217);
		assertNotNull(notification);
		// Tapping the notification opens PushMessageManager with the ext JSON string in the EXT
		// extra, so the emergency reason survives the round trip.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PushMessageManager.class.getName(), tap.getComponent().getClassName());
		assertEquals("Fire", new JSONObject(tap.getStringExtra("EXT")).getJSONObject("object").getString("emergencyReason"));
	}

	@Test
	public void emergencyPushWithTheAppInFrontReachesThePage() throws Exception {
		// The page's web view must exist before delivery, because with the app in front the push
		// reaches it as a javascript URL rather than a notification.
		WebView webView = AppRunner.start().getCurrentMPWebView();
		frontPackage(app.getPackageName());
		deliver(emergency("emergencyReport"));
		String script = shadowOf(webView).getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:onReceiveNotification("));
		assertTrue(script, script.contains("\"extData\":\"emergencyReport\""));
		// a command that is no emergency is dropped
		deliver(emergency("doorReport"));
		// The last loaded URL is still the emergency script, so the doorReport push loaded
		// nothing.
		assertEquals(script, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void newTokenIsKept() {
		// The token travels in the token extra of a new-token intent and must end up in the call
		// preferences under the push-token key.
		Intent event = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2");
		Robolectric.buildService(FcmService.class, event).create().startCommand(0, 1);
		assertEquals("token-2", app.getSharedPreferences(Constants.INTENT_PREFERENCES_CALL, 0).getString(Constants.INTENT_EXTRA_TARGET_PUSH_TOKEN, null));
	}
}
