/*
 * Exercises the database functions of the page bridge through PageNative. Each call passes a JSON
 * object whose "path" is resolved under the activity's files directory. LocalDb.dbManager is a
 * static map of open handles that outlives a single test, so startApp closes and clears it before
 * each test. The wn2 functions report in "status" and "error". The older wn functions put their
 * messages in "status". Multi-statement execution answers in "result" and finishes later.
 */
package m.client.library.addon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import m.client.library.addon.PageNative;

/** The DB addon, called by the page's JavaScript through "Native", on databases in the app's storage. */
@RunWith(RobolectricTestRunner.class)
public class WNInterfaceDBTest {
	private PageNative page;
	private File root;

	@Before
	public void startApp() {
		// a new process: no database handles are left open from before
		for (SQLiteDatabase db : LocalDb.dbManager.values()) {
			db.close();
		}
		LocalDb.dbManager.clear();
		page = new PageNative();
		// The file checks below resolve the same relative paths against this directory.
		root = page.page.getFilesDir();
	}

	/**
	 * Builds the {"path": ...} object that every call starts from; callers add further keys to it.
	 */
	private static JSONObject db(String path) throws Exception {
		return new JSONObject().put("path", path);
	}

	/**
	 * "multiple" is "Y" for a semicolon-separated batch and "N" for a single statement.
	 */
	private JSONObject execute(String path, String sql, String multiple) throws Exception {
		return page.callForJson("wn2DbExecute", db(path).put("sql", sql).put("multiple", multiple));
	}

	@Test
	public void databaseIsCreatedOpenedClosedAndDeleted() throws Exception {
		JSONObject created = page.callForJson("wn2DbCreate", db("data/home.db"));
		assertEquals("SUCCESS", created.getString("status"));
		assertEquals("home.db", created.getString("name"));
		assertTrue(new File(root, "data/home.db").isFile());
		assertEquals("SUCCESS", page.callForJson("wn2LocalDbOpen", db("data/home.db")).getString("status"));
		assertEquals("SUCCESS", page.callForJson("wn2DbClose", db("data/home.db")).getString("status"));
		assertEquals("SUCCESS", page.callForJson("wn2LocalDbDelete", db("data/home.db")).getString("status"));
		assertFalse(new File(root, "data/home.db").exists());
	}

	@Test
	public void selectedRowsComeBackAsJson() throws Exception {
		// Both naming styles (wn2LocalDb... and wn2Db...) are called on the same database here and
		// in the first test.
		page.call("wn2LocalDbCreate", db("home.db"));
		page.call("wn2DbOpen", db("home.db"));
		String[] statements = {"create table device (id integer, name text)", "insert into device values (1, 'door')",
				"insert into device values (2, 'light')"};
		for (String sql : statements) {
			assertEquals("SUCCESS", execute("home.db", sql, "N").getString("status"));
		}
		JSONObject rows = page.callForJson("wn2LocalDbExecuteSql", db("home.db").put("sql", "select * from device order by id"));
		// Values come back as strings: row_count is "2" and id is "1". "fields" lists the column
		// names in the order of the select.
		assertEquals("2", rows.getString("row_count"));
		assertEquals(new JSONArray().put("id").put("name").toString(), rows.getJSONArray("fields").toString());
		assertEquals("light", rows.getJSONArray("rows").getJSONObject(1).getString("name"));
		assertEquals("1", rows.getJSONArray("rows").getJSONObject(0).getString("id"));
	}

	@Test
	public void multipleStatementsRunOnTheWorkerThread() throws Exception {
		page.call("wn2DbCreate", db("batch.db"));
		String batch = "create table t (a integer);insert into t values (1);insert into t values (2)";
		// With multiple set to "Y", the call answers in "result" at once. The loop then polls a
		// count query every 20 ms until it succeeds, which means the table exists, or until 5 s
		// pass.
		assertEquals("SUCCESS", execute("batch.db", batch, "Y").getString("result"));
		long deadline = System.currentTimeMillis() + 5000;
		JSONObject count;
		do {
			Thread.sleep(20);
			count = execute("batch.db", "select count(*) as n from t", "N");
		} while (!"SUCCESS".equals(count.getString("status")) && System.currentTimeMillis() < deadline);
		assertEquals("2", count.getJSONArray("rows").getJSONObject(0).getString("n"));
	}

	@Test
	public void olderFunctionsAnswerInStatus() throws Exception {
		assertEquals("SUCCESS", page.callForJson("wnLocalDbCreate", "old.db").getString("status"));
		// A second create of the same file reports "ALREADY EXIST" in status instead of failing
		// the call.
		assertEquals("LOCAL DB FILE (old.db) ALREADY EXIST", page.callForJson("wnLocalDbCreate", "old.db").getString("status"));
		assertEquals("SUCCESS", page.callForJson("wnLocalDbOpen", "old.db").getString("status"));
		JSONObject sql = new JSONObject().put("db_name", "old.db").put("sql", "pragma user_version");
		assertEquals("0", page.callForJson("wnLocalDbExecuteSql", sql).getJSONArray("rows").getJSONObject(0).getString("user_version"));
		// Deleting an open database is refused with "IN USE"; the delete succeeds only after the
		// database is closed.
		assertEquals("LOCAL DB FILE (old.db) IN USE", page.callForJson("wnLocalDbDelete", "old.db").getString("status"));
		assertEquals("SUCCESS", page.callForJson("wnLocalDbClose", "old.db").getString("status"));
		assertEquals("SUCCESS", page.callForJson("wnLocalDbDelete", "old.db").getString("status"));
	}

	@Test
	public void sqlErrorsAndClosedDatabasesFail() throws Exception {
		page.call("wn2DbCreate", db("home.db"));
		JSONObject wrong = execute("home.db", "select * from nope", "N");
		assertEquals("FAIL", wrong.getString("status"));
		// Only the short "no such table" text is expected as the error.
		assertEquals("no such table", wrong.getString("error"));
		assertEquals("LOCAL DB FILE NOT OPEN", execute("none.db", "select 1", "N").getString("error"));
		assertEquals("LOCAL DB NOT OPEN", page.callForJson("wn2LocalDbClose", db("none.db")).getString("error"));
		assertEquals("LOCAL DB NOT FOUND (none.db) FILE", page.callForJson("wn2DbOpen", db("none.db")).getString("error"));
		assertEquals("LOCAL DB FILE (home.db) ALREADY EXIST", page.callForJson("wn2DbCreate", db("home.db")).getString("error"));
		// A path that climbs out of the files directory with "../" is rejected.
		assertEquals("INVALID LOCAL DB PATH (../home.db)", page.callForJson("wn2DbCreate", db("../home.db")).getString("error"));
		// Without a "multiple" key, wn2DbExecute answers FAIL in "result".
		assertEquals("FAIL", page.callForJson("wn2DbExecute", db("home.db").put("sql", "select 1")).getString("result"));
	}
}
