package com.landario.smartone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import m.client.android.library.core.view.MainActivity;

/**
 * The start command (see README): starts the app in Robolectric, the host, and prints the activity
 * shown and the URLs its WebView loaded. The test phase doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Activity shown = AppRunner.show(Robolectric.buildActivity(Startup.class).setup().get());
		System.out.println("activity shown: " + shown.getClass().getName());
		WebView webView = ((MainActivity) shown).getCurrentMPWebView();
		System.out.println("page loaded: " + shadowOf(webView).getLastLoadedUrl());
		AppRunner.finishLoading(shown);
		System.out.println("then called: " + shadowOf(webView).getLastLoadedUrl());
	}
}
