/*
 * Checks the media addon's functions end to end through the page's "Native" bridge. Each test
 * calls a function with a JSON request. Functions that open another screen leave a
 * started-for-result intent on the page's shadow; the test plays or builds that screen and hands
 * its result back with receiveResult. The addon then answers by loading a javascript: URL into the
 * WebView, which scriptCalling polls for and argument parses. Before each test a media store
 * provider is registered and then the app is started, and the test files are written under the
 * app's root and media folders from CommonLibHandler.
 */
package m.client.library.addon.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.GridView;

import com.landario.smartone.AppRunner;
import com.landario.smartone.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.library.addon.media.crop.CropImageActivity;

/** The media addon, called by the page's JavaScript through "Native"; the devices are Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WNInterfaceMediaTest {
	/**
	 * The started page; its shadow gives the intents it started and takes the results that come
	 * back to it.
	 */
	private BaseActivity page;
	private WebView webView;

	@Before
	public void startApp() {
		// Registers the fake provider under the media store's authority, so MediaStore queries and
		// scanFile calls in these tests resolve against it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		page = AppRunner.start();
		webView = page.getCurrentMPWebView();
	}

	/**
	 * Returns the synchronous answer string, which tests parse as JSON to read its "status".
	 */
	private String call(String function, JSONObject argument) {
		return AppRunner.call(webView, function, argument);
	}

	/**
	 * The object the app registered on the WebView as "Native"; its wnCommonInterface takes a
	 * function name and a JSON array string of arguments.
	 */
	private InterfaceJavascript nativeObject() {
		return (InterfaceJavascript) shadowOf(webView).getJavascriptInterface("Native");
	}

	/**
	 * The id is given by its resource name, so it is looked up at run time; a name with no
	 * matching view leaves findViewById with null and the click throws.
	 */
	private static void click(Activity screen, String id) {
		screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName())).performClick();
	}

	/** Opens the edit screen of wn2MediaCrop, presses its buttons and hands its result to the page. */
	private String crop(JSONObject request, String... buttons) throws Exception {
		// The addon answers PROCESSING at once, and the edited result only arrives later through
		// the "onCrop" callback added to the request.
		assertEquals("PROCESSING", new JSONObject(call("wn2MediaCrop", request.put("callback", "onCrop"))).getString("status"));
		IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		// Built from the very intent the page started, so the crop screen sees the same extras the
		// addon put there.
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
		for (String button : buttons) {
			click(crop, button);
		}
		// The pressed buttons must end the screen; with an empty list, as in missingFilesFail, the
		// screen has to finish on its own.
		assertTrue(crop.isFinishing());
		// Delivers the crop screen's own result code and intent to the page, as Android would on
		// return.
		shadowOf(page).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		return scriptCalling("onCrop");
	}

	/** The page's last script once it calls the callback; the media scanner answers on its own thread. */
	private String scriptCalling(String callback) throws InterruptedException {
		// 500 rounds with a 10 ms sleep give about five seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			// Runs tasks posted to the main thread, so a loadUrl the addon posted takes effect
			// before the last URL is read.
			ShadowLooper.idleMainLooper();
			String url = shadowOf(webView).getLastLoadedUrl();
			// Matching the name followed by "(" finds the call itself and not a script that merely
			// holds the name.
			if (url != null && url.contains(callback + "(")) {
				return url;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no call of " + callback + ", last: " + shadowOf(webView).getLastLoadedUrl());
	}

	/** The object that the script hands to the callback. */
	private static JSONObject argument(String script, String callback) throws Exception {
		// Cuts from the callback's call and keeps the text from the first '{' to the last '}'; for
		// "javascript:onPhoto( {\"status\":\"FAIL\"})" this gives {"status":"FAIL"}.
		String call = script.substring(script.indexOf(callback + "("));
		return new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1));
	}

	/**
	 * Writes a blank PNG of the given size, creating parent folders; the name's extension is not
	 * checked, so tests use it for .jpg and .mp4 files too.
	 */
	private static File image(String path, int width, int height) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Relative paths in requests, such as "shrink/src.png", name files written under this folder.
	 */
	private static String root() {
		return CommonLibHandler.getInstance().g_strRootDir;
	}

	/**
	 * A back-camera photo named "door" into the given folder, with overwrite, no edit and no album
	 * save.
	 */
	private JSONObject photoRequest(String path) throws Exception {
		return new JSONObject().put("path", path).put("filename", "door").put("mediaType", "PHOTO")
				.put("direction", "BACK").put("overwrite", "Y").put("allowEdit", "N").put("saveAlbum", "N")
				.put("callback", "onPhoto");
	}

	@Test
	public void cameraResultReachesThePage() throws Exception {
		assertEquals("PROCESSING", new JSONObject(call("wn2MediaCamera", photoRequest("/shots"))).getString("status"));
		IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The uri the addon asks the camera to write to.
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Android hands the camera the media store's entry for the file: the camera writes there.
		Cursor entry = page.getContentResolver().query(output, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		// One row is expected; its DATA column holds the file path behind the uri.
		entry.moveToFirst();
		// The test stands in for the camera by writing a 4x4 PNG at that path, and keeps its
		// length to compare with what the page is told.
		long size = image(entry.getString(0), 4, 4).length();
		entry.close();

		// No data intent, since the picture was already written to the output uri.
		shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, null);
		JSONObject info = argument(scriptCalling("onPhoto"), "onPhoto");
		assertEquals("SUCCESS", info.getString("status"));
		// The request named the file "door"; the page is told "door.jpg".
		assertEquals("door.jpg", info.getString("name"));
		assertEquals(String.valueOf(size), info.getString("size"));
		assertTrue(info.getString("source"), new File(info.getString("source")).exists());
	}

	@Test
	public void olderCallsStartTheRearCameraAndTheRecorder() throws Exception {
		// The older calls take positional string arguments in their own orders: here path,
		// callback, name, while wnTakeVoice takes path, name, callback.
		nativeObject().wnCommonInterface("wnTakePhoto", new JSONArray().put("/shots").put("onPhoto").put("door").toString());
		// A facing of 0 is the rear camera; the default of -2 makes a missing extra fail rather
		// than pass.
		assertEquals(0, shadowOf(page).getNextStartedActivityForResult().intent.getIntExtra("android.intent.extras.CAMERA_FACING", -2));
		nativeObject().wnCommonInterface("wnTakeMovie", new JSONArray().put("/clips").put("onMovie").put("clip").toString());
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
		nativeObject().wnCommonInterface("wnTakeVoice", new JSONArray().put("/memo").put("note").put("onVoice").toString());
		AudioRecoderActivity recorder = Robolectric.buildActivity(AudioRecoderActivity.class,
				shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
		// Pressing start alone is expected to create the memo file under the recording folder.
		click(recorder, "start");
		assertTrue(new File(CommonLibHandler.getInstance().g_strRecForNative + "memo/note.m4a").exists());
	}

	@Test
	public void captureErrorsReachThePage() throws Exception {
		// A path under /res is refused in the synchronous answer.
		JSONObject inResources = new JSONObject(call("wn2MediaCamera", photoRequest("/res/shots")));
		assertEquals("FAIL", inResources.getString("status"));

		call("wn2MediaCamera", photoRequest("/shots"));
		IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
		shadowOf(page).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		// The whole script is compared, so both the FAIL status and the "canceled" error text are
		// fixed.
		assertEquals("javascript:onPhoto( {\"status\":\"FAIL\",\"error\":\"canceled\"})", scriptCalling("onPhoto"));
	}

	@Test
	public void recorderScreenSavesAFile() throws Exception {
		JSONObject request = new JSONObject().put("path", "/memo").put("filename", "note").put("overwrite", "Y")
				.put("callback", "onVoice");
		assertEquals("PROCESSING", new JSONObject(call("wn2MediaRecord", request)).getString("status"));
		IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		AudioRecoderActivity recorder = Robolectric.buildActivity(AudioRecoderActivity.class, started.intent).setup().get();
		click(recorder, "start");
		click(recorder, "stop");
		// Stopping does not finish the screen inside the click, so this waits up to about five
		// seconds for it to finish.
		for (int i = 0; i < 500 && !recorder.isFinishing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

		// The recorder's result intent goes back to the page, which reports the saved file through
		// "onVoice".
		shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
		JSONObject info = argument(scriptCalling("onVoice"), "onVoice");
		assertEquals("note.m4a", info.getString("name"));
		assertTrue(new File(info.getString("source")).exists());
	}

	@Test
	public void playerScreenOpensOnTheFile() throws Exception {
		// A PNG named .mp4 stands in for the clip; only the path the player gets is checked, never
		// the content.
		File clip = image(root() + "clips/clip.mp4", 1, 1);
		call("wn2MediaPlay", new JSONObject().put("path", clip.getPath()).put("playType", "NATIVE"));
		Activity player = AppRunner.show(page);
		assertTrue(player instanceof MediaPlayActivity);
		CustomVideoView video = (CustomVideoView) player.findViewById(
				player.getResources().getIdentifier("customVideoView", "id", player.getPackageName()));
		assertEquals("file://" + clip.getPath(), shadowOf(video).getVideoURIString());

		call("wn2MediaPlay", new JSONObject().put("path", root() + "audio/memo.m4a").put("playType", "NATIVE"));
		Intent audio = shadowOf(page).getNextStartedActivity();
		assertEquals("audio/*", audio.getType());
	}

	@Test
	public void optimizeShrinksAnImage() throws Exception {
		// The source is 200 by 100.
		image(root() + "shrink/src.png", 200, 100);
		// Only the width is given, 50; the height is expected to follow the ratio, 100 × 50 / 200
		// = 25, as checked below.
		JSONObject request = new JSONObject().put("source", "shrink/src.png").put("destination", "shrink/small.png")
				.put("dimension", new JSONObject().put("width", "50").toString()).put("format", "png")
				.put("callback", "onOptimize");
		call("wn2MediaOptimize", request);
		JSONObject result = argument(scriptCalling("onOptimize"), "onOptimize");
		assertEquals("SUCCESS", result.getString("status"));
		// The answer gives the destination as an absolute path under the root.
		assertEquals(root() + "shrink/small.png", result.getString("source"));
		Bitmap small = BitmapFactory.decodeFile(root() + "shrink/small.png");
		assertEquals(50, small.getWidth());
		assertEquals(25, small.getHeight());
	}

	@Test
	public void cropSavesTheTurnedImageIntoANewFolder() throws Exception {
		// 40 by 20; turning right swaps the sides to 20 by 40, and the folder crop/new does not
		// exist yet, so saving has to create it.
		image(root() + "crop/pic.png", 40, 20);
		String script = crop(new JSONObject().put("source", "crop/pic.png").put("destination", "crop/new/out.png"),
				"rotateRight", "save");
		assertTrue(script, script.contains("\"status\":\"SUCCESS\""));
		Bitmap out = BitmapFactory.decodeFile(root() + "crop/new/out.png");
		assertEquals(20, out.getWidth());
		assertEquals(40, out.getHeight());
	}

	@Test
	public void missingFilesFail() throws Exception {
		// A missing source fails in the synchronous answer, before any callback.
		JSONObject optimize = new JSONObject(call("wn2MediaOptimize", new JSONObject().put("source", "none.png")
				.put("destination", "out/none.png").put("dimension", "{}").put("callback", "onOptimize")));
		assertEquals("FAIL", optimize.getString("status"));

		// No button is pressed: for a missing file the crop screen has to finish by itself and the
		// callback gets FAIL.
		assertTrue(crop(new JSONObject().put("source", "none.png")).contains("\"status\":\"FAIL\""));
	}

	@Test
	public void mediaStoreFoldersInfoAndRemove() throws Exception {
		File photo = image(CommonLibHandler.getInstance().g_strPhotoForNative + "shots/a.jpg", 2, 2);
		// Adds the photo to the registered provider, so the folder and info queries below can see
		// it.
		MediaStore.scanFile(page.getContentResolver(), photo);

		call("wn2MediaGetFoldersInfo", new JSONObject().put("media", "PHOTO").put("path", "/").put("callback", "onFolders")
				.put("privacy", "NO"));
		// The folder "shots" is listed with its one file.
		assertTrue(scriptCalling("onFolders").contains("{\"name\":\"shots\",\"subFileCnt\":1}"));

		call("wn2MediaInfo", new JSONObject().put("path", "/shots").put("mediaType", "PHOTO").put("callback", "onInfo")
				.put("privacy", "NO"));
		String info = scriptCalling("onInfo");
		assertTrue(info, info.contains("\"status\":\"SUCCESS\"") && info.contains("\"name\":\"a.jpg\""));
		// Equal first and last positions mean a.jpg is listed once, not twice.
		assertEquals(info, info.indexOf("\"name\":\"a.jpg\""), info.lastIndexOf("\"name\":\"a.jpg\""));

		// removeFiles is itself a JSON string; "/shots/a.jpg" names the photo written under the
		// photo folder above.
		call("wn2MediaRemove", new JSONObject().put("mediaType", "PHOTO").put("privacy", "NO").put("callback", "onRemove")
				.put("removeFiles", new JSONObject().put("files", new JSONArray().put("/shots/a.jpg")).toString()));
		assertTrue(scriptCalling("onRemove").contains("SUCCESS"));
		assertFalse(photo.exists());
	}

	@Test
	public void pickedPhotoReachesThePage() throws Exception {
		File photo = image(CommonLibHandler.getInstance().g_strPhotoForNative + "pick.jpg", 2, 2);
		// The uri the scan returns is what the picker result carries back.
		Uri picked = MediaStore.scanFile(page.getContentResolver(), photo);
		call("wn2MediaPicker", new JSONObject().put("path", "/").put("mode", "SINGLE").put("mediaType", "PHOTO")
				.put("callback", "onPick"));
		IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// Stands in for the system picker by returning the picked uri as the result data.
		shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		String script = scriptCalling("onPick");
		assertTrue(script, script.contains("\"status\":\"SUCCESS\"") && script.contains("\"name\":\"pick.jpg\""));
	}

	@Test
	public void galleryPickStopsAtMaxCount() throws Exception {
		for (String name : new String[] {"one.jpg", "two.jpg"}) {
			MediaStore.scanFile(page.getContentResolver(), image(root() + "gallery/" + name, 2, 2));
		}
		call("wn2MediaPicker", new JSONObject().put("path", "/").put("mode", "MULTI").put("mediaType", "PHOTO")
				.put("callback", "onPick").put("zoom", "N").put("column", "2").put("detail", "N").put("maxCount", "1"));
		IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		ImageList1Activity gallery = Robolectric.buildActivity(ImageList1Activity.class, started.intent).setup().get();
		GridView grid = (GridView) gallery.findViewById(gallery.getResources().getIdentifier("grid", "id", gallery.getPackageName()));
		// The click on position 1 takes the only slot; the later click on position 0 must not
		// replace it, and the page is expected to get two.jpg alone.
		grid.performItemClick(null, 1, 1);
		grid.performItemClick(null, 0, 0);
		click(gallery, "done");

		shadowOf(page).receiveResult(started.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		JSONArray files = argument(scriptCalling("onPick"), "onPick").getJSONArray("files");
		assertEquals(1, files.length());
		assertEquals("two.jpg", files.getJSONObject(0).getString("name"));
	}

	@Test
	public void albumCopiesAnImageToTheMediaFolder() throws Exception {
		image(root() + "album/pic.png", 2, 2);
		// A path relative to the root; the answer names the copy in the media folder.
		call("wn2MediaAlbum", new JSONObject().put("path", "album/pic.png").put("callback", "onAlbum"));
		JSONObject info = argument(scriptCalling("onAlbum"), "onAlbum");
		assertTrue(new File(info.getString("source")).exists());
	}

	@Test
	public void getDescribesAnImage() throws Exception {
		image(root() + "get/pic.png", 6, 3);
		// wn2MediaGet answers in the synchronous result, with no callback; the image is 6 by 3.
		JSONObject info = new JSONObject(call("wn2MediaGet", new JSONObject().put("path", "get/pic.png")));
		assertEquals("SUCCESS", info.getString("status"));
		assertEquals("PHOTO", info.getString("type"));
		assertEquals("6", info.getString("pixcelWidth"));
	}

	@Test
	public void browserCallOpensTheAddress() {
		nativeObject().wnCommonInterface("wnInternalWebBrowserCall", new JSONArray().put("example.test/a?q=b c").put("UTF-8").toString());
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.test/a?q=b+c", view.getDataString());
	}
}
