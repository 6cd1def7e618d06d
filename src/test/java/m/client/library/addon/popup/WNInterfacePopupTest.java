/*
 * Tests the popup addon by driving it as the page's script would, through the web view's "Native"
 * bridge. Each test builds a JSON argument and hands it to wnCommonInterface. It then drains the
 * main looper so the dialog appears, clicks or cancels that dialog, and reads the javascript: URL
 * last loaded into the web view to see which page callback ran. The last test saves and rebuilds
 * the activity. It checks that an open popup is not brought back on the new screen and that a
 * later picker request still opens.
 */
package m.client.library.addon.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;

import m.client.android.library.core.bridge.InterfaceJavascript;

/** The popup addon, called by the page's JavaScript through "Native". */
@RunWith(RobolectricTestRunner.class)
public class WNInterfacePopupTest {
	private BaseActivity page;
	private WebView webView;
	private InterfaceJavascript nativeObject;

	@Before
	public void startApp() {
		page = AppRunner.start();
		webView = page.getCurrentMPWebView();
		// The bridge is the object that was registered on the web view under the name "Native",
		// fetched through its shadow, so the tests reach the same entry point as the page's
		// JavaScript.
		nativeObject = (InterfaceJavascript) shadowOf(webView).getJavascriptInterface("Native");
	}

	private String call(String function, JSONObject argument) {
		// The argument goes in as a string element of a one-item array, for example
		// ["{\"title\":\"Door\",...}"], not as a nested object. The immediate answer is returned
		// before the looper is drained, so it holds only the first status, while the drain lets
		// the posted dialog show.
		String answer = nativeObject.wnCommonInterface(function, new JSONArray().put(argument.toString()).toString());
		ShadowLooper.idleMainLooper();
		return answer;
	}

