/*
 * Drives CustomWebViewActivity under Robolectric. Each test opens it through a PageNative
 * wnMoveToNativeActivity call that carries a url and a title, then clicks its tab views and checks
 * which page the following screen loads. The helper pageMovedTo reads the last URL loaded into the
 * web view of the screen AppRunner.show yields after the current one. For that reason it is only
 * called after a click that moves on.
 */
package com.landario.smartone.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;
import com.landario.smartone.R;
import com.landario.smartone.ble.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.library.addon.PageNative;

/** The custom web page with its tab bar, opened from a page by its class name. */
@RunWith(RobolectricTestRunner.class)
public class CustomWebViewActivityTest {
	private CustomWebViewActivity screen;

	@Before
	public void openScreen() {
		PageNative page = new PageNative();
		// The second argument packs both parameters into one query string, "url=...&title=Notice".
		// The first assertions below expect "Notice" in the header and the notice page loaded from
		// the asset directory.
		page.call("wnMoveToNativeActivity", CustomWebViewActivity.class.getName(),
				"url=" + CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/notice.html&title=Notice", "NONE");
		screen = (CustomWebViewActivity) AppRunner.show(page.page);
	}

	/**
	 * Casts the next screen to BaseActivity, so the click before it must have opened a screen of
	 * that kind.
	 */
	private String pageMovedTo() {
		BaseActivity next = (BaseActivity) AppRunner.show(screen);
		return shadowOf(next.getCurrentMPWebView()).getLastLoadedUrl();
	}

	@Test
	public void showsThePageAndItsHomeTabMovesHome() {
		assertEquals("Notice", ((TextView) screen.findViewById(R.id.head_Title)).getText().toString());
		assertEquals("file:///android_asset/res/www/html/notice.html", shadowOf(screen.mWebView).getLastLoadedUrl());
		screen.findViewById(R.id.btn_tab_home).performClick();
		String moved = pageMovedTo();
		assertTrue(moved, moved.endsWith("www/html/LCMX_home_01_01.html"));
	}

	@Test
	public void sceneTabFollowsTheModeBroadcast() {
		// The broadcast below carries no extras, so the value the scene tab shows can only come
		// from the stored config string. That is why the string is stored before the broadcast is
		// sent; "away_mode" shows as "Away".
		Utils.setConfigString(screen, "setModeName", "away_mode");
		screen.sendBroadcast(new Intent(screen.getPackageName() + ".setModeName"));
		// Broadcast delivery runs on the main looper, so the looper is idled before the label is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals("Away", ((TextView) screen.findViewById(R.id.tv_tab_scene)).getText().toString());
		// While a mode is set, clicking the scene area shows an alert instead of moving on. OK
		// dismisses it before the test moves to the empty-mode case.
		screen.findViewById(R.id.rl_tab_scene).performClick();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.scene_mode_alert), ((TextView) alert.findViewById(R.id.popup_text)).getText().toString());
		alert.findViewById(R.id.popup_bottom_btn_ok).performClick();

		// An empty mode name is the other case: the scene button then moves to the mode page.
		Utils.setConfigString(screen, "setModeName", "");
		screen.sendBroadcast(new Intent(screen.getPackageName() + ".setModeName"));
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.btn_tab_scene).performClick();
		String moved = pageMovedTo();
		assertTrue(moved, moved.endsWith("www/html/LCMX_mode_02_01.html"));
	}
}
