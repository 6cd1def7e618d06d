package m.client.library.addon.file;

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

/** The file addon, called by the page's JavaScript through "Native", on files in the app's storage. */
@RunWith(RobolectricTestRunner.class)
public class WNInterfaceFileTest {
	private PageNative page;
	private File root;

	@Before
	public void startApp() throws Exception {
		page = new PageNative();
		root = page.page.getFilesDir();
	}

	/**
	 * Creates the parent directories first, so nested names such as "box/sub/b.txt" can be
	 * written.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Arguments shared by copy and move: no overwrite, no indicator, progress reported to
	 * onProgress, and finish naming the completion callback.
	 */
	private static JSONObject copyArguments(String source, String destination, String finish) throws Exception {
		return new JSONObject().put("source", source).put("destination", destination).put("isOverwrite", "NO")
				.put("useIndicator", "N").put("finish", finish).put("progress", "onProgress");
	}

	@Test
	public void writtenFileReadsBack() throws Exception {
		// The non-ASCII text checks that UTF-8 survives both the write and the read.
		JSONObject write = new JSONObject().put("path", "doc://notes/a.txt").put("contents", "Door 한글")
				.put("encoding", "UTF-8").put("useIndicator", "N").put("callback", "onWrite");
		// The first answer is only PROCESSING. The outcome arrives through onWrite, with the alias
		// echoed back.
		assertEquals("PROCESSING", page.callForJson("wn2FileWrite", write).getString("status"));
		JSONObject written = page.awaitJson("onWrite");
		assertEquals("SUCCESS", written.getString("status"));
		assertEquals("doc://notes/a.txt", written.getString("alias"));

		JSONObject read = new JSONObject().put("path", "doc://notes/a.txt").put("encoding", "UTF-8")
				.put("useIndicator", "N").put("callback", "onRead");
		page.call("wn2FileRead", read);
		JSONObject answer = page.awaitJson("onRead");
		assertEquals("SUCCESS", answer.getString("status"));
		assertEquals("Door 한글", answer.getString("data"));
		// The size is the encoded byte count, not the character count: 5 ASCII bytes plus 2 Hangul
		// characters at 3 bytes each gives 11, where the string has 7 characters.
		assertEquals(String.valueOf("Door 한글".getBytes(StandardCharsets.UTF_8).length), answer.getString("size"));
	}

	@Test
	public void createInfoAndRemove() throws Exception {
		JSONObject created = page.callForJson("wn2FileCreate", new JSONObject().put("path", "doc://box").put("type", "DIR"));
		assertEquals("SUCCESS", created.getString("status"));
		assertTrue(new File(root, "box").isDirectory());
		write("box/a.txt", "12345");

		JSONObject info = page.callForJson("wn2FileInfo", new JSONObject().put("path", "doc://box"));
		assertEquals("DIR", info.getString("type"));
		// For a directory, the size is the total of its contents; the single 5-byte file gives
		// "5".
		assertEquals("5", info.getString("size"));

		// Removing a non-empty directory also removes what is inside it.
		assertEquals("SUCCESS", page.callForJson("wn2FileRemove", new JSONObject().put("path", "doc://box")).getString("status"));
		assertFalse(new File(root, "box").exists());
	}

	@Test
	public void folderCopyReportsItsFinish() throws Exception {
		write("box/a.txt", "first");
		write("box/sub/b.txt", "second");
		// The copy is recursive, so sub/b.txt arrives, and the source stays in place.
		assertEquals("PROCESSING", page.callForJson("wn2FileCopy", copyArguments("doc://box", "doc://copy", "onCopied")).getString("status"));
		JSONObject finish = page.awaitJson("onCopied");
		assertEquals("SUCCESS", finish.getString("status"));
		assertEquals("doc://copy", finish.getString("alias"));
		assertEquals("second", read(new File(root, "copy/sub/b.txt")));
		assertEquals("first", read(new File(root, "box/a.txt")));
	}

	@Test
	public void moveTakesTheFileAway() throws Exception {
		write("a.txt", "moved");
		page.call("wn2FileMove", copyArguments("doc://a.txt", "doc://b.txt", "onMoved"));
		assertEquals("SUCCESS", page.awaitJson("onMoved").getString("status"));
		assertEquals("moved", read(new File(root, "b.txt")));
		assertFalse(new File(root, "a.txt").exists());
	}

	@Test
	public void listWithFilterGivesOnlyFolders() throws Exception {
		write("box/a.txt", "a");
		new File(root, "box/sub").mkdirs();
		// With filter DIR, only sub is listed from a.txt and sub, so length is "1".
		JSONObject list = page.callForJson("wn2FileList", new JSONObject().put("path", "doc://box").put("filter", "DIR"));
		assertEquals("1", list.getString("length"));
		JSONObject entry = list.getJSONArray("list").getJSONObject(0);
		assertEquals("sub", entry.getString("name"));
		assertEquals("DIR", entry.getString("type"));
	}

