/*
 * Tests the zip addon through PageNative. Its callForJson returns a function's immediate JSON
 * answer, awaitJson waits for the JSON sent to a named callback, and call passes positional
 * arguments. Before each test, two files are written under the app's storage root: box/a.txt and
 * box/sub/b.txt. The tests zip that folder and unzip it with both the wn2 functions and the older
 * wnZip/wnUnZip, check AES encryption when a password is given, and check how bad names, missing
 * archives and outside destinations are answered.
 */
package m.client.library.addon.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import m.client.android.library.core.utils.FileIoUtil;
import m.client.library.addon.PageNative;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

/** The zip addon, called by the page's JavaScript through "Native", on a folder in the app's external storage. */
@RunWith(RobolectricTestRunner.class)
public class WNInterfaceZipTest {
	private PageNative page;
	private String rootPath;

	@Before
	public void startApp() throws Exception {
		page = new PageNative();
		rootPath = FileIoUtil.getRootPath();
		write(rootPath + "box/a.txt", "first");
		write(rootPath + "box/sub/b.txt", "second");
	}

	private static void write(String path, String text) throws Exception {
		File f = new File(path);
		// Creates box and box/sub before writing, since the files sit in folders that may not
		// exist yet.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	private static JSONArray boxList() throws Exception {
		// A single entry naming the "box" folder relative to the root; the unzipped files come
		// back under a box/ folder, as the reads below show.
		return new JSONArray().put(new JSONObject().put("path", "box"));
	}

	@Test
	public void zippedFolderUnzipsToTheSameFiles() throws Exception {
		// The list is given as its JSON text, not as a nested array.
		JSONObject zip = new JSONObject().put("path", "box.zip").put("list", boxList().toString())
				.put("callback", "onZip").put("useIndicator", "N");
		assertEquals("PROCESSING", page.callForJson("wn2Zip", zip).getString("status"));
		JSONObject zipped = page.awaitJson("onZip");
		assertEquals("ext://box.zip", zipped.getString("alias"));

		JSONObject unzip = new JSONObject().put("path", "ext://box.zip").put("destination", "doc://out")
				.put("callback", "onUnzip").put("useIndicator", "N");
		assertEquals("PROCESSING", page.callForJson("wn2Unzip", unzip).getString("status"));
		JSONObject unzipped = page.awaitJson("onUnzip");
		assertEquals("SUCCESS", unzipped.getString("status"));
		// The callback's list arrives as JSON text and holds two entries.
		assertEquals(2, new JSONArray(unzipped.getString("list")).length());
		String out = page.page.getFilesDir() + "/out/box/";
		assertEquals("first", read(out + "a.txt"));
		assertEquals("second", read(out + "sub/b.txt"));
		// a destination outside the app's storage is refused, and nothing is made there
		File outside = new File(System.getProperty("java.io.tmpdir"), "outside" + System.nanoTime());
		unzip.put("destination", "file://" + outside.getPath());
		// An outside destination is refused in the immediate answer, with the full path in the
		// message, and not through the callback.
		assertEquals(outside.getPath() + " is outside the storage folder.", page.callForJson("wn2Unzip", unzip).getString("error"));
		assertFalse(outside.exists());
	}

	@Test
	public void passwordZipIsAesEncryptedAndUnzipsWithThePassword() throws Exception {
		JSONObject zip = new JSONObject().put("path", "locked.zip").put("list", boxList().toString()).put("password", "s3cret")
				.put("callback", "onZip").put("useIndicator", "N");
		page.callForJson("wn2Zip", zip);
		assertEquals("SUCCESS", page.awaitJson("onZip").getString("status"));
		// zip4j's getFileHeaders returns a raw list, so each header is cast. Folder entries are
		// skipped because only file entries carry encrypted data.
		for (Object header : new ZipFile(rootPath + "locked.zip").getFileHeaders()) {
			if (!((FileHeader) header).isDirectory()) {
				assertEquals(Zip4jConstants.ENC_METHOD_AES, ((FileHeader) header).getEncryptionMethod());
			}
		}
		JSONObject unzip = new JSONObject().put("path", "ext://locked.zip").put("destination", "doc://locked").put("password", "s3cret")
				.put("callback", "onUnzip").put("useIndicator", "N");
		page.callForJson("wn2Unzip", unzip);
		assertEquals("SUCCESS", page.awaitJson("onUnzip").getString("status"));
		assertEquals("second", read(page.page.getFilesDir() + "/locked/box/sub/b.txt"));
	}

	@Test
	public void olderFunctionsZipAndUnzip() throws Exception {
		// Positional arguments: archive name, folder list, callback name, and an empty options
		// string.
		page.call("wnZip", "old.zip", boxList().toString(), "onZip", "");
		assertEquals("SUCCESS", page.awaitJson("onZip").getString("status"));
		assertTrue(new File(rootPath + "old.zip").isFile());

		// The source is the archive's absolute path given as a quoted JSON string. "unpacked" is
		// resolved against the storage root, as the read below shows.
		page.call("wnUnZip", JSONObject.quote(rootPath + "old.zip"), "unpacked", "onUnzip", "{\"indicator\":false}");
		assertEquals("SUCCESS", page.awaitJson("onUnzip").getString("status"));
		assertEquals("second", read(rootPath + "unpacked/box/sub/b.txt"));
	}

	@Test
	public void badArchiveNamesFail() throws Exception {
		JSONObject zip = new JSONObject().put("path", "box.tar").put("list", boxList().toString())
				.put("callback", "onZip").put("useIndicator", "N");
		// A non-.zip name fails in the immediate answer, and no file with that name is left
		// behind.
		assertEquals("Zip failed.", page.callForJson("wn2Zip", zip).getString("error"));
		assertFalse(new File(rootPath + "box.tar").exists());
		// The older function reports a name that leaves the root through its callback as FAIL, not
		// as an immediate error.
		page.call("wnZip", "../old.zip", boxList().toString(), "onOldZip", "");
		assertEquals("FAIL", page.awaitJson("onOldZip").getString("status"));

		JSONObject unzip = new JSONObject().put("path", "ext://none.zip").put("destination", "doc://out")
				.put("callback", "onUnzip").put("useIndicator", "N");
		// A missing archive is named by its full resolved path in the error text.
		assertEquals(rootPath + "none.zip is not file(directory).", page.callForJson("wn2Unzip", unzip).getString("error"));
		page.call("wnUnZip", JSONObject.quote(rootPath + "none.zip"), "unpacked", "onOldUnzip", "");
		assertEquals("FAIL", page.awaitJson("onOldUnzip").getString("status"));
	}
}
