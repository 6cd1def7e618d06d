/*
 * Exposes file operations to a WebView page as methods that take a JSON options string and return
 * a string. Two families sit side by side. The wn2 methods resolve a path through
 * IOUtils.getRealPath, refuse to create, remove or write inside the asset area, and mostly answer
 * with JSON holding status and, on success, path, alias and source. The wnFileIo methods append a
 * name to FileIoUtil.getRootPath and check it with ensureUnderRoot before touching the file.
 * Reads, writes, copies and moves deliver their outcome by loading a javascript: URL that calls a
 * page callback, and progressClear closes any progress dialog once a result is ready.
 */
package m.client.library.addon.file;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method parses its own input_data, so calls share no state beyond the inherited
 * callerObject and webView.
 */
public class WNInterfaceFile extends AbstractInterface {

	/**
	 * 생성자
	 * 
	 * @param callerObject
	 * @param webView
	 */
	public WNInterfaceFile(AbstractActivity callerObject, WebView webView) {
		super(callerObject, webView);
	}

	/**
	 * 파일/디렉토리를 생성한다.
	 * 
	 * @param input_data
	 * @return
	 */
	public String wn2FileCreate(String input_data) {

		JSONObject result = new JSONObject();

		try {

			JSONObject input_info = new JSONObject(input_data);

			// Both keys are required; a missing one throws JSONException, which the catch below
			// turns into the generic Folder is not created failure.
			String path = input_info.getString("path");
			String type = input_info.getString("type");

			String source = IOUtils.getRealPath(callerObject, path);

			// Asset paths are treated as read-only, so creation there is refused before any File
			// is built.
			if (IOUtils.isAssetResource(source)) {
				result.put("status", "FAIL");
				result.put("error", "Can't create file or directory in asset area !!");

			} else {
				File f = new File(source);
				// An existing target is reported as a failure whatever its kind, so a second
				// create call with the same path does not report success.
				if (f.exists()) {
					result.put("status", "FAIL");
					result.put("error", "already created " + path + " " + type);

				} else {
					// Only FILE, in any letter case, makes a file; every other type value, not
					// just DIR, makes a directory, and mkdirs also creates missing parent
					// directories.
					if (type.equalsIgnoreCase("FILE")) {
						f.createNewFile();
					} else {
						f.mkdirs();
					}
					result.put("status", "SUCCESS");
					// The reply describes the resolved location three ways as IOUtils splits it: a
					// relative path, an alias from getSchemeFromFullpath, and the full source
					// path.
					result.put("path", IOUtils.getRelativePathFromFullpath(source));
					result.put("alias", IOUtils.getSchemeFromFullpath(source));
					result.put("source", source);
				}
			}

		} catch (Exception e) {

			// Any exception ends here with one fixed error text, including an IOException from
			// createNewFile and a JSONException from a missing key.
			try {
				result.put("status", "FAIL");
				result.put("error", "Folder is not created.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return result.toString();
	}

	/**
	 * Creates a new file or directory.
	 *
	 * @param input_data
	 *            the input_data
	 * @return the result
	 */
	public String wnFileIoCreate(String input_data) {
		// Stays the error text unless a branch below replaces it, so an unknown option or a caught
		// exception both return it.
		String result = "FILE/DIR CREATE ERROR";

		try {
			JSONObject input_info = new JSONObject(input_data);
			String name = input_info.getString("name");
			String option = input_info.getString("option");
			String rootPath = FileIoUtil.getRootPath();
			// Rejects names such as /../x that would leave the root; its IOException skips the
			// rest and the default error is returned.
			ensureUnderRoot(rootPath, name);
			// The name is appended to the root as it is, with no separator added between them.
			String fullPath = rootPath + name;

			File f = new File(fullPath);
			if (f.exists()) {
				// Option matching is exact and case-sensitive, unlike the type check in
				// wn2FileCreate.
				if (option.equals("FILE")) {
					if (f.isFile()) {
						result = "FILE/DIR ALREADY EXIST";
					} else {
						// Reached when the name exists as a directory but FILE was asked for;
						// createNewFile returns false because the path exists, so the create error
						// is reported.
						result = f.createNewFile() ? "SUCCESS" : "FILE/DIR CREATE ERROR";
					}
				} else if (option.equals("DIR")) {
					if (f.isDirectory()) {
						result = "FILE/DIR ALREADY EXIST";
					} else {
						// Reached when a file holds the name; mkdir returns false because the path
						// exists, giving the create error.
						result = f.mkdir() ? "SUCCESS" : "FILE/DIR CREATE ERROR";
					}
				} else {
					result = "FILE/DIR CREATE ERROR";
				}
			} else {
				if (option.equals("FILE")) {
					result = f.createNewFile() ? "SUCCESS" : "FILE/DIR CREATE ERROR";
				} else if (option.equals("DIR")) {
					// mkdir makes only the last level, so a missing parent yields the create error
					// rather than new parent directories.
					result = f.mkdir() ? "SUCCESS" : "FILE/DIR CREATE ERROR";
				}
			}
		} catch (IOException e) {
			PLog.printTrace(e);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return setResultString(result);
	}

	/**
	 * 파일/디렉토리를 삭제한다.
	 * 
	 * @param input_data
	 * @return
	 */
	public String wn2FileRemove(String input_data) {

		JSONObject result = new JSONObject();

		try {

			JSONObject input_info = new JSONObject(input_data);

			String path = input_info.getString("path");
			String source = IOUtils.getRealPath(callerObject, path);

			if (IOUtils.isAssetResource(source)) {

				result.put("status", "FAIL");
				result.put("error", "Can't remove file or directory in asset area!!");

			} else {

				File f = new File(source);

				// A path that is neither a file nor a directory, including one that does not exist
				// at all, is reported as File not found.
				if (f.isFile() || f.isDirectory()) {

					if (!f.exists()) {
						result.put("status", "FAIL");
						result.put("error", path + " doesn't exist!");

					} else {
						// A single file is deleted directly; a directory is handed to
						// FileIoUtil.removeDir with the full resolved path.
						if (f.isFile()) {
							f.delete();
						} else {
							FileIoUtil.removeDir(source);
						}
						result.put("status", "SUCCESS");
						result.put("path", IOUtils.getRelativePathFromFullpath(source));
						result.put("alias", IOUtils.getSchemeFromFullpath(source));
						result.put("source", source);
					}

				} else {
					result.put("status", "FAIL");
					result.put("error", "File not found !!");
				}
			}

		} catch (Exception e) {
			// Any exception, including a JSONException from a missing path key, becomes one
			// generic removal failure.
			e.printStackTrace();
			try {
				result.put("status", "FAIL");
				result.put("error", "File or directory is not removed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return result.toString();
	}

	/**
	 * Remove a file or directory.
	 *
	 * @param input_data
	 *            the input_data
	 * @return the result
	 */
	public String wnFileIoDelete(String input_data) {
		// Kept when the option does not match the entry's kind, for example option FILE on a
		// directory, or when an exception is caught.
		String result = "FILE/DIR DELETE ERROR";

		String rootPath = FileIoUtil.getRootPath();

		try {
			JSONObject input_info = new JSONObject(input_data);
			String name = input_info.getString("name");
			String option = input_info.getString("option");

			// Checked before the File is built, so a name climbing out of the root deletes
			// nothing.
			ensureUnderRoot(rootPath, name);
			File f = new File(rootPath + name);
			if (f.exists()) {
				if (option.equals("FILE")) {
					if (f.isFile()) {
						FileIoUtil.removeFile(rootPath + name);
						result = "SUCCESS";
					}
				} else if (option.equals("DIR")) {
					if (f.isDirectory()) {
						FileIoUtil.removeDir(rootPath + name);
						result = "SUCCESS";
					}
				}
			} else {
				// Only a missing entry gets its own status text.
				result = "FILE/DIR IS NOT EXIST";
			}
		} catch (IOException e) {
			PLog.printTrace(e);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return setResultString(result);
	}

	/**
	 * 파일을 읽는다.
	 * 
	 * @param input_data
	 * @return
	 */
	public String wn2FileRead(String input_data) {

		JSONObject result = new JSONObject();

		// Declared outside the try so the Runnable can use whatever was parsed; a missing key
		// stops parsing and leaves the later values null.
		String path = null;
		String encoding = null;
		String useIndicator = null;
		String cb_name = null;

		try {
			JSONObject input_info = new JSONObject(input_data);
			path = input_info.getString("path");
			encoding = input_info.getString("encoding");
			useIndicator = input_info.getString("useIndicator");
			cb_name = input_info.getString("callback");

			// The immediate return only signals PROCESSING; the file contents reach the page
			// through the function named by callback.
			result.put("status", "PROCESSING");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The dialog appears only when useIndicator is exactly Y.
		if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine") && useIndicator.equals("Y")) {
			showProgressDialog(null, "파일 읽기 중입니다.", true, false);
		}

		// Copied into final locals because the anonymous Runnable below can only capture final or
		// effectively final variables.
		final String fullPath = IOUtils.getRealPath(callerObject, path);
		final String cbName = cb_name;
		final String encode = encoding;

		// The read runs in a Runnable posted to the activity's UI thread, the thread on which
		// WebView.loadUrl must be called.
		callerObject.runOnUiThread(new Runnable() {

			public void run() {

				String status = "SUCCESS";
				String errorMsg = "OK";
				String outputResult = "";
				int size = 0;

				byte[] fileData;

				// Assets are read through the application context and other paths straight from
				// the file system; a null from either is treated as FILE NOT FOUND.
				if (IOUtils.isAssetResource(fullPath)) {
					fileData = IOUtils.getBytesFromAsset(callerObject.getApplicationContext(), fullPath);
				} else {
					fileData = IOUtils.getBytesFromFile(fullPath);
				}

				if (fileData == null) {
					status = "FAIL";
					errorMsg = "FILE NOT FOUND ERROR";
					outputResult = "";
					size = 0;
				} else {

					// size counts raw bytes, not decoded characters, so a UTF-8 file holding two
					// three-byte characters reports 6.
					size = fileData.length;
					try {
						outputResult = new String(fileData, encode);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						outputResult = new String(fileData);
					}

				}

				JSONObject jsonResult = new JSONObject();

				try {
					jsonResult.put("status", status);

					if (status.equals("SUCCESS")) {
						jsonResult.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
						jsonResult.put("alias", IOUtils.getSchemeFromFullpath(fullPath));
						jsonResult.put("source", fullPath);
						jsonResult.put("data", outputResult);
						jsonResult.put("size", String.valueOf(size));

					} else {
						jsonResult.put("error", errorMsg);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// JSONObject.quote turns the JSON into one JavaScript string literal, so the
				// callback receives a single string to parse, and quotes inside the JSON cannot
				// end the literal early.
				StringBuffer outputURL = new StringBuffer();
				outputURL.append("javascript:" + cbName + "(");
				outputURL.append(JSONObject.quote(jsonResult.toString()));
				outputURL.append(");");

				// The dialog is cleared before the page is called, whether or not the read
				// succeeded.
				progressClear();
				Logger.print("wn2FileRead:: " + outputURL.toString());
				webView.loadUrl(outputURL.toString());
			}
		});

		return result.toString();
	}

	/**
	 * Reads a file.
	 *
	 * @param input_data
	 *            the input_data
	 */
	public void wnFileIoReadFile(String input_data) {

		// Unlike wn2FileRead, the dialog is shown on every call and the method returns nothing;
		// all output goes through the JavaScript call.
		showProgressDialog(null, CommonLibUtil.getResourceString(callerObject, "mp_addon_file_reading_file"), true, false);

		callerObject.runOnUiThread(new Runnable() {

			public void run() {
				String rootPath = FileIoUtil.getRootPath();
				String result = "SUCCESS";
				String data = "";
				JSONObject outputResult = new JSONObject();
				String cb_func = null;

				// Parsing happens inside the Runnable, so bad input still produces a page call,
				// with an empty JSON object and cb_func left null.
				try {
					JSONObject input_info = new JSONObject(input_data);
					String name = input_info.getString("name");
					String encode = input_info.getString("encode");
					cb_func = input_info.getString("cb_func");

					// A name outside the root throws IOException here before any status is set, so
					// the page receives an empty status object.
					ensureUnderRoot(rootPath, name);
					File f = new File(rootPath + name);
					if (f.exists()) {
						// data stays empty when the file is missing, so size is then 0.
						data = FileIoUtil.readFile(rootPath + name, encode);
					} else {
						result = "FILE NOT FOUND ERROR";
					}

					outputResult.put("status", result);
					// size is the length of the decoded text in characters, not the byte count
					// that wn2FileRead reports.
					outputResult.put("size", data.length() + "");
					outputResult.put("name", name);
					outputResult.put("encode", encode);

				} catch (IOException e) {
					PLog.printTrace(e);
				} catch (JSONException e) {
					PLog.printTrace(e);
				}
				StringBuffer outputURL = new StringBuffer();
				// Every result goes to the fixed JavaScript function WNCBFileIo; cb_func is
				// inserted unquoted as its first argument, followed by the quoted status JSON and
				// then the quoted file text as a separate string.
				outputURL.append("javascript:WNCBFileIo(");
				outputURL.append(cb_func);
				outputURL.append(", ");
				outputURL.append(JSONObject.quote(outputResult.toString()));
				outputURL.append(", ");
				outputURL.append(JSONObject.quote(data));
				outputURL.append(");");

				progressClear();
				Log.d("AsyncCopyManager", "AsyncCopyManager wnFileIoReadFile onProgress:: " + outputURL.toString());
				webView.loadUrl(outputURL.toString());
			}
		});
	}

	/**
	 * 파일을 쓴다.
	 * 
	 * @param input_data
	 * @return
	 */
	public String wn2FileWrite(String input_data) {

		JSONObject result = new JSONObject();

		String path = null;
		String contents = null;
		String encoding = null;
		String useIndicator = null;
		String cb_name = null;

		try {
			JSONObject input_info = new JSONObject(input_data);
			path = input_info.getString("path");
			contents = input_info.getString("contents");
			encoding = input_info.getString("encoding");
			useIndicator = input_info.getString("useIndicator");
			cb_name = input_info.getString("callback");

			result.put("status", "PROCESSING");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// As in wn2FileRead, the dialog appears only when useIndicator is exactly Y.
		if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine") && useIndicator.equals("Y")) {
			showProgressDialog(null, "writing..", true, false);
		}

		final String fullPath = IOUtils.getRealPath(callerObject, path);
		final String data = contents;
		final String encode = encoding;
		final String cbName = cb_name;

		callerObject.runOnUiThread(new Runnable() {

			public void run() {

				int writtenSize = 0;
				byte[] writtenBytes = null;

				// Default error for asset targets; it survives only when the asset check below
				// skips the write.
				String writeResult = "file cannot write to asset area!!";

				if (!IOUtils.isAssetResource(fullPath)) {

					try {
						// Text is encoded with the requested charset before writing; an unknown
						// name drops to the platform default in the catch, so the write still
						// happens.
						writtenBytes = data.getBytes(encode);
						writeResult = IOUtils.write2File(fullPath, writtenBytes);
						// writtenSize counts encoded bytes, so it can exceed the character count
						// of contents.
						writtenSize = writtenBytes.length;

					} catch (UnsupportedEncodingException e) {

						writtenBytes = data.getBytes();
						writeResult = IOUtils.write2File(fullPath, writtenBytes);
						writtenSize = writtenBytes.length;

						e.printStackTrace();
					}
				}

				progressClear();

				String status = "FAIL";
				// write2File reports success with the text OK in any letter case; anything else it
				// returns is passed back to the page as the error.
				if (writeResult.equalsIgnoreCase("OK")) {
					status = "SUCCESS";
				}

				JSONObject jsonResult = new JSONObject();
				try {
					jsonResult.put("status", status);
					if (status.equals("SUCCESS")) {
						jsonResult.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
						jsonResult.put("alias", IOUtils.getSchemeFromFullpath(fullPath));
						jsonResult.put("source", fullPath);

						// On success the written text is echoed back in data alongside the
						// location fields.
						jsonResult.put("data", data);
						jsonResult.put("size", writtenSize);

					} else {
						jsonResult.put("error", writeResult);
					}

				} catch (Exception e) {
					progressClear();
					e.printStackTrace();
				}

				StringBuffer outputURL = new StringBuffer();
				outputURL.append("javascript:" + cbName + "(");
				outputURL.append(JSONObject.quote(jsonResult.toString()));
				outputURL.append(");");

				Logger.print("wn2FileWrite:: " + outputURL.toString());
				webView.loadUrl(outputURL.toString());
			}
		});

		return result.toString();
	}

	/**
	 * Writes a file.
	 *
	 * @param input_data
	 *            the input_data
	 * @return the result
	 */
	public String wnFileIoWriteFile(String input_data) {
		// Runs synchronously and returns JSON directly, unlike the callback-based wn2FileWrite.
		String result = "";
		String name = "";
		String encode = "";
		String rootPath = FileIoUtil.getRootPath();
		String data = "";

		try {
			JSONObject input_info = new JSONObject(input_data);
			name = input_info.getString("name");
			encode = input_info.getString("encode");
			String write_data = input_info.getString("data");
			// An empty data string is refused before anything touches the disk.
			if (write_data == null || write_data.length() <= 0) {
				result = "WRITE DATA IS NULL";
			} else {
				// Encoding to bytes and decoding with the same charset makes an unknown encoding
				// name throw UnsupportedEncodingException before the path is even checked;
				// FileIoUtil.writeFile then receives a String.
				data = new String(write_data.getBytes(encode), encode);
				// The root check comes after the data checks, and its IOException maps to the same
				// FILEIO WRITE ERROR.
				ensureUnderRoot(rootPath, name);
				boolean ret = FileIoUtil.writeFile(rootPath + name, data);
				if (ret) {
					result = "SUCCESS";
				} else {
					result = "FILEIO WRITE ERROR";
				}
			}

		} catch (UnsupportedEncodingException e) {
			PLog.printTrace(e);
			result = "FILEIO WRITE ERROR";
		} catch (IOException e) {
			PLog.printTrace(e);
			result = "FILEIO WRITE ERROR";
		} catch (JSONException e) {
			PLog.printTrace(e);
			// A missing name, encode or data key is reported as a parameter error rather than a
			// write error.
			result = "FILEIO READ INPUT/OUTPUT PARAMETER ERROR";
		}

		JSONObject outputResult = new JSONObject();

		try {
			if (result.equals("SUCCESS")) {
				outputResult.put("status", result);
				// size is the character count of the written text.
				outputResult.put("size", data.length() + "");
				outputResult.put("name", name);
				outputResult.put("encode", encode);
			} else {
				outputResult.put("status", result);
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return outputResult.toString();
	}

	/**
	 * 파일을 복사한다. (asynchronous)
	 * 
	 * @param input_data
	 * @return
	 */
	public String wn2FileCopy(String input_data) {

		final JSONObject result = new JSONObject();

		String src = null;
		String dst = null;
		String isOverwrite = null;
		String useIndicator = null;
		String cb_finish = null;
		String cb_progress = null;
		// Stays NORMAL unless the input has permission; only the exact value RESOURCE changes
		// behaviour, letting the destination lie in the asset area.
		String permission = "NORMAL";

		JSONObject parsedData = null;

		try {
			parsedData = new JSONObject(input_data);
			src = parsedData.getString("source");
			dst = parsedData.getString("destination");
			isOverwrite = parsedData.getString("isOverwrite");
			useIndicator = parsedData.getString("useIndicator"); // Y/N
			cb_finish = parsedData.getString("finish");
			cb_progress = parsedData.getString("progress");
			if (parsedData.has("permission")) {
				permission = parsedData.getString("permission"); // RESOURCE
			}

			result.put("status", "PROCESSING");

		} catch (JSONException e) {
			// Keys read before the failing one stay in parsedData, so the failure reply echoes the
			// caller's own options with status and error added.
			if (parsedData == null) {
				parsedData = new JSONObject();
			}
			try {
				progressClear();
				parsedData.put("status", "FAIL");
				parsedData.put("error", "Options parsing error.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			return parsedData.toString();
		}

		if (!TextUtils.isEmpty(useIndicator)
				&& !useIndicator.equalsIgnoreCase("undefine")
				&& useIndicator.equals("Y")) {
			showProgressDialog(null, CommonLibUtil.getResourceString(callerObject, "mp_addon_file_ready"), true, false);
		}

		final String srcFullPath = IOUtils.getRealPath(callerObject, src);
		File file;
		// An asset source is turned into a File through IOUtils.getAssetFile, so the same isFile
		// and isDirectory test applies to assets and ordinary paths.
		if (IOUtils.isAssetResource(srcFullPath)) {
			file = IOUtils.getAssetFile(callerObject, srcFullPath);
		} else {
			file = new File(srcFullPath);
		}

		// A source that is neither a file nor a directory fails here, synchronously, before any
		// copy starts.
		if (!file.isFile() && !file.isDirectory()) {

			try {
				progressClear();
				parsedData.put("status", "FAIL");
				parsedData.put("error", "Source File not found.");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return parsedData.toString();
		}

		final String destFullPath = IOUtils.getRealPath(callerObject, dst);
		// The asset-area guard on the destination is skipped only when permission is exactly
		// RESOURCE.
		if (!"RESOURCE".equals(permission) && IOUtils.isAssetResource(destFullPath)) {
			try {
				progressClear();
				parsedData.put("status", "FAIL");
				parsedData.put("error", "Can't create file or directory in asset area!!");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return parsedData.toString();
		}

		final String finishCbName = cb_finish;
		final String progressCbName = cb_progress;

		// Each callback posts its page call to the UI thread, so loadUrl runs there whatever
		// thread the copy manager reports from; onFail and onSuccess clear the dialog first.
		AsyncCopyManager.CopyCallBack copyCallBack = new AsyncCopyManager.CopyCallBack() {
			@Override
			public void onFail(final String errType, Exception e) {
				progressClear();
				PLog.i("wn2FileCopy", "File copying onFail..." + e.getMessage());
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonResult = new JSONObject();
						try {
							jsonResult.put("status", "FAIL");
							// Only the error type text reaches the page; the exception message
							// goes to the log.
							jsonResult.put("error", "Error Type: " + errType);
						} catch (Exception e) {
							e.printStackTrace();
						}
						StringBuffer outputURL = new StringBuffer();
						outputURL.append("javascript:" + finishCbName + "(");
						outputURL.append(JSONObject.quote(jsonResult.toString()));
						outputURL.append(");");
						PLog.d("AsyncCopyManager", "AsyncCopyManager onfail:: " + outputURL.toString());
						webView.loadUrl(outputURL.toString());
					}
				});
			}

			@Override
			public void onSuccess(final boolean isFile) {
				progressClear();
				PLog.i("wn2FileCopy", "Success copying.");
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonResult = new JSONObject();
						try {
							jsonResult.put("status", "SUCCESS");
							// type comes from the copy manager's isFile flag, and the location
							// fields describe the destination, not the source.
							jsonResult.put("type", isFile ? "FILE" : "DIR");
							jsonResult.put("path", IOUtils.getRelativePathFromFullpath(destFullPath));
							jsonResult.put("alias", IOUtils.getSchemeFromFullpath(destFullPath));
							jsonResult.put("source", destFullPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
						StringBuffer outputURL = new StringBuffer();
						outputURL.append("javascript:" + finishCbName + "(");
						outputURL.append(JSONObject.quote(jsonResult.toString()));
						outputURL.append(");");
						PLog.d("AsyncCopyManager", "AsyncCopyManager onSuccess:: " + outputURL.toString());
						webView.loadUrl(outputURL.toString());
					}
				});
			}

			@Override
			public void onProgress(final String source, final String destination, int totalSize, int readSize, int remainingSize, int percentage) {
				PLog.i("wn2FileCopy", "onProgress fileName[" + destination + "], totalSize[" + totalSize + "], readSize[" + readSize + "]" + ", remainingSize[" + remainingSize + "], per[" + percentage + "]");

				// The page sees different names than the parameters: totalSize becomes total,
				// readSize current, remainingSize index and percentage count, so totalSize 200,
				// readSize 50, remainingSize 150 and percentage 25 arrive as total 200, current
				// 50, index 150 and count 25.
				final int total = totalSize;
				final int current = readSize;
				final int index = remainingSize;
				final int count = percentage;
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonResult = new JSONObject();
						try {
							jsonResult.put("srcPath", source);
							jsonResult.put("dstPath", destination);
							jsonResult.put("total", total);
							jsonResult.put("current", current);
							jsonResult.put("index", index);
							jsonResult.put("count", count);
						} catch (Exception e) {
							e.printStackTrace();
						}
						StringBuffer outputURL = new StringBuffer();
						outputURL.append("javascript:" + progressCbName + "(");
						outputURL.append(JSONObject.quote(jsonResult.toString()));
						outputURL.append(");");
						PLog.d("AsyncCopyManager", "AsyncCopyManager onProgress:: " + outputURL.toString());
						webView.loadUrl(outputURL.toString());
					}
				});
			}
		};

		// The copy uses file.getPath(), which for an asset source is the path of the File from
		// getAssetFile; the trailing false is the flag that wn2FileMove sets to true.
		AsyncCopyManager copyManager = new AsyncCopyManager(
				callerObject,
				file.getPath(),
				destFullPath,
				0,
				copyCallBack,
				isOverwrite,
				false);

		// start() returns at once; the method replies PROCESSING and the outcome arrives through
		// the finish and progress callbacks.
		copyManager.start();

		return result.toString();
	}

	/**
	 * 파일을 이동한다. (asynchronous)
	 * 
	 * @param input_data
	 * @return
	 */
	public String wn2FileMove(String input_data) {

		final JSONObject result = new JSONObject();

		String src = null;
		String dst = null;
		String isOverwrite = null;
		String useIndicator = null;
		String cb_finish = null;
		String cb_progress = null;

		JSONObject parsedData = null;

		try {
			parsedData = new JSONObject(input_data);
			src = parsedData.getString("source");
			dst = parsedData.getString("destination");
			isOverwrite = parsedData.getString("isOverwrite");
			useIndicator = parsedData.getString("useIndicator"); // Y/N
			cb_finish = parsedData.getString("finish");
			cb_progress = parsedData.getString("progress");

			result.put("status", "PROCESSING");

		} catch (JSONException e) {
			if (parsedData == null) {
				parsedData = new JSONObject();
			}
			try {
				progressClear();
				parsedData.put("status", "FAIL");
				parsedData.put("error", "Options parsing error.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			return parsedData.toString();
		}

		if (!TextUtils.isEmpty(useIndicator)
				&& !useIndicator.equalsIgnoreCase("undefine")
				&& useIndicator.equals("Y")) {

			showProgressDialog(null, CommonLibUtil.getResourceString(callerObject, "mp_addon_file_ready"), true, false);
		}

		// Unlike wn2FileCopy, the source has no asset lookup: the resolved path is used as a plain
		// File.
		final String srcFullPath = IOUtils.getRealPath(callerObject, src);
		File file = new File(srcFullPath);

		if (!file.isFile() && !file.isDirectory()) {

			try {
				progressClear();
				parsedData.put("status", "FAIL");
				parsedData.put("error", "Source File not found.");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return parsedData.toString();
		}

		final String destFullPath = IOUtils.getRealPath(callerObject, dst);
		// There is no permission option here, so an asset destination is always refused.
		if (IOUtils.isAssetResource(destFullPath)) {
			try {
				progressClear();
				parsedData.put("status", "FAIL");
				parsedData.put("error", "Can't create file or directory in asset area !!");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return parsedData.toString();
		}

		final String finishCbName = cb_finish;
		final String progressCbName = cb_progress;

		AsyncCopyManager.CopyCallBack copyCallBack = new AsyncCopyManager.CopyCallBack() {
			@Override
			public void onFail(final String errType, Exception e) {
				progressClear();
				PLog.i("wn2FileMove", "Fail moving...");
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonResult = new JSONObject();
						try {
							jsonResult.put("status", "FAIL");
							jsonResult.put("error", "Error Type: " + errType);
						} catch (Exception e) {
							e.printStackTrace();
						}
						StringBuffer outputURL = new StringBuffer();
						outputURL.append("javascript:" + finishCbName + "(");
						outputURL.append(JSONObject.quote(jsonResult.toString()));
						outputURL.append(");");
						PLog.d("AsyncCopyManager", "AsyncCopyManager onfail:: " + outputURL.toString());
						webView.loadUrl(outputURL.toString());
					}
				});
			}

			@Override
			public void onSuccess(final boolean isFile) {
				progressClear();
				PLog.i("wn2FileMove", "Success copying !!");
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonResult = new JSONObject();
						try {
							jsonResult.put("status", "SUCCESS");
							jsonResult.put("type", isFile ? "FILE" : "DIR");
							jsonResult.put("path", IOUtils.getRelativePathFromFullpath(destFullPath));
							jsonResult.put("alias", IOUtils.getSchemeFromFullpath(destFullPath));
							jsonResult.put("source", destFullPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
						StringBuffer outputURL = new StringBuffer();
						outputURL.append("javascript:" + finishCbName + "(");
						outputURL.append(JSONObject.quote(jsonResult.toString()));
						outputURL.append(");");
						PLog.d("AsyncCopyManager", "AsyncCopyManager onSuccess:: " + outputURL.toString());
						webView.loadUrl(outputURL.toString());
					}
				});
			}

			@Override
			public void onProgress(final String source, final String destination, int totalSize, int readSize, int remainingSize, int percentage) {
				PLog.i("wn2FileMove", "onProgress fileName[" + destination + "], totalSize[" + totalSize + "], readSize[" + readSize + "]" + ", remainingSize[" + remainingSize + "], per[" + percentage + "]");

				final int total = totalSize;
				final int current = readSize;
				final int index = remainingSize;
				final int count = percentage;
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonResult = new JSONObject();
						try {
							jsonResult.put("srcPath", source);
							jsonResult.put("dstPath", destination);
							jsonResult.put("total", total);
							jsonResult.put("current", current);
							jsonResult.put("index", index);
							jsonResult.put("count", count);
						} catch (Exception e) {
							e.printStackTrace();
						}
						StringBuffer outputURL = new StringBuffer();
						outputURL.append("javascript:" + progressCbName + "(");
						outputURL.append(JSONObject.quote(jsonResult.toString()));
						outputURL.append(");");
						PLog.d("AsyncCopyManager", "AsyncCopyManager onProgress:: " + outputURL.toString());
						webView.loadUrl(outputURL.toString());
					}
				});
			}
		};

		// Passes the resolved source path and true as the last argument; apart from the source
		// handling above, this is where the move differs from wn2FileCopy.
		AsyncCopyManager copyManager = new AsyncCopyManager(
				callerObject,
				srcFullPath,
				destFullPath,
				0,
				copyCallBack,
				isOverwrite,
				true);

		copyManager.start();

		return result.toString();
	}

	/**
	 * Copies a file or directory.
	 *
	 * @param input_data
	 *            the input_data
	 * @return the result
	 */
	public String wnFileIoCopy(String input_data) {
		// Returned unchanged when the option is neither FILE nor DIR, does not match the source's
		// kind, or when an exception is caught.
		String result = "FILE/DIR COPY ERROR";

		try {
			JSONObject input_info = new JSONObject(input_data);
			String source = input_info.getString("source");
			String destination = input_info.getString("destination");
			String overwrite = input_info.getString("overwrite");
			String option = input_info.getString("option");

			String rootPath = FileIoUtil.getRootPath();
			// Both ends are checked against the root before any copying begins.
			ensureUnderRoot(rootPath, source);
			ensureUnderRoot(rootPath, destination);

			File f = new File(rootPath + source);
			if (f.exists()) {
				if (option.equals("FILE")) {
					if (f.isFile()) {
						// copyFile receives the overwrite text as given; a false result is
						// reported as an existing destination that needs overwrite YES.
						boolean val = FileIoUtil.copyFile(rootPath + source, rootPath + destination, overwrite);
						if (!val) {
							result = "COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
						} else {
							result = "SUCCESS";
						}
					}
				} else if (option.equals("DIR")) {
					if (f.isDirectory()) {
						// Directories go through copyFiles with the same overwrite rule and the
						// same message on refusal.
						boolean val = FileIoUtil.copyFiles(rootPath + source, rootPath + destination, overwrite);
						if (!val) {
							result = "COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
						} else {
							result = "SUCCESS";
						}
					}
				}
			} else {
				result = "COPY SOURCE DO NOT EXIST";
			}
		} catch (IOException e) {
			PLog.printTrace(e);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return setResultString(result);
	}

	/**
	 * Moves a file.
	 *
	 * @param input_data
	 *            the input_data
	 * @return the result
	 */
	public String wnFileIoMove(String input_data) {
		String result = "FILE/DIR MOVE ERROR";

		try {
			JSONObject input_info = new JSONObject(input_data);
			String source = input_info.getString("source");
			String destination = input_info.getString("destination");
			String overwrite = input_info.getString("overwrite");
			String option = input_info.getString("option");

			String rootPath = FileIoUtil.getRootPath();
			ensureUnderRoot(rootPath, source);
			ensureUnderRoot(rootPath, destination);

			File f = new File(rootPath + source);

			if (f.exists()) {
				if (option.equals("FILE")) {
					if (f.isFile()) {
						// A move is a copy followed by removal of the source, and the source is
						// removed only after the copy returned true, so a refused copy leaves it
						// in place.
						boolean val = FileIoUtil.copyFile(rootPath + source, rootPath + destination, overwrite);
						if (!val) {
							result = "MOVE DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
						} else {
							result = "SUCCESS";
							FileIoUtil.removeFile(rootPath + source);
							result = "SUCCESS";
						}
					}
				} else if (option.equals("DIR")) {
					if (f.isDirectory()) {
						boolean val = FileIoUtil.copyFiles(rootPath + source, rootPath + destination, overwrite);
						if (!val) {
							result = "MOVE DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
						} else {
							result = "SUCCESS";
							FileIoUtil.removeDir(rootPath + source);
							result = "SUCCESS";
						}
					}
				}
			} else {
				result = "MOVE SOURCE DO NOT EXIST";
			}
		} catch (IOException e) {
			PLog.printTrace(e);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return setResultString(result);
	}

	/**
	 * 파일의 정보를 가져온다.
	 * 
	 * @param input_data
	 * @return
	 */
	public String wn2FileInfo(String input_data) {
		// Returned as it is on a JSON error, so bad input yields an empty string rather than JSON.
		String result = "";
		try {
			JSONObject input_info = new JSONObject(input_data);
			String path = input_info.getString("path");

			String fullPath = IOUtils.getRealPath(callerObject, path);

			// The info string is built entirely by IOUtils, through an asset-aware variant when
			// the path lies in the asset area.
			if (IOUtils.isAssetResource(fullPath)) {
				result = IOUtils.getAssetFileInfo(callerObject.getApplicationContext(), fullPath);

			} else {
				result = IOUtils.getFileInfo(fullPath);
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return result;
	}

	/**
	 * Get file or folder information.
	 *
	 * @param input_data
	 *            the input_data
	 * @return the result
	 */
	public String wnFileIoInfo(String input_data) {
		// Stays as the status when the option is neither FILE nor DIR or does not match the
		// entry's kind.
		String result = "FILEIO INFO ERROR";
		String size = "";
		String date = "";
		String path = "";
		String name = "";

		JSONObject outputResult = new JSONObject();

		try {
			JSONObject input_info = new JSONObject(input_data);
			String thisName = input_info.getString("name");
			String option = input_info.getString("option");

			String rootPath = FileIoUtil.getRootPath();
			ensureUnderRoot(rootPath, thisName);
			File f = new File(rootPath + thisName);
			if (f.exists()) {
				if (option.equals("FILE")) {
					if (f.isFile()) {
						// For FILE, size is the file length in bytes.
						Long fileSize = f.length();

						size = fileSize + "";

						// date
						Date lastModDate = new Date(f.lastModified());
						// The timestamp is rendered as 14 digits, from year down to seconds, in
						// the device's default time zone.
						SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

						String strCreationDate = sdFormatter.format(lastModDate);
						date = strCreationDate;

						path = f.getAbsolutePath();
						name = f.getName();
						result = "SUCCESS";
					}
				} else if (option.equals("DIR")) {
					if (f.isDirectory()) {
						File[] files = f.listFiles();
						// For DIR, size is the number of direct entries, files and subdirectories
						// alike.
						int count = files.length;
						size = count + "";

						// date
						Date lastModDate = new Date(f.lastModified());
						SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

						String strCreationDate = sdFormatter.format(lastModDate);
						date = strCreationDate;
						path = f.getAbsolutePath();
						name = f.getName();
						result = "SUCCESS";
					}
				}
			} else {
				result = "FILE/DIR IS NOT EXIST";
			}
			// Key names depend on option, and the create and update fields carry the same
			// last-modified time.
			if (result.equals("SUCCESS")) {
				if (option.equals("FILE")) {
					outputResult.put("status", result);
					outputResult.put("file_size", size);
					outputResult.put("file_create", date);
					outputResult.put("file_update", date);
					outputResult.put("file_path", path);
					outputResult.put("file_name", name);
				} else if (option.equals("DIR")) {
					outputResult.put("status", result);
					outputResult.put("subfile_count", size);
					outputResult.put("dir_create", date);
					outputResult.put("dir_update", date);
					outputResult.put("dir_path", path);
					outputResult.put("dir_name", name);
				}
			} else {
				outputResult.put("status", result);
			}
		} catch (IOException e) {
			// An IOException here comes from ensureUnderRoot before any status is set, so the
			// caller receives an empty JSON object.
			PLog.printTrace(e);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return outputResult.toString();
	}

	/**
	 * 디렉토리 하위 리스트를 가져온다. (default 모두 가져오기)
	 * 
	 * @param input_data
	 * @return
	 */
	public String wn2FileList(String input_data) {

		String status = "SUCCESS";
		String error = "ok";
		// ALL unless the input has filter; FILE and DIR are matched exactly, and every other value
		// lists both kinds.
		String filterType = "ALL";
		int retSize = 0;

		// The two filters split a directory's entries so that files and directories can be listed
		// separately.
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isFile();
			}
		};

		FileFilter dirFilter = new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		};

		JSONArray resultList = null;

		try {
			JSONObject input_info = new JSONObject(input_data);

			String path = input_info.getString("path");
			// filter
			if (input_info.has("filter")) {
				filterType = input_info.getString("filter");
			}

			String full_path = IOUtils.getRealPath(callerObject, path);

			// Asset directories are listed entirely by IOUtils.getAssetFileList, and the filter is
			// not applied to them.
			if (IOUtils.isAssetResource(full_path)) {
				resultList = IOUtils.getAssetFileList(callerObject, full_path);

			} else {
				File f = new File(full_path);

				resultList = new JSONArray();

				if (f.exists() && f.isDirectory()) {
					if (filterType.equals("FILE")) {
						File[] files = f.listFiles(fileFilter);
						int count = files.length;
						for (int i = 0; i < count; i++) {
							File file_obj = files[i];
							JSONObject tmpJsonObj = new JSONObject();

							String name = file_obj.getName();
							tmpJsonObj.put("name", name);
							// Each entry carries name, type, and the path, alias and source fields
							// used throughout the wn2 replies.
							tmpJsonObj.put("type", file_obj.isDirectory() ? "DIR" : "FILE");

							tmpJsonObj.put("path", IOUtils.getRelativePathFromFullpath(file_obj.getAbsolutePath()));
							tmpJsonObj.put("alias", IOUtils.getSchemeFromFullpath(file_obj.getAbsolutePath()));
							tmpJsonObj.put("source", file_obj.getAbsolutePath());

							resultList.put(tmpJsonObj);
							retSize++;
						}

					} else if (filterType.equals("DIR")) {
						File[] files = f.listFiles(dirFilter);
						int count = files.length;
						for (int i = 0; i < count; i++) {
							File file_obj = files[i];
							JSONObject tmpJsonObj = new JSONObject();

							String name = file_obj.getName();
							tmpJsonObj.put("name", name);
							tmpJsonObj.put("type", file_obj.isDirectory() ? "DIR" : "FILE");

							tmpJsonObj.put("path", IOUtils.getRelativePathFromFullpath(file_obj.getAbsolutePath()));
							tmpJsonObj.put("alias", IOUtils.getSchemeFromFullpath(file_obj.getAbsolutePath()));
							tmpJsonObj.put("source", file_obj.getAbsolutePath());

							resultList.put(tmpJsonObj);
							retSize++;
						}
					} else {
						// add files
						File[] files = f.listFiles(fileFilter);
						// In the default branch files come first and directories second, so with 3
						// files and 2 directories the files sit at indexes 0 to 2 and length is 5.
						int count = files.length;
						for (int i = 0; i < count; i++) {
							File file_obj = files[i];
							JSONObject tmpJsonObj = new JSONObject();

							String name = file_obj.getName();

							tmpJsonObj.put("name", name);
							tmpJsonObj.put("type", file_obj.isDirectory() ? "DIR" : "FILE");
							tmpJsonObj.put("path", IOUtils.getRelativePathFromFullpath(file_obj.getAbsolutePath()));
							tmpJsonObj.put("alias", IOUtils.getSchemeFromFullpath(file_obj.getAbsolutePath()));
							tmpJsonObj.put("source", file_obj.getAbsolutePath());

							resultList.put(tmpJsonObj);

							retSize++;
						}
						// add directories
						files = f.listFiles(dirFilter);
						count = files.length;
						for (int i = 0; i < count; i++) {
							File file_obj = files[i];
							JSONObject tmpJsonObj = new JSONObject();

							String name = file_obj.getName();
							tmpJsonObj.put("name", name);
							tmpJsonObj.put("type", file_obj.isDirectory() ? "DIR" : "FILE");

							tmpJsonObj.put("path", IOUtils.getRelativePathFromFullpath(file_obj.getAbsolutePath()));
							tmpJsonObj.put("alias", IOUtils.getSchemeFromFullpath(file_obj.getAbsolutePath()));
							tmpJsonObj.put("source", file_obj.getAbsolutePath());

							resultList.put(tmpJsonObj);
							retSize++;
						}
					}

				} else {
					// A missing path, or one naming a plain file, is reported as not existing.
					status = "FAIL";
					error = "FILE/DIR IS NOT EXIST";
				}
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		JSONObject result = new JSONObject();
		try {
			result.put("status", status);
			// error is sent even on success, with the value ok.
			result.put("error", error);
			if (status.equals("SUCCESS")) {
				result.put("list", resultList);
				// length is sent as a string, not a number.
				result.put("length", retSize + "");
			}
		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		Log.d("NAVITE_INTERFACE", "file list: " + result.toString());

		return result.toString();
	}

	/**
	 * Lists the contents of a directory.
	 *
	 * @param input_data
	 *            the input_data
	 * @return the result
	 */
	public String wnFileIoList(String input_data) {
		String result = "SUCCESS";
		// These key names are replaced in every branch below, so the count and list keys in a
		// successful reply depend on option.
		String count_str = "filecount";
		String list_str = "files";
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isFile();
			}
		};
		FileFilter dirFilter = new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		};
		JSONArray list = new JSONArray();
		int count = 0;
		try {
			JSONObject input_info = new JSONObject(input_data);
			String name = input_info.getString("name");
			String option = input_info.getString("option");

			String rootPath = FileIoUtil.getRootPath();
			ensureUnderRoot(rootPath, name);
			File f = new File(rootPath + name);

			if (f.exists() && f.isDirectory()) {
				if (option.equals("FILE")) {
					count_str = "file_count";
					list_str = "file_list";
					File[] files = f.listFiles(fileFilter);
					count = files.length;
					for (int i = 0; i < files.length; i++) {
						File file_obj = files[i];
						JSONObject tmp_json = new JSONObject();
						// name is reused for each entry's name, since the input name is not needed
						// past this point.
						name = file_obj.getName();
						tmp_json.put("file_name", name);
						list.put(tmp_json);
					}
				} else if (option.equals("DIR")) {
					count_str = "dir_count";
					list_str = "dir_list";
					File[] files = f.listFiles(dirFilter);
					count = files.length;
					for (int i = 0; i < files.length; i++) {
						File file_obj = files[i];
						JSONObject tmp_json = new JSONObject();
						name = file_obj.getName();
						tmp_json.put("dir_name", name);
						list.put(tmp_json);
					}
				} else {
					// Any option other than FILE or DIR lists both, files first under file_name
					// and then directories under dir_name, with all_count as their total; 3 files
					// and 2 directories give all_count 5.
					count_str = "all_count";
					list_str = "all_list";
					File[] files = f.listFiles(fileFilter);
					count = files.length;
					for (int i = 0; i < files.length; i++) {
						File file_obj = files[i];
						JSONObject tmp_json = new JSONObject();
						name = file_obj.getName();
						tmp_json.put("file_name", name);
						list.put(tmp_json);
					}
					files = f.listFiles(dirFilter);
					count += files.length;
					for (int i = 0; i < files.length; i++) {
						File file_obj = files[i];
						JSONObject tmp_json = new JSONObject();
						name = file_obj.getName();
						tmp_json.put("dir_name", name);
						list.put(tmp_json);
					}
				}
			} else {
				result = "FILE/DIR IS NOT EXIST";
			}
		} catch (IOException e) {
			PLog.printTrace(e);
			// A root escape reported by ensureUnderRoot is answered as if the directory did not
			// exist.
			result = "FILE/DIR IS NOT EXIST";
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		JSONObject outputResult = new JSONObject();
		try {
			if (result.equals("SUCCESS")) {
				outputResult.put("status", result);
				outputResult.put(count_str, count + "");
				outputResult.put(list_str, list);
			} else {
				outputResult.put("status", result);
			}
		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return outputResult.toString();
	}

	/**
	 * Throws IOException unless rootPath plus name, once canonicalised, is the root itself or lies
	 * inside it; getCanonicalPath resolves . and .. segments and symbolic links, so with root /r
	 * the name /a/../b passes as /r/b, while /../x becomes /x and is refused.
	 */
	private static void ensureUnderRoot(String rootPath, String name) throws IOException {
		String base = new File(rootPath).getCanonicalPath();
		String target = new File(rootPath + name).getCanonicalPath();
		// Adding the separator stops a sibling that shares the same prefix from passing: with base
		// /r/files, the target /r/files2/x does not start with /r/files/ and is refused.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Path is outside of root: " + name);
		}
	}

}