	@Test
	public void olderFunctionsWorkUnderTheirRoot() throws Exception {
		// Later checks join this root path directly with relative names, so it is expected to end
		// in a separator.
		String rootPath = FileIoUtil.getRootPath();
		assertEquals("SUCCESS", page.callForJson("wnFileIoCreate", new JSONObject().put("name", "old").put("option", "DIR")).getString("result"));
		JSONObject write = new JSONObject().put("name", "old/a.txt").put("encode", "UTF-8").put("data", "plain");
		assertEquals("SUCCESS", page.callForJson("wnFileIoWriteFile", write).getString("status"));
		JSONObject copy = new JSONObject().put("source", "old/a.txt").put("destination", "old/b.txt").put("overwrite", "NO").put("option", "FILE");
		assertEquals("SUCCESS", page.callForJson("wnFileIoCopy", copy).getString("result"));
		JSONObject move = new JSONObject(copy.toString()).put("source", "old/b.txt").put("destination", "old/c.txt");
		assertEquals("SUCCESS", page.callForJson("wnFileIoMove", move).getString("result"));
		assertEquals("plain", read(new File(rootPath + "old/c.txt")));

		JSONObject list = page.callForJson("wnFileIoList", new JSONObject().put("name", "old").put("option", "FILE"));
		// The count "2" is a.txt plus c.txt: the copy made b.txt, and the move turned b.txt into
		// c.txt.
		assertEquals("2", list.getString("file_count"));
		JSONObject info = page.callForJson("wnFileIoInfo", new JSONObject().put("name", "old/c.txt").put("option", "FILE"));
		assertEquals("5", info.getString("file_size"));

		page.call("wnFileIoReadFile", new JSONObject().put("name", "old/c.txt").put("encode", "UTF-8").put("cb_func", "onOld"));
		// The older read reports through the fixed WNCBFileIo callback. Its first argument is the
		// cb_func name and its third is the data.
		JSONArray read = new JSONArray("[" + page.awaitCallback("WNCBFileIo") + "]");
		assertEquals("onOld", read.getString(0));
		assertEquals("plain", read.getString(2));

		assertEquals("SUCCESS", page.callForJson("wnFileIoDelete", new JSONObject().put("name", "old").put("option", "DIR")).getString("result"));
		assertFalse(new File(rootPath + "old").exists());
	}

	@Test
	public void missingSourcesAndExistingTargetsFail() throws Exception {
		// A missing source makes copy and move fail in their first answer, not through the
		// callback. A missing file for read is reported through its callback.
		JSONObject copy = page.callForJson("wn2FileCopy", copyArguments("doc://none", "doc://copy", "onCopied"));
		assertEquals("Source File not found.", copy.getString("error"));
		JSONObject move = page.callForJson("wn2FileMove", copyArguments("doc://none", "doc://copy", "onMoved"));
		assertEquals("Source File not found.", move.getString("error"));
		page.call("wn2FileRead", new JSONObject().put("path", "doc://none.txt").put("encoding", "UTF-8")
				.put("useIndicator", "N").put("callback", "onRead"));
		assertEquals("FILE NOT FOUND ERROR", page.awaitJson("onRead").getString("error"));
		assertEquals("FAIL", page.callForJson("wn2FileRemove", new JSONObject().put("path", "doc://none")).getString("status"));
		assertEquals("FILE/DIR IS NOT EXIST", page.callForJson("wn2FileList", new JSONObject().put("path", "doc://none")).getString("error"));
		JSONObject oldCopy = new JSONObject().put("source", "none.txt").put("destination", "b.txt").put("overwrite", "NO").put("option", "FILE");
		assertEquals("COPY SOURCE DO NOT EXIST", page.callForJson("wnFileIoCopy", oldCopy).getString("result"));

		new File(root, "box").mkdirs();
		JSONObject again = page.callForJson("wn2FileCreate", new JSONObject().put("path", "doc://box").put("type", "DIR"));
		// Creating a directory that already exists fails with a message naming the alias and the
		// type.
		assertEquals("already created doc://box DIR", again.getString("error"));
		String rootPath = FileIoUtil.getRootPath();
		Files.write(new File(rootPath + "a.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(rootPath + "b.txt").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		oldCopy.put("source", "a.txt");
		// With overwrite set to "NO" and an existing destination, the copy is refused and b.txt
		// keeps "kept".
		assertEquals("COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES", page.callForJson("wnFileIoCopy", oldCopy).getString("result"));
		assertEquals("kept", read(new File(rootPath + "b.txt")));
	}
}
