/*
 * Robolectric tests of the hidden menu that drive it as a user would: the secret-code broadcast
 * reaches the receiver declared in the manifest, which starts HiddenMenuActivity, and rows of its
 * list are tapped. The tests check the log_enabled flag in the hidden_menu preferences, the
 * toasts, the dialogs and the activities started in response. The preference file outlives an
 * activity, so a second dial of the code opens a fresh menu that sees what the first one stored.
 */
package com.landario.hiddenmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.landario.smartone.Startup;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The hidden menu, opened by the secret code that is dialled. */
@RunWith(RobolectricTestRunner.class)
public class HiddenMenuActivityTest {
	private Application application;

	@Before
	public void resetFlag() {
		application = RuntimeEnvironment.getApplication();
		// The static flag would otherwise keep a value set by an earlier test.
		HiddenMenuActivity.USE_LOG_ENABLED = false;
	}

	/**
	 * Dials the code: the system hands the phone app's broadcast to the receiver that the manifest
	 * registers for it; opens the menu that the receiver starts.
	 */
	private HiddenMenuActivity dialSecretCode() throws Exception {
		Intent code = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://180021"));
		List<ResolveInfo> receivers = application.getPackageManager().queryBroadcastReceivers(code, 0);
		// Exactly one receiver must answer the code; it is built by reflection from its declared
		// class name and its onReceive is called directly, with no broadcast sent.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
				.onReceive(application, code);
		Intent started = shadowOf(application).getNextStartedActivity();
		assertEquals(HiddenMenuActivity.class.getName(), started.getComponent().getClassName());
		// Building from the started intent gives the menu the same extras the receiver put in;
		// setup runs it through create, start and resume.
		return Robolectric.buildActivity(HiddenMenuActivity.class, started).setup().get();
	}

	private void tapRow(Activity menu, int row) {
		ListView list = menu.findViewById(com.landario.smartone.R.id.hidden_list);
		shadowOf(list).performItemClick(row);
		// Runs the tasks the click posted, such as toasts and dialogs, before the caller checks
		// them.
		ShadowLooper.idleMainLooper();
	}

	private boolean logEnabledPref() {
		// False when the key was never written.
		return application.getSharedPreferences("hidden_menu", Context.MODE_PRIVATE).getBoolean("log_enabled", false);
	}

	@Test
	public void secretCodeOpensMenuWhoseFirstRowTogglesTheLog() throws Exception {
		HiddenMenuActivity menu = dialSecretCode();
		tapRow(menu, 0);
		assertTrue(logEnabledPref());
		assertEquals("Log enabled. Application will restarted !!!", ShadowToast.getTextOfLatestToast());
		assertTrue(menu.isFinishing());
		assertEquals(Startup.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// The toggle reads the stored flag, so the second menu turns off what the first one turned
		// on.
		HiddenMenuActivity again = dialSecretCode();
		tapRow(again, 0);
		assertFalse(logEnabledPref());
		assertEquals("Log disabled.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondRowMailsTheLogOnlyWhenEnabled() throws Exception {
		HiddenMenuActivity menu = dialSecretCode();
		tapRow(menu, 1);
		assertEquals("Please check Log enable !!!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());

		// commit writes before returning, so the next menu is sure to read true.
		application.getSharedPreferences("hidden_menu", Context.MODE_PRIVATE).edit().putBoolean("log_enabled", true).commit();
		menu = dialSecretCode();
		tapRow(menu, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent mail = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("SmartOne Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Once the mail is sent the menu offers to turn the log off.
		shadowOf(menu).receiveResult(mail, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(logEnabledPref());
		assertTrue(menu.isFinishing());
	}
}
