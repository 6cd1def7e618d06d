/*
 * Calls the started page's "Native" interface object directly, the way page script does: a
 * function name plus a string holding a JSON array of arguments. A successful call answers with
 * its return value. A failed call answers with a JSON object whose status is FAIL and whose error
 * starts with the function name.
 */
package m.client.android.library.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The page's JavaScript calls native functions by name through the object "Native". */
@RunWith(RobolectricTestRunner.class)
public class InterfaceJavascriptTest {
	private InterfaceJavascript nativeObject;

	@Before
	public void startApp() {
		BaseActivity page = AppRunner.start();
		nativeObject = (InterfaceJavascript) shadowOf(page.getCurrentMPWebView()).getJavascriptInterface("Native");
	}

	@Test
	public void functionsAnswerByReturnValue() {
		// A function that yields a value returns it as a string. One that yields nothing returns
		// null, so its effect, the toast, is checked separately.
		assertEquals("1", nativeObject.wnCommonInterface("wnGetTabPageCount", "[]"));
		assertEquals(null, nativeObject.wnCommonInterface("wnShowInstanceMessage", "[\"saved\", \"SHORT\"]"));
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageWithAYouTubePlayerIsDrawnInHardware() {
		// checkYouTube switches the web view to a hardware layer only for HTML that embeds a
		// YouTube iframe. Plain HTML leaves LAYER_TYPE_NONE.
		nativeObject.checkYouTube("<html><body><p>news</p></body></html>");
		assertEquals(View.LAYER_TYPE_NONE, nativeObject.webView.getLayerType());
		nativeObject.checkYouTube("<html><body><iframe src=\"https://www.youtube.com/embed/x\"></iframe></body></html>");
		assertEquals(View.LAYER_TYPE_HARDWARE, nativeObject.webView.getLayerType());
	}

	@Test
	public void unknownNamesAndArgumentsThatFitNoFunctionFail() throws Exception {
		// The cases are an unknown name, too few arguments, and a number or boolean where text is
		// expected.
		for (String[] call : new String[][] {
				{"wnNoSuchFunction", "[]"},
				{"wnShowInstanceMessage", "[\"saved\"]"},
				{"wnShowInstanceMessage", "[1, \"SHORT\"]"},
				{"wnShowInstanceMessage", "[true, \"SHORT\"]"}}) {
			JSONObject answer = new JSONObject(nativeObject.wnCommonInterface(call[0], call[1]));
			assertEquals("FAIL", answer.getString("status"));
			assertTrue(answer.getString("error").startsWith(call[0]));
		}
	}
}
