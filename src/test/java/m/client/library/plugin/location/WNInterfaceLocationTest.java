/*
 * Tests the location plugin through the "Native" bridge, with Robolectric's shadow LocationManager
 * standing in for GPS. Each request names the callback onPosition and gets SUCCESS as its
 * immediate answer. The result arrives later as a script whose array of arguments is cut out and
 * parsed. The tests cover a delivered fix, a timeout with no fix, and the flow when GPS is off,
 * which stores a refusal and opens the location settings.
 */
package m.client.library.plugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import m.client.android.library.core.bridge.InterfaceJavascript;

/** The location plugin, called by the page's JavaScript through "Native"; the shadow location manager plays GPS. */
@RunWith(RobolectricTestRunner.class)
public class WNInterfaceLocationTest {
	private BaseActivity page;
	private WebView webView;
	private InterfaceJavascript nativeObject;
	private LocationManager locationManager;

	@Before
	public void startApp() {
		page = AppRunner.start();
		webView = page.getCurrentMPWebView();
		nativeObject = (InterfaceJavascript) shadowOf(webView).getJavascriptInterface("Native");
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS starts enabled in every test, and only the GPS-off test turns it off.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private String askPosition(String timeout) throws Exception {
		// All options are passed as strings; the timeout test relies on "50" running out within
		// its three-second wait.
		JSONObject options = new JSONObject().put("timeout", timeout).put("maximumAge", "0")
				.put("enableHighAccuracy", "true").put("callback", "onPosition");
		String answer = nativeObject.wnCommonInterface("wn2PluginLocationGetCurrentPosition",
				new JSONArray().put(options.toString()).toString());
		ShadowLooper.idleMainLooper();
		return new JSONObject(answer).getString("status");
	}

	/** The arguments that the script hands to the page's callback. */
	private JSONArray callbackArguments() throws Exception {
		String script = shadowOf(webView).getLastLoadedUrl();
		assertTrue(script, script.contains("(\"onPosition\",["));
		// The slice starts at the "[" that follows the callback name and drops the two characters
		// after the array's closing bracket.
		return new JSONArray(script.substring(script.indexOf(",[") + 1, script.length() - 2));
	}

	@Test
	public void fixReachesThePageCallback() throws Exception {
		assertEquals("SUCCESS", askPosition("10000"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5665);
		fix.setLongitude(126.978);
		fix.setTime(System.currentTimeMillis());
		// The shadow hands the fix to the listeners the plugin registered, and the looper drain
		// runs whatever callback they post.
		shadowOf(locationManager).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// Here the first argument is a JSON object, while the timeout path below sends it as a
		// string that holds JSON.
		JSONObject result = callbackArguments().getJSONObject(0);
		assertEquals("SUCCESS", result.getString("status"));
		assertEquals("37.5665", result.getJSONObject("coords").getString("latitude"));
		assertEquals("126.978", result.getJSONObject("coords").getString("longitude"));
	}

	@Test
	public void noFixInTimeSendsTimeout() throws Exception {
		assertEquals("SUCCESS", askPosition("50"));
		long deadline = System.currentTimeMillis() + 3000;
		// String.valueOf keeps the check working while nothing has loaded yet. The loop sleeps and
		// drains in turns because the timeout runs on real time, and it stops after three seconds
		// either way.
		while (!String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("onPosition") && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		JSONObject result = new JSONObject(callbackArguments().getString(0));
		assertEquals("Fail", result.getString("status"));
		assertEquals("TIMEOUT", result.getString("message"));
	}

	@Test
	public void gpsOffAsksToTurnItOn() throws Exception {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("SUCCESS", askPosition("10000"));
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// With GPS off, the first dialog asks to turn it on, and its negative button reads "Not
		// now".
		assertEquals("Not now", question.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice != question && notice.isShowing());
		// getBoolean defaults to true here, so reading false proves that the refusal was written
		// to the "location_plugin" preferences.
		assertFalse(page.getSharedPreferences("location_plugin", Context.MODE_PRIVATE).getBoolean("AGREEMENT", true));

		askPosition("10000");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(page).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
	}
}
