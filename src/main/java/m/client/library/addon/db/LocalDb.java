/*
 * Manages SQLite database files kept under the library's root directory, which callers name by a
 * path relative to that root. Create, delete, open and close each turn the name into a full path
 * and report the outcome in a ResultInfo: status SUCCESS or FAIL, plus path, alias, source and
 * file name. Open handles live in the shared static dbManager map, so later calls reuse them.
 * Delete refuses while a handle is held there, and close releases it. SQL runs either
 * synchronously, with rows returned as JSON, or as a ';'-separated batch in one transaction on a
 * single background worker thread.
 */
package m.client.library.addon.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDb {

	static String root_path;

	/**
	 * Open handles shared by every method, keyed by the name string exactly as the caller passed
	 * it rather than by the resolved path. An entry exists from OpenDb or ExecuteSql until CloseDb
	 * removes it.
	 */
	static HashMap<String, SQLiteDatabase> dbManager = new HashMap<String, SQLiteDatabase>();

	public static ResultInfo CreateDb(Context context, String db_name) {
		ResultInfo resultInfo = new ResultInfo();
		String rootPath = getRootPath();
		// A leading '/' is dropped so the name is always appended to the root: with root "R/" and
		// name "/sub/a.db" the full path is "R/sub/a.db". Every method below resolves the name the
		// same way.
		String fullpath = rootPath + (db_name.startsWith("/") ? db_name.substring(1) : db_name);
		File f = new File(fullpath);

		// Any '..' segment is refused before the file system is touched, and an existing file is
		// never overwritten.
		if (hasParentReference(db_name)) {
			resultInfo.setStatus("FAIL");
			resultInfo.setError("INVALID LOCAL DB PATH (" + db_name + ")");
		} else if (f.exists()) {
			resultInfo.setStatus("FAIL");
			resultInfo.setError("LOCAL DB FILE (" + f.getName() + ") ALREADY EXIST");
		} else {
			String fileName = getFileNameFromPath(fullpath);
			// Strips the file name to leave its directory, so "R/sub/a.db" becomes "R/sub/". That
			// directory and any missing parents are created before SQLite opens the file.
			String dirPath = fullpath.replace(fileName, "");
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			resultInfo.setStatus("SUCCESS");
			resultInfo.setPath(IOUtils.getRelativePathFromFullpath(fullpath));
			resultInfo.setAlias(IOUtils.getSchemeFromFullpath(fullpath));
			resultInfo.setSource(fullpath);
			resultInfo.setName(fileName);

			// Opening and at once closing makes SQLite create the empty database file. No handle
			// is kept, so OpenDb or ExecuteSql must still open it before use.
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(fullpath, null);
			db.close();
		}

		return resultInfo;
	}

	public static ResultInfo DeleteDb(Context context, String db_name) {
		ResultInfo resultInfo = new ResultInfo();
		String rootPath = getRootPath();
		String fullpath = rootPath + (db_name.startsWith("/") ? db_name.substring(1) : db_name);
		File f = new File(fullpath);
		File journal = new File(fullpath + "-journal");
		String fileName = getFileNameFromPath(fullpath);

		// Deletion needs three things: the name passes the '..' check, the file exists, and no
		// handle is cached under this exact name in dbManager.
		if (!hasParentReference(db_name) && f.exists()) {
			SQLiteDatabase db = dbManager.get(db_name);

			if (db == null) {
				f.delete();
				// The rollback journal that SQLite keeps beside the file is removed too, when
				// present.
				if (journal.exists()) {
					journal.delete();
				}

				resultInfo.setStatus("SUCCESS");
				resultInfo.setPath(IOUtils.getRelativePathFromFullpath(fullpath));
				resultInfo.setAlias(IOUtils.getSchemeFromFullpath(fullpath));
				resultInfo.setSource(fullpath);
				resultInfo.setName(fileName);
			} else {
				resultInfo.setStatus("FAIL");
				resultInfo.setError("LOCAL DB FILE (" + fileName + ") IN USE");
			}
		} else {
			resultInfo.setStatus("FAIL");
			resultInfo.setError("LOCAL DB FILE NOT FOUND (" + fileName + ")  FILE");
		}

		return resultInfo;
	}

	public static ResultInfo OpenDb(Context context, String db_name) {
		ResultInfo resultInfo = new ResultInfo();
		String rootPath = getRootPath();
		String fullpath = rootPath + (db_name.startsWith("/") ? db_name.substring(1) : db_name);
		String fileName = getFileNameFromPath(fullpath);
		File f = new File(fullpath);

		if (!hasParentReference(db_name) && f.exists()) {
			SQLiteDatabase db = dbManager.get(db_name);

			// Opening a name that is already open reuses the cached handle and still reports
			// SUCCESS. Flags 0 open the file read-write without creating it.
			if (db == null) {
				db = SQLiteDatabase.openDatabase(fullpath, null, 0);
				dbManager.put(db_name, db);
			}

			resultInfo.setStatus("SUCCESS");
			resultInfo.setPath(IOUtils.getRelativePathFromFullpath(fullpath));
			resultInfo.setAlias(IOUtils.getSchemeFromFullpath(fullpath));
			resultInfo.setSource(fullpath);
			resultInfo.setName(fileName);
		} else {
			resultInfo.setStatus("FAIL");
			resultInfo.setError("LOCAL DB NOT FOUND (" + fileName + ") FILE");
		}

		return resultInfo;
	}

	public static ResultInfo CloseDb(Context context, String db_name) {
		ResultInfo resultInfo = new ResultInfo();
		String rootPath = getRootPath();
		String fullpath = rootPath + (db_name.startsWith("/") ? db_name.substring(1) : db_name);
		// There is no file or path check here. Success depends only on a handle being cached under
		// this exact name, so a second close of the same name yields FAIL.
		SQLiteDatabase db = dbManager.get(db_name);
		if (db == null) {
			resultInfo.setStatus("FAIL");
			resultInfo.setError("LOCAL DB NOT OPEN");
		} else {
			db.close();
			dbManager.remove(db_name);

			resultInfo.setStatus("SUCCESS");
			resultInfo.setPath(IOUtils.getRelativePathFromFullpath(fullpath));
			resultInfo.setAlias(IOUtils.getSchemeFromFullpath(fullpath));
			resultInfo.setSource(fullpath);
			resultInfo.setName(getFileNameFromPath(fullpath));
		}

		return resultInfo;
	}

	public static JSONObject ExecuteSql(Context context, String db_name, String sql) {
		JSONObject resultInfo = new JSONObject();
		String rootPath = getRootPath();
		String fullpath = rootPath + (db_name.startsWith("/") ? db_name.substring(1) : db_name);
		File f = new File(fullpath);

		SQLiteDatabase db = null;

		if (!hasParentReference(db_name) && f.exists()) {
			db = dbManager.get(db_name);

			// Unlike OpenDb, a cached handle that has since been closed is replaced by a fresh
			// one. If the name fails the checks, db stays null and the FAIL branch below reports
			// it.
			if (db == null || !db.isOpen()) {
				db = SQLiteDatabase.openDatabase(fullpath, null, 0);
				dbManager.put(db_name, db);
			}
		}

		try {
			if (db != null) {
				String lowercaseSql = sql.toLowerCase();
				if (lowercaseSql.matches("select.*") || lowercaseSql.matches("pragma.*")) {
					Cursor c = db.rawQuery(sql, null);

					c.moveToFirst();

					// Counts are stored as strings, for example "3" rather than 3.
					resultInfo.put("row_count", String.valueOf(c.getCount()));
					resultInfo.put("column_count", String.valueOf(c.getColumnCount()));

					JSONArray fields = new JSONArray();
					for (int i = 0; i < c.getColumnCount(); i++) {
						fields.put(c.getColumnName(i));
					}

					JSONArray rows = new JSONArray();

					// With no rows, moveToFirst leaves the cursor past the end, so the result is
					// an empty rows array. Each row maps column name to the value read as a
					// string.
					while (!c.isAfterLast()) {
						JSONObject row = new JSONObject();

						for (int i = 0; i < c.getColumnCount(); i++) {
							row.put(c.getColumnName(i), c.getString(i));
						}
						rows.put(row);
						c.moveToNext();
					}

					resultInfo.put("fields", fields);
					resultInfo.put("rows", rows);
					resultInfo.put("path", IOUtils.getRelativePathFromFullpath(fullpath));
					resultInfo.put("alias", IOUtils.getSchemeFromFullpath(fullpath));
					resultInfo.put("source", fullpath);
					resultInfo.put("name", getFileNameFromPath(fullpath));
					resultInfo.put("status", "SUCCESS");

					c.close();
				} else {
					db.execSQL(sql);
					resultInfo.put("row_count", "0");
					resultInfo.put("column_count", "0");
					resultInfo.put("fields", new JSONArray());
					resultInfo.put("rows", new JSONArray());
					resultInfo.put("path", IOUtils.getRelativePathFromFullpath(fullpath));
					resultInfo.put("alias", IOUtils.getSchemeFromFullpath(fullpath));
					resultInfo.put("source", fullpath);
					resultInfo.put("name", getFileNameFromPath(fullpath));
					resultInfo.put("status", "SUCCESS");
				}
			} else {
				resultInfo.put("status", "FAIL");
				resultInfo.put("error", "LOCAL DB FILE NOT OPEN");
			}
		} catch (JSONException e) {
			PLog.printTrace(e);
		} catch (SQLiteException e) {
			PLog.printTrace(e);
			// The error text is the part of the SQLite message before the first ':', so "no such
			// table: t" gives "no such table".
			String[] strResult = e.getMessage().split(":");

			try {
				if (strResult != null && strResult.length > 0) {
					resultInfo.put("status", "FAIL");
					resultInfo.put("error", strResult[0]);
				} else {
					resultInfo.put("status", "FAIL");
					resultInfo.put("error", "SQLiteDatabase FAIL");
				}
			} catch (JSONException e1) {
				PLog.printTrace(e1);
			}
		}

		return resultInfo;
	}

	/**
	 * Returns the part after the last '/', or the whole path when it has none: "a/b/c.db" gives
	 * "c.db".
	 */
	public static String getFileNameFromPath(String path) {
		String result = path;
		if (path.contains("/")) {
			result = path.substring(path.lastIndexOf("/") + 1);
		}

		return result;
	}

	public static String getRootPath() {
		return CommonLibHandler.getInstance().g_strRootDir;
	}

	/**
	 * Splits on both '/' and '\' and looks for a segment that is exactly '..'. So "x/../y" is
	 * refused, while a name like "..db" passes.
	 */
	private static boolean hasParentReference(String name) {
		for (String segment : name.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

	private static WorkerThread mWorkerThread;

	/**
	 * Creates and starts the single shared worker thread on first use only, calling prepareHandler
	 * after start. Later calls do nothing.
	 */
	public static void prepareWorkerThread() {
		if (mWorkerThread == null) {
			mWorkerThread = new WorkerThread("WorkerThread");
			mWorkerThread.start();
			mWorkerThread.prepareHandler();
		}
	}

	/**
	 * Returns as soon as the work is queued on the worker thread, so the caller receives no result
	 * or error. Failures are only logged.
	 */
	public static void ExecuteSqlMutiple(AbstractActivity activity, final String dbName, final String sql) {

		prepareWorkerThread();
		mWorkerThread.postTask(new Runnable() {

			@Override
			public void run() {
				String rootPath = getRootPath();
				String fullpath = rootPath + (dbName.startsWith("/") ? dbName.substring(1) : dbName);
				File f = new File(fullpath);

				SQLiteDatabase db = null;

				if (!hasParentReference(dbName) && f.exists()) {
					db = dbManager.get(dbName);

					if (db == null || !db.isOpen()) {
						// Only reached when the file already exists, so this opens rather than
						// creates it. The handle is cached in dbManager as in ExecuteSql.
						db = SQLiteDatabase.openOrCreateDatabase(fullpath, null);
						dbManager.put(dbName, db);
					}

					try {
						if (db != null) {
							// statements are separated by ';' and run in a single transaction
							String[] query = sql.split(";");

							db.beginTransaction();

							for (String statement : query) {
								if (!TextUtils.isEmpty(statement)) {
									// If the handle has been closed, the remaining statements are
									// skipped and the transaction is never marked successful.
									if(!db.isOpen()){
										break;
									}

									String lowercaseSql = statement.toLowerCase();
									if (lowercaseSql.matches("select.*") || lowercaseSql.matches("pragma.*")) {
										// Query results are not read; the cursor is closed
										// straight away.
										Cursor c = db.rawQuery(statement, null);
										c.close();
									} else {
										db.execSQL(statement);
									}
								}
							}
							
							if(db.isOpen()){
								// Marking success before endTransaction in the finally block
								// commits all statements together. An exception skips this line,
								// so endTransaction rolls the whole batch back.
								db.setTransactionSuccessful();
							}
						} else {
							PLog.d("error", "LOCAL DB FILE NOT OPEN");
						}
					} catch (SQLiteException e) {
						PLog.d("error", "SQLiteException");
					}finally{
						db.endTransaction();
					}
				}
			}
		});
	}

}
