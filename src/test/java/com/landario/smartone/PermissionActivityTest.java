/*
 * Opens PermissionActivity over the started page and checks which permissions it requests, and
 * that the page is told when the screen closes. ALL holds the seven permissions in the order the
 * screen requests them. Each test grants some of them through the shadow application before the
 * screen is built. closeAndReadPage requires that the screen is already finishing. It then runs
 * the screen through pause, stop and destroy and reads the page WebView's last URL once the main
 * looper is idle.
 */
package com.landario.smartone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The permission screen, started from the page as its exCheckPermission function starts it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
	/**
	 * Index order matters: the accept test builds its expected request by leaving out ALL[3], the
	 * camera.
	 */
	private static final String[] ALL = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};
	private BaseActivity page;
	private WebView webView;

	@Before
	public void startApp() {
		page = AppRunner.start();
		webView = page.getCurrentMPWebView();
	}

	private ActivityController<PermissionActivity> openScreen() {
		return Robolectric.buildActivity(PermissionActivity.class, new Intent(page, PermissionActivity.class)).setup();
	}

	/** Closes the finished screen and returns the script that the page got. */
	private String closeAndReadPage(ActivityController<PermissionActivity> screen) {
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void acceptAsksForTheMissingPermissionsAndTellsThePage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<PermissionActivity> screen = openScreen();
		screen.get().findViewById(R.id.btn_accept).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
		assertEquals(PermissionCheck.REQUEST_PERMISSION, request.requestCode);
		// The camera was granted before the screen opened, so six of the seven are requested,
		// still in ALL's order.
		assertArrayEquals(new String[] {ALL[0], ALL[1], ALL[2], ALL[4], ALL[5], ALL[6]}, request.requestedPermissions);
		// The screen stays open until the answer to its request arrives.
		assertFalse(screen.get().isFinishing());
		// new int[6] holds six zeros, and zero is PERMISSION_GRANTED, so every requested
		// permission counts as granted.
		screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[6]);
		assertEquals("javascript:permissionResult()", closeAndReadPage(screen));
	}

	@Test
	public void screenClosesAtOnceWhenAllAreGranted() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
		ActivityController<PermissionActivity> screen = openScreen();
		// Nothing is missing, so no request is made and the screen finishes without a click.
		assertEquals(null, shadowOf(screen.get()).getLastRequestedPermission());
		assertEquals("javascript:permissionResult()", closeAndReadPage(screen));
	}
}
