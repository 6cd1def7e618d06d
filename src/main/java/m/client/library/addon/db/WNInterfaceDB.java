/*
 * Exposes LocalDb to a WebView page as bridge methods that take a string and return a string. The
 * wnLocalDb* methods take a bare database name and put the whole ResultInfo under "status". The
 * wn2* methods take JSON text with a "path" key and flatten the result into status plus either
 * path, alias, source and name, or error. Each wn2LocalDb* method and its wn2Db* twin behave the
 * same. SQL calls return the JSON built by LocalDb.ExecuteSql, while wn2DbExecute can instead
 * queue a batch on LocalDb's worker thread.
 */
package m.client.library.addon.db;

import android.text.TextUtils;
import android.webkit.WebView;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceDB extends AbstractInterface {

	public WNInterfaceDB(AbstractActivity activity, WebView view) {
		super(activity, view);
	}

	public String wnLocalDbCreate(String db_name) {
		JSONObject json = new JSONObject();
		try {
			// Unlike the wn2 variants, this stores the ResultInfo object itself under "status"
			// rather than its separate fields.
			json.put("status", LocalDb.CreateDb(callerObject, db_name));
		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	public String wn2LocalDbCreate(String dataJson) {
		JSONObject json = new JSONObject();
		String path = "";

		try {
			// A null or empty argument leaves path as "", which LocalDb resolves to the root
			// directory itself. A JSON object without "path" makes getString throw, so the catch
			// leaves json empty and "{}" is returned.
			if (!TextUtils.isEmpty(dataJson)) {
				JSONObject data = new JSONObject(dataJson);
				path = data.getString("path");
			}

			ResultInfo resultInfo = LocalDb.CreateDb(callerObject, path);
			json.put("status", resultInfo.getStatus());

			// Result fields are copied only on SUCCESS; on FAIL only status and error are sent.
			if (resultInfo.getStatus().equals("SUCCESS")) {
				json.put("path", resultInfo.getPath());
				json.put("alias", resultInfo.getAlias());
				json.put("source", resultInfo.getSource());
				json.put("name", resultInfo.getName());
			} else {
				json.put("error", resultInfo.getError());
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	/**
	 * Behaves exactly like wn2LocalDbCreate, with the same JSON input and output.
	 */
	public String wn2DbCreate(String dataJson) {
		JSONObject json = new JSONObject();
		String path = "";

		try {
			if (!TextUtils.isEmpty(dataJson)) {
				JSONObject data = new JSONObject(dataJson);
				path = data.getString("path");
			}

			ResultInfo resultInfo = LocalDb.CreateDb(callerObject, path);
			json.put("status", resultInfo.getStatus());

			if (resultInfo.getStatus().equals("SUCCESS")) {
				json.put("path", resultInfo.getPath());
				json.put("alias", resultInfo.getAlias());
				json.put("source", resultInfo.getSource());
				json.put("name", resultInfo.getName());
			} else {
				json.put("error", resultInfo.getError());
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	/**
	 * Delete fails while the name is open, so the page must first call wnLocalDbClose with the
	 * same name.
	 */
	public String wnLocalDbDelete(String db_name) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", LocalDb.DeleteDb(callerObject, db_name));
		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	public String wn2LocalDbDelete(String dataJson) {
		JSONObject json = new JSONObject();
		String path = "";

		try {
			if (!TextUtils.isEmpty(dataJson)) {
				JSONObject data = new JSONObject(dataJson);
				path = data.getString("path");
			}

			// DeleteDb matches open handles by this exact path string, so it must equal the string
			// used to open the database.
			ResultInfo resultInfo = LocalDb.DeleteDb(callerObject, path);
			json.put("status", resultInfo.getStatus());

			if (resultInfo.getStatus().equals("SUCCESS")) {
				json.put("path", resultInfo.getPath());
				json.put("alias", resultInfo.getAlias());
				json.put("source", resultInfo.getSource());
				json.put("name", resultInfo.getName());
			} else {
				json.put("error", resultInfo.getError());
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	/**
	 * Behaves exactly like wn2LocalDbDelete, with the same JSON input and output.
	 */
	public String wn2DbDelete(String dataJson) {
		JSONObject json = new JSONObject();
		String path = "";

		try {
			if (!TextUtils.isEmpty(dataJson)) {
				JSONObject data = new JSONObject(dataJson);
				path = data.getString("path");
			}

			ResultInfo resultInfo = LocalDb.DeleteDb(callerObject, path);
			json.put("status", resultInfo.getStatus());

			if (resultInfo.getStatus().equals("SUCCESS")) {
				json.put("path", resultInfo.getPath());
				json.put("alias", resultInfo.getAlias());
				json.put("source", resultInfo.getSource());
				json.put("name", resultInfo.getName());
			} else {
				json.put("error", resultInfo.getError());
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	/**
	 * Opening the same name again reuses the cached handle and still reports SUCCESS.
	 */
	public String wnLocalDbOpen(String db_name) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", LocalDb.OpenDb(callerObject, db_name));
		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	public String wn2LocalDbOpen(String dataJson) {
		JSONObject json = new JSONObject();
		String path = "";

		try {
			if (!TextUtils.isEmpty(dataJson)) {
				JSONObject data = new JSONObject(dataJson);
				path = data.getString("path");
			}

			// The handle opened here stays cached in LocalDb until a close call with the same path
			// string.
			ResultInfo resultInfo = LocalDb.OpenDb(callerObject, path);
			json.put("status", resultInfo.getStatus());

			if (resultInfo.getStatus().equals("SUCCESS")) {
				json.put("path", resultInfo.getPath());
				json.put("alias", resultInfo.getAlias());
				json.put("source", resultInfo.getSource());
				json.put("name", resultInfo.getName());
			} else {
				json.put("error", resultInfo.getError());
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	/**
	 * Behaves exactly like wn2LocalDbOpen, with the same JSON input and output.
	 */
	public String wn2DbOpen(String dataJson) {
		JSONObject json = new JSONObject();
		String path = "";

		try {
			if (!TextUtils.isEmpty(dataJson)) {
				JSONObject data = new JSONObject(dataJson);
				path = data.getString("path");
			}

			ResultInfo resultInfo = LocalDb.OpenDb(callerObject, path);
			json.put("status", resultInfo.getStatus());

			if (resultInfo.getStatus().equals("SUCCESS")) {
				json.put("path", resultInfo.getPath());
				json.put("alias", resultInfo.getAlias());
				json.put("source", resultInfo.getSource());
				json.put("name", resultInfo.getName());
			} else {
				json.put("error", resultInfo.getError());
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	/**
	 * Closing succeeds only for a name that is currently open, including one opened implicitly by
	 * an SQL call.
	 */
	public String wnLocalDbClose(String db_name) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", LocalDb.CloseDb(callerObject, db_name));
		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	public String wn2LocalDbClose(String dataJson) {
		JSONObject json = new JSONObject();
		String path = "";

		try {
			if (!TextUtils.isEmpty(dataJson)) {
				JSONObject data = new JSONObject(dataJson);
				path = data.getString("path");
			}

			ResultInfo resultInfo = LocalDb.CloseDb(callerObject, path);
			json.put("status", resultInfo.getStatus());

			if (resultInfo.getStatus().equals("SUCCESS")) {
				json.put("path", resultInfo.getPath());
				json.put("alias", resultInfo.getAlias());
				json.put("source", resultInfo.getSource());
				json.put("name", resultInfo.getName());
			} else {
				json.put("error", resultInfo.getError());
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	/**
	 * Behaves exactly like wn2LocalDbClose, with the same JSON input and output.
	 */
	public String wn2DbClose(String dataJson) {
		JSONObject json = new JSONObject();
		String path = "";

		try {
			if (!TextUtils.isEmpty(dataJson)) {
				JSONObject data = new JSONObject(dataJson);
				path = data.getString("path");
			}

			ResultInfo resultInfo = LocalDb.CloseDb(callerObject, path);
			json.put("status", resultInfo.getStatus());

			if (resultInfo.getStatus().equals("SUCCESS")) {
				json.put("path", resultInfo.getPath());
				json.put("alias", resultInfo.getAlias());
				json.put("source", resultInfo.getSource());
				json.put("name", resultInfo.getName());
			} else {
				json.put("error", resultInfo.getError());
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return json.toString();
	}

	/**
	 * Expects the keys "db_name" and "sql". Malformed JSON or a missing key returns the FAIL
	 * result string instead of LocalDb's output. The database need not be opened first, because
	 * ExecuteSql opens and caches it when the file exists.
	 */
	public String wnLocalDbExecuteSql(String dataJson) {
		JSONObject json = null;

		try {
			JSONObject data = new JSONObject(dataJson);
			String db_name = data.getString("db_name");
			String sql = data.getString("sql");

			json = LocalDb.ExecuteSql(callerObject, db_name, sql);

		} catch (JSONException e) {
			PLog.printTrace(e);
			return setResultString("FAIL");
		}

		return json.toString();
	}

	/**
	 * Same as wnLocalDbExecuteSql, but reads the database name from the "path" key.
	 */
	public String wn2LocalDbExecuteSql(String dataJson) {
		JSONObject json = null;

		try {
			JSONObject data = new JSONObject(dataJson);
			String path = data.getString("path");
			String sql = data.getString("sql");

			json = LocalDb.ExecuteSql(callerObject, path, sql);

		} catch (JSONException e) {
			PLog.printTrace(e);
			return setResultString("FAIL");
		}

		return json.toString();
	}

	/**
	 * Needs "path", "sql" and "multiple"; if any key is missing, the FAIL result string is
	 * returned.
	 */
	public String wn2DbExecute(String dataJson) {
		JSONObject json = null;

		try {
			JSONObject data = new JSONObject(dataJson);
			String path = data.getString("path");
			String sql = data.getString("sql");
			String multiple = data.getString("multiple");

			// Only "N" runs the SQL synchronously and returns rows. Any other value, including "n"
			// or "Y", queues the ';'-separated batch, so the SUCCESS returned below only means the
			// batch was queued.
			if ("N".equals(multiple)) {
				json = LocalDb.ExecuteSql(callerObject, path, sql);
			} else {
				LocalDb.ExecuteSqlMutiple(callerObject, path, sql);
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
			return setResultString("FAIL");
		}

		// multiple statements run asynchronously and produce no result object
		if (json == null) {
			return setResultString("SUCCESS");
		}

		return json.toString();
	}
}
