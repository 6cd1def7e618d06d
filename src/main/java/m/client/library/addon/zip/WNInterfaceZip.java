/*
 * Exposes zip and unzip operations to JavaScript running in a WebView. There are two calling
 * styles: wnZip and wnUnZip take separate arguments and report only through a JavaScript callback,
 * while wn2Zip and wn2Unzip take one JSON option string, return a JSON status string at once and
 * also report through the callback. Each operation parses its options, may show a progress dialog,
 * checks that the target path stays inside an allowed folder, then calls ZipUtil. zipFinish then
 * dismisses the dialog and hands the outcome to zipCallBack. The progressDialog field is shared
 * between showZipProgressDialog and zipProgressClear, and both touch it only on the UI thread.
 */
package m.client.library.addon.zip;

import android.app.ProgressDialog;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.ZipUtil;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native interface for zipping and unzipping files from the web view.
 */
public class WNInterfaceZip extends AbstractInterface {
	// zip Progressdialog
	private ProgressDialog progressDialog = null; 

	/**
	 * 생성자
	 *
	 * @param oContext 컨텍스트
	 * @param oWebView 웹뷰
	 */
	public WNInterfaceZip(AbstractActivity oContext, WebView oWebView) {
		super(oContext, oWebView);
	}

	/**
	 * zip 파일 압축
	 */
	public void wnZip(String path, String files, String callback, String zipOption) {
		// The password value is masked before logging so the secret does not reach the log.
		PLog.d("NAVITE_INTERFACE", "zipOption :: "+maskPassword(zipOption));	
		
		try {
			String sdCardStorage = FileIoUtil.getRootPath();
			boolean isShowIndicator = true;
			String compLevel = "default";
			String password = "";
			String useIndicate = "";
			// Options are parsed only when the string is non-empty and is not the two-character
			// literal "", which a JS caller may send for an empty string; otherwise the defaults
			// apply: indicator shown, default level, no password.
			if (! TextUtils.isEmpty(zipOption) && !zipOption.equals("\"\"")) {
	    		JSONObject option = new JSONObject(zipOption);
	    		
	    		if (option.has("compLevel")) {
	    			compLevel = option.getString("compLevel");
	    		} else {
	    			compLevel = "default";
	    		}
	    		if (option.has("password")) {
	    			password = option.getString("password");
	    		} else {
	    			password = "";
	    		}
	    		if (option.has("useIndicator")) {
	    			// Any value other than exactly "Y", including "y", turns the indicator off.
	    			isShowIndicator = "Y".equals(option.getString("useIndicator")) ? true : false;
	    		}
	    		
	    		if (option.has("indicatorMsg")) {
	    			useIndicate = option.getString("indicatorMsg");
	    		} else {
	    			useIndicate = "";
	    		}
	    	}
			
			//Show indicator
			if (isShowIndicator) {
				String message = CommonLibUtil.getResourceString(callerObject, "mp_addon_zip_unzipping");
				// The resource message is used when indicatorMsg is absent or empty.
				useIndicate = TextUtils.isEmpty(useIndicate) ? message : useIndicate;
				showZipProgressDialog(null, useIndicate, true, false);
			}

			// Level names are matched case-insensitively: "Best" gives 9, "FASTEST" gives 1, and
			// anything else, including "default", stays 0 and is passed as is to ZipUtil.zip.
			int compressionLevel = 0;
			if (compLevel != null) {
				compLevel = compLevel.toLowerCase();
				if(compLevel.equals("best")) {
					compressionLevel = 9;
				} else if(compLevel.equals("fastest")) {
					compressionLevel = 1;
				}
			}
			// A malformed file list throws JSONException, which is caught below and reported as
			// FAIL.
			JSONArray jArrayFiles = new JSONArray(files);
			
			// path is appended to the root with no separator, so it is expected to start with one.
			// The canonical check rejects a value such as "/../x" that resolves outside the root.
			if (!isWithin(sdCardStorage, new File(sdCardStorage + path))) {
				throw new IOException(path + " is outside the storage folder.");
			}
			
			// ZIP처리 
			ZipUtil.zip(jArrayFiles, path, sdCardStorage, compressionLevel, password, callerObject);
			
			File zipFile = new File(sdCardStorage + path);
			
			String status = "SUCCESS";
			String msg = "success";
			// The reported size is the length of the archive just written, and the alias is a file
			// URI of it.
			zipFinish(callback, isShowIndicator, status, msg, path, Uri.fromFile(zipFile).toString(), zipFile.getAbsolutePath(), zipFile.length());

		} catch (JSONException e) {
			PLog.i("NAVITE_INTERFACE", "ZIP 동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			// false is passed so zipFinish skips dismissal; the zipProgressClear call after the
			// try block clears the dialog in every case.
			zipFinish(callback, false, "FAIL", "Zip failed.", "", "", "", 0);
		} catch (Exception e) {
			PLog.i("NAVITE_INTERFACE", "ZIP 동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			zipFinish(callback, false, "FAIL", "Zip failed.", "", "", "", 0);
		}
		
		// Runs after both success and failure; repeated clearing is harmless because of the null
		// check in zipProgressClear.
		zipProgressClear();
	}
	
	/**
	 * "path", "list" and "callback" are required keys, because getString throws JSONException when
	 * a key is missing, which ends in FAIL. On normal completion the returned status stays
	 * "PROCESSING", and the real outcome goes to the callback.
	 */
	public String wn2Zip(String zipOption) {
		PLog.d("NAVITE_INTERFACE", "wn2Zip options :: "+maskPassword(zipOption));
		
		JSONObject result = new JSONObject();
		String sdCardStorage = "";
		try {
			sdCardStorage = FileIoUtil.getRootPath();
			boolean isShowIndicator = true;
			String path = "";
			String files = "";
			String compLevel = "DEFAULT";
			String password = "";
			String useIndicate = "";
			String callback = "";
			
			// Set first so that every early return below replaces it with FAIL.
			result.put("status", "PROCESSING");
			
			if (! TextUtils.isEmpty(zipOption) && !zipOption.equals("\"\"")) {
	    		JSONObject option = new JSONObject(zipOption);
	    		
	    		path = option.getString("path");
	    		files = option.getString("list");
	    		callback = option.getString("callback");
	    		if (option.has("compression")) {
	    			compLevel = option.getString("compression");
	    		} else {
	    			compLevel = "DEFAULT";
	    		}
	    		
	    		if (option.has("password")) {
	    			password = option.getString("password");
	    		}
	    		if (option.has("useIndicator")) {
	    			isShowIndicator = "Y".equals(option.getString("useIndicator")) ? true : false;
	    		}
	    		
	    		if (option.has("indicatorMsg")) {
	    			useIndicate = option.getString("indicatorMsg");
	    		}
	    		
	    		boolean isOverwrite = true;
	    		if (option.has("isOverwrite")) {
	    			isOverwrite = "Y".equals(option.getString("isOverwrite")) ? true : false;
	    		}
	    	}
			
			
			//Show indicator
			if (isShowIndicator) {
				String message = CommonLibUtil.getResourceString(callerObject, "mp_addon_zip_unzipping");
				showZipProgressDialog(null, !TextUtils.isEmpty(useIndicate) ? useIndicate : message, true, false);
			}

			int compressionLevel = 0;
			if (compLevel != null) {
				// Upper-cased so that "best", "Best" and "BEST" all map to 9.
				compLevel = compLevel.toUpperCase();
				if(compLevel.equals("BEST")) {
					compressionLevel = 9;
				} else if(compLevel.equals("FASTEST")) {
					compressionLevel = 1;
				}
			}

			// An empty path or list, which also happens when the option string itself was empty,
			// returns FAIL without calling ZipUtil. The dialog shown above is cleared first.
			if (TextUtils.isEmpty(path) || TextUtils.isEmpty(files)) {
				
				try {
					zipProgressClear();
					result.put("status", "FAIL");
					result.put("error", "path/files is null.");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result.toString();
			}
			// Same canonical containment check as wnZip, done here before the list is parsed.
			if (!isWithin(sdCardStorage, new File(sdCardStorage + path))) {
				throw new IOException(path + " is outside the storage folder.");
			}
			JSONArray jArrayFiles = new JSONArray(files);
			
			// ZIP처리 
			ZipUtil.zip(jArrayFiles, path, sdCardStorage, compressionLevel, password, callerObject);
			
			File zipFile = new File(sdCardStorage + path);
			
			String status = "SUCCESS";
			String msg = "";
			String fullpath = zipFile.getAbsolutePath();
			// The callback receives a relative path and a scheme alias derived by IOUtils from the
			// absolute path, not a file URI.
			zipFinish(callback, isShowIndicator, status, msg, IOUtils.getRelativePathFromFullpath(fullpath), IOUtils.getSchemeFromFullpath(fullpath), fullpath, zipFile.length());

		} catch (Exception e) {
			// Any failure, including a missing required key, clears the dialog and returns FAIL.
			// No callback is invoked on this path.
			e.printStackTrace();
			zipProgressClear();
			
			try {
				result.put("status", "FAIL");
				result.put("error", "Zip failed.");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result.toString();
		}
		
		return result.toString();
	}

	/**
	 * zip 파일 압축 해제
	 * 
	 */
	public void wnUnZip(String path, String destPath, String callback, String unzipOption ) {
		try {
			String sdCardStorage = FileIoUtil.getRootPath();
			
			boolean isShowIndicator = true;			
			String useIndicate = "";
			boolean isOverwrite = false;
            String password = "";
			// The destination is resolved under the app's external files folder, so "out" becomes
			// "<externalFilesDir>/out".
			String destBase = String.valueOf(CommonLibHandler.getInstance().getExternalFilesDir());
			destPath = destBase + File.separator + destPath;
			Log.d("NAVITE_INTERFACE", "unzipOption path:: "+destPath);
			
			// Here "overwrite" and "indicator" are read with getBoolean, which accepts booleans or
			// "true"/"false" strings. Any other value throws JSONException and ends in the FAIL
			// callback.
			if (! TextUtils.isEmpty(unzipOption) && !unzipOption.equals("\"\"")) {
	    		JSONObject option = new JSONObject(unzipOption);
	    		
	    		if (option.has("overwrite")) {
	    			isOverwrite = option.getBoolean("overwrite");
	    			PLog.i("NAVITE_INTERFACE", "overwrite:: "+isOverwrite);
	    		} else {
	    			isOverwrite = false;
	    		}
	    		if (option.has("password")) {
	    			password = option.getString("password");
	    		} else {
	    			password = "";
	    		}
	    		if (option.has("indicator")) {
	    			isShowIndicator = option.getBoolean("indicator");
	    			PLog.i("NAVITE_INTERFACE", "indicator:: "+isShowIndicator);
	    		}
	    		
	    		if (option.has("indicatorMsg")) {
	    			useIndicate = option.getString("indicatorMsg");
	    		} else {
	    			useIndicate = "";
	    		}
	    	}
			
			//Show indicator
			if (isShowIndicator) {
				String message = CommonLibUtil.getResourceString(callerObject, "mp_addon_zip_unzipping");
				useIndicate = TextUtils.isEmpty(useIndicate) ? message : useIndicate;
				showZipProgressDialog(null, useIndicate, true, false);
			}

			// strip the surrounding quotes and backslashes from the given path
			int srcindex = path.indexOf("\"");
			int lastIndex = path.lastIndexOf("\"");
			path = path.substring(srcindex + 1 , lastIndex).replace("\\", "");
			
			File zipFile = new File(path);
			File destFile = new File(destPath);
			Log.d("NAVITE_INTERFACE", "unzipOption zipFile:: "+path);

			String status = "";
			String msg = "";
			String unzipFiles = "";

			// The source must exist, and it is checked before the destination is validated.
			if (!zipFile.isFile() && !zipFile.isDirectory()) {
				zipFinish(callback, isShowIndicator, "FAIL", path + " is not file(directory).", unzipFiles, "", "", 0);
				return;
			}
			
			// A canonical comparison against destBase rejects a destination such as "../x" that
			// resolves outside the external files folder.
			if (!isWithin(destBase, destFile)) {
				zipFinish(callback, isShowIndicator, "FAIL", destPath + " is outside the storage folder.", unzipFiles, "", "", 0);
				return;
			}
			
			if (!destFile.exists()) {
				destFile.mkdirs();
			}
			
			if (isOverwrite) {
				if (destFile.isFile()) {
					destFile.delete();
				} else if (destFile.isDirectory()) {
					destFile.delete();
				}
			} else {
				// Without overwrite, the destination must exist as a file or directory at this
				// point, so a failed mkdirs leads to FAIL.
				if (!destFile.isFile() && !destFile.isDirectory()) {
					zipFinish(callback, isShowIndicator, "FAIL", destPath + " is not file(directory).", unzipFiles, "", "", 0);
					return;
				}
			}

			// ZipUtil.unZip reports success as a boolean, and both the status and the message are
			// chosen from it.
			boolean result = ZipUtil.unZip(path, destPath, password);
			if (result) {
				status = "SUCCESS";
				// Lists every file under destPath recursively, including files that were there
				// before extraction.
				unzipFiles = getUnzipFiles(destPath);
				msg  = "ok";
				zipFinish(callback, isShowIndicator, status, msg, unzipFiles, Uri.fromFile(destFile).toString(), destFile.getAbsolutePath(), destFile.length());
			} else {
				status = "FAIL";
				msg  = "fail";
				zipFinish(callback, isShowIndicator, status, msg, unzipFiles, Uri.fromFile(destFile).toString(), destFile.getAbsolutePath(), destFile.length());
			}

		} catch (JSONException e) {
			PLog.i("NAVITE_INTERFACE", "UNZIP 동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			// true is passed so the dialog is always cleared here. When none was shown, clearing
			// is a no-op because of the null check.
			zipFinish(callback, true, "FAIL", "Unzip failed.", "", "", "", 0);
		} catch (Exception e) {
			PLog.i("NAVITE_INTERFACE", "UNZIP 동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			zipFinish(callback, true, "FAIL", "Unzip failed.", "", "", "", 0);
		}
	}
	
	/**
	 * "callback", "path" and "destination" are required keys, and IOUtils.getRealPath resolves the
	 * two paths before use. The returned string reports only early failures; otherwise it stays
	 * "PROCESSING".
	 */
	public String wn2Unzip(String unzipOption ) {
		PLog.d("NAVITE_INTERFACE", "unzipOption options:: "+maskPassword(unzipOption));
		JSONObject result = new JSONObject();
		try {
			boolean isShowIndicator = true;			
			String useIndicate = "";
			boolean isOverwrite = false;
            String password = "";
            String path = "";
            String destPath = "";
            String msg = "";
            String callback = "";
            
			result.put("status", "PROCESSING");
            
			if (! TextUtils.isEmpty(unzipOption) && !unzipOption.equals("\"\"")) {
	    		JSONObject option = new JSONObject(unzipOption);
	    		
	    		if (option.has("isOverwrite")) {
	    			// Unlike wnUnZip, flags here are "Y" strings rather than JSON booleans.
	    			isOverwrite = "Y".equals(option.getString("isOverwrite")) ? true : false;
	    		} else {
	    			isOverwrite = false;
	    		}
	    		if (option.has("password")) {
	    			password = option.getString("password");
	    		} else {
	    			password = "";
	    		}
	    		if (option.has("useIndicator")) {
	    			isShowIndicator = "Y".equals(option.getString("useIndicator")) ? true : false;
	    		}
	    		
	    		if (option.has("indicatorMsg")) {
	    			useIndicate = option.getString("indicatorMsg");
	    		} else {
	    			useIndicate = "";
	    		}
	    		
	    		callback = option.getString("callback");
	    		path = option.getString("path");
	    		path = IOUtils.getRealPath(callerObject, path);
	    		destPath = option.getString("destination");
	    		destPath = IOUtils.getRealPath(callerObject, destPath);
				
	    	}
			
			//Show indicator
			if (isShowIndicator) {
				String message = CommonLibUtil.getResourceString(callerObject, "mp_addon_zip_unzipping");
				showZipProgressDialog(null, !TextUtils.isEmpty(useIndicate) ? useIndicate : message, true, false);
			}

			// The archive is read fully into memory from assets or from a file. Here the bytes
			// serve as an existence check: null leads to FAIL.
			byte[] zipByteArray = null;
			if (IOUtils.isAssetResource(path)) {
				zipByteArray = IOUtils.getBytesFromAsset(callerObject.getApplicationContext(), path);
			} else {
				zipByteArray = IOUtils.getBytesFromFile(path);
			}

			if (zipByteArray == null) {

				try {
					zipProgressClear();
					result.put("status", "FAIL");
					result.put("error",  path + " is not file(directory).");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result.toString();
			}
			
			File destFile = new File(destPath);
			// Containment is checked with IOUtils.isInArea on the resolved destination before any
			// folder is created.
			if (!IOUtils.isInArea(destPath)) {
				zipProgressClear();
				result.put("status", "FAIL");
				result.put("error", destPath + " is outside the storage folder.");
				return result.toString();
			}
			if (!destFile.exists()) {
				destFile.mkdirs();
			}
			
			// After mkdirs, a path that is neither a file nor a directory means creation failed.
			if (!destFile.isFile() && !destFile.isDirectory()) {
				try {
					zipProgressClear();
					result.put("status", "FAIL");
					result.put("error",  destPath + " is not file(directory).");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result.toString();
			}

			PLog.i("NAVITE_INTERFACE", "sourcePath: " + path);
			PLog.i("NAVITE_INTERFACE", "destinationPath: " + destPath);
			boolean retVal = ZipUtil.unZip(path, destPath, password);
			
			String status = "";
			String unzipFiles = "";
			if (retVal) {
				status = "SUCCESS";
				unzipFiles = getUnzipFiles(destPath);
				
			} else {
				status = "FAIL";
				msg = "Unzip failed."; 
			}
			
			// The callback carries SUCCESS with the extracted file list, or FAIL with "Unzip
			// failed.".
			zipFinish(callback, isShowIndicator, status, msg, unzipFiles, IOUtils.getSchemeFromFullpath(destPath), destFile.getAbsolutePath(), destFile.length());
			
		} catch (Exception e) {

			// Exceptions, including a missing required key, clear the dialog and return FAIL with
			// no callback.
			zipProgressClear(); 
			
			try {
				result.put("status", "FAIL");
				result.put("error", "Unzip failed.");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result.toString();
		}
		
		return result.toString();
	}
	
	/**
	 * Turns the getFileList entries into a JSON array string with alias, source, path, size and
	 * type keys. For example, one 120-byte file yields an object with "size":"120" and
	 * "type":"FILE"; size is a string, not a number.
	 */
	private String getUnzipFiles(String path) throws JSONException {
		String resultJsonArry = "";
		ArrayList<FileInfo> al = getFileList(path);
		JSONObject jobj = null;
		JSONArray jsonArry = new JSONArray();
		for (FileInfo tmp_file_info : al) {
			jobj = new JSONObject();
			jobj.put("alias",tmp_file_info.alias);
			jobj.put("source",tmp_file_info.source);
			jobj.put("path",tmp_file_info.path);
			jobj.put("size",tmp_file_info.size);
			jobj.put("type",tmp_file_info.fileType);
			jsonArry.put(jobj);
		}
		resultJsonArry = jsonArry.toString();
		return resultJsonArry;
	}

	// FileInfo Class
	class FileInfo { 
		/**
		 * All fields are strings; size holds the byte count as decimal text.
		 */
		String source;
		String alias;
		String path;
		String size;
		String fileType;
	}
	
	/**
	 * Walks the folder depth-first. Directories are descended into but not listed themselves, so
	 * only files appear, each typed "FILE". listFiles gives null for a non-directory, and the
	 * resulting exception is caught so the method returns null.
	 */
	private ArrayList<FileInfo> getFileList(String path) {
		ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
		String fileUrl = "";

		try {
			FileInfo oFileInfo = null;
			File dir = new File(path);
			File[] dirfiles = dir.listFiles();
			for (int i = 0; i < dirfiles.length; i++) {
				if (dirfiles[i].isDirectory()) {
					ArrayList<FileInfo> al = getFileList(dirfiles[i].getAbsolutePath());
					fileList.addAll(al);
				} else {
					oFileInfo = new FileInfo();
					//add Scheme
					fileUrl = dirfiles[i].getAbsolutePath();
					oFileInfo.source = fileUrl;
					// Alias and relative path are both derived by IOUtils from the absolute path.
					oFileInfo.alias = IOUtils.getSchemeFromFullpath(fileUrl);
					oFileInfo.path = IOUtils.getRelativePathFromFullpath(fileUrl);
					oFileInfo.size = String.valueOf(dirfiles[i].length());
					oFileInfo.fileType = "FILE";
					fileList.add(oFileInfo);					
					PLog.i("NAVITE_INTERFACE", "files[i].getName()" +dirfiles[i].getName());
				}
			}
		} catch (Exception e) {
			PLog.d("NAVITE_INTERFACE", "error: " +e.getMessage());
			fileList = null;
		}
		return fileList;
	}
	
	/**
	 * The dialog is dismissed only when the caller says one was shown. When the callback name is
	 * empty, only that clearing happens and nothing is sent to JavaScript.
	 */
	private void zipFinish(String callBack, boolean isShowIndicator, String status, String error, String list, String alias, String source, long size) {
		if (isShowIndicator) {
			zipProgressClear();
		}
		if (TextUtils.isEmpty(callBack)) {
			return;
		}
		zipCallBack(callBack, status, error, list, alias, source, size);
	}

	// tells whether the file lies inside the given base folder
	private static boolean isWithin(String basePath, File file) throws IOException {
		// Canonical paths resolve ".." and symlinks, so "/root/a/../../etc" does not count as
		// inside "/root".
		String base = new File(basePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		// Appending the separator stops a sibling such as "/rootX" from passing as inside "/root",
		// while the base folder itself still counts as inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	// hides the password value of an option string before it is logged
	private static String maskPassword(String option) {
		if (option == null) {
			return null;
		}
		// For example, {"password":"abc"} becomes {"password":"****"}. Only quoted string values
		// without an embedded quote are matched.
		return option.replaceAll("(\"password\"\\s*:\\s*\")[^\"]*(\")", "$1****$2");
	}
	
	//zip progress create
	private void showZipProgressDialog(final String aTitle, final String aMessage, final boolean aIndeterminate, final boolean aCancelable){
		// A ProgressDialog must be created on the UI thread, so the field may be set after this
		// method returns. A clear posted later from the same thread runs after it.
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog =ProgressDialog.show(callerObject, aTitle, aMessage, aIndeterminate, aCancelable);
			}
		});
	} 
	
	//zip progress clear
    private void zipProgressClear() {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check makes repeated clears harmless, so the success and failure paths
				// can both call this.
				if(progressDialog != null) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception e) {
						PLog.printTrace(e);
					}
				}
			}
		});
	}

    /** 
     * zipCallBack()
     *
     * zip & unzip javascript callback 
     *
     * @param callBack
     * @param status
     * @param msg
     * @param list
     * @param alias
     * @param source
     * @param size
     */
    private void zipCallBack(final String callBack, final String status, final String msg, final String list, final String alias, final String source, final long size) {
        // On SUCCESS the payload carries alias, source, derived path, list when non-empty and size
        // as a string when positive. Any other status carries only the error message.
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            if(status.equals("SUCCESS")){
            	//add scheme 
            	json.put("alias", alias);
                json.put("source", source);
                json.put("path",IOUtils.getRelativePathFromFullpath(source));
                if(!TextUtils.isEmpty(list)){
                    json.put("list", list);
                }
                if(size > 0){
                    json.put("size", String.valueOf(size));
                }
            }else{
                json.put("error", msg);
            }
            final String result = json.toString();
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	Log.d("NAVITE_INTERFACE", "javascript:" + callBack + "(" + result + ");");
                    // The callback name and JSON are spliced into a javascript: URL, for example
                    // onDone({"status":"FAIL","error":"Zip failed."}). loadUrl runs on the UI
                    // thread as the WebView requires.
                    webView.loadUrl("javascript:" + callBack + "(" + result + ");");
                }
            });
            
        } catch (Exception e) {
            // A JSON building failure is only logged, and the callback is not invoked.
            Log.d("NAVITE_INTERFACE", "Result Error.");
        }
    }
}