	private AlertDialog latestDialog() {
		// Takes the dialog most recently shown under Robolectric; the cast holds for every popup
		// these tests open.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String lastScript() {
		// Drains the looper first because a button click posts the callback script rather than
		// loading it at once.
		ShadowLooper.idleMainLooper();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void confirmButtonReachesItsCallback() throws Exception {
		JSONObject confirm = new JSONObject().put("title", "Door").put("message", "Open?").put("waitUntilDone", "N")
				.put("buttons", new JSONArray()
						.put(new JSONObject().put("title", "Yes").put("cbFuncName", "onYes"))
						.put(new JSONObject().put("title", "Later").put("cbFuncName", "onLater"))
						.put(new JSONObject().put("title", "No").put("cbFuncName", "onNo")));
		// The first answer is only PROCESSING; the button's result arrives later as a script.
		assertEquals("PROCESSING", new JSONObject(call("wn2PopupConfirm", confirm)).getString("status"));
		AlertDialog dialog = latestDialog();
		// With three buttons, the test expects the middle one, "Later", on the neutral slot, and
		// its click to run its cbFuncName with the argument 1.
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("javascript:eval(onLater)(1);", lastScript());
	}

	@Test
	public void listChoiceSendsTheChosenItem() throws Exception {
		JSONArray list = new JSONArray().put(new JSONObject().put("title", "Away").put("value", "A"))
				.put(new JSONObject().put("title", "Stay").put("value", "S"));
		JSONObject popup = new JSONObject().put("mode", "NORMAL").put("title", "Mode").put("list", list.toString())
				.put("cancelable", "Y").put("callback", "onMode").put("selected", "-1");
		assertEquals("PROCESSING", new JSONObject(call("wn2PopupList", popup)).getString("status"));
		// Item 1 is the second list entry, "Stay", so the choice-list callback script has to carry
		// that title.
		shadowOf(latestDialog().getListView()).performItemClick(1);
		String script = lastScript();
		assertTrue(script, script.startsWith("javascript:WNCBNormalChoiceListPopup("));
		assertTrue(script, script.contains("Stay"));
	}

	@Test
	public void datePickerSendsTheSetDate() throws Exception {
		JSONObject picker = new JSONObject().put("callback", "onDate").put("dateType", "YMD").put("initDate", "20261217")
				.put("minDate", "").put("maxDate", "").put("interval", "0");
		assertEquals("PROCESSING", new JSONObject(call("wn2PopupDate", picker)).getString("status"));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String script = lastScript();
		assertTrue(script, script.startsWith("javascript:WNResponseDatePicker(onDate, "));
		// The script has the shape javascript:WNResponseDatePicker(onDate, "<escaped JSON>").
		// Cutting from after ", " to before the last ")" leaves a quoted string literal. Wrapping
		// it in [] and reading element 0 unescapes it into JSON text.
		JSONObject dateInfo = new JSONObject(new JSONArray("[" + script.substring(script.indexOf(", ") + 2, script.length() - 1) + "]").getString(0))
				.getJSONObject("dateInfo");
		assertEquals("2026", dateInfo.getString("yyyy"));
		assertEquals("12", dateInfo.getString("MM"));
		assertEquals("17", dateInfo.getString("dd"));
	}

	@Test
	public void cancelledPickerTellsThePageWhenAsked() throws Exception {
		// The older function takes other key names (callBackFuncName, type, lowdate, maxdate) and
		// asks for a 24-hour time picker starting at 09:30.
		JSONObject picker = new JSONObject().put("callBackFuncName", "onTime").put("type", "HM24").put("initDate", "0930")
				.put("lowdate", "").put("maxdate", "").put("focusType", "PRESS");
		call("wnRequestDatePickerEx", picker);
		latestDialog().cancel();
		// Cancelling sends a FAIL status with the error "cancel." as an escaped JSON string to the
		// named callback.
		assertEquals("javascript:WNResponseDatePicker(onTime, \"{\\\"status\\\":\\\"FAIL\\\",\\\"error\\\":\\\"cancel.\\\"}\")", lastScript());
	}

	/** The system rebuilds the page's screen from its saved state; tells whether the new screen shows a popup once idle. */
	private boolean rebuildShowsAPopup() {
		Bundle state = new Bundle();
		// onSaveInstanceState is protected, so it is called by reflection to fill the bundle the
		// way the system would.
		ReflectionHelpers.callInstanceMethod(Activity.class, page, "onSaveInstanceState", ClassParameter.from(Bundle.class, state));
		// A new instance of the same activity class is created with the same intent and the saved
		// bundle, and then taken through its setup.
		Activity rebuilt = Robolectric.buildActivity(page.getClass(), page.getIntent()).setup(state).get();
		ShadowLooper.idleMainLooper();
		Fragment popup = rebuilt.getFragmentManager().findFragmentByTag("dialog");
		// A fragment that was found but not added does not count as a shown popup.
		return popup != null && popup.isAdded();
	}

	@Test
	public void popupsOfARebuiltScreenCloseInsteadOfCrashing() throws Exception {
		call("wn2PopupConfirm", new JSONObject().put("title", "Door").put("message", "Open?").put("waitUntilDone", "N")
				.put("buttons", new JSONArray().put(new JSONObject().put("title", "Yes").put("cbFuncName", "onYes"))));
		assertFalse(rebuildShowsAPopup());
		// Closes the dialog still left on the old page before the picker part of the test starts.
		latestDialog().cancel();
		JSONObject picker = new JSONObject().put("callback", "onDate").put("dateType", "YMD").put("initDate", "20261217")
				.put("minDate", "").put("maxDate", "").put("interval", "0");
		call("wn2PopupDate", picker);
		// The first picker is kept so the test can later show that a second request made a new
		// dialog and was not ignored.
		AlertDialog first = latestDialog();
		assertFalse(rebuildShowsAPopup());
		// the closed picker no longer counts as open, so the page can open one again
		call("wn2PopupDate", picker);
		assertNotSame(first, latestDialog());
		latestDialog().cancel();
		// Drains the looper so the cancel's callback runs before the test ends.
		ShadowLooper.idleMainLooper();
	}
}
