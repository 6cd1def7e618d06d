/*
 * Lets a page in a WebView start HTTP and FTP file uploads and downloads, HTTP download cancels
 * and FTP directory listings through JavaScript-callable methods. Each method parses one JSON
 * argument string and returns a JSON status of PROCESSING or FAIL straight away. It then hands a
 * callback object to a transfer manager. That callback reports the outcome later by loading a
 * "javascript:fn(...)" URL into webView, where fn is the page function named under the "finish" or
 * "progress" key. The most recent HTTP download manager sits in a static field so the cancel
 * method can reach it, and the optional download dialog sits in an instance field shared by the
 * show and clear helpers.
 */
package m.client.library.addon.netext;

import android.app.ProgressDialog;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.HttpBinaryTransManager;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network 관련 기능 추가확장 <br>
 */
public class WNInterfaceNetExt extends AbstractInterface {
    
	/**
	 * Passes both arguments to AbstractInterface; callerObject and webView, used throughout, are
	 * inherited from it and not declared here.
	 */
	public WNInterfaceNetExt(AbstractActivity activity, WebView view) {
		super(activity, view);
	}

	/**
	 * Static, so one value is shared by every instance; each wn2NetHttpFileDownload call replaces
	 * it, and it stays null until the first download is started.
	 */
	private static HttpDownloadManager mDownloadManager;
    
	/**
	 * Assigned and dismissed only inside runnables posted to the UI thread, by
	 * showDownloadProgressDialog and downloadProgressClear.
	 */
	ProgressDialog progressDialog			= null;
	

    /**
	 * http 파일 업로드 <br>
	 * 
	 */

    @JavascriptInterface
    public String wn2NetHttpFileUpload(String dataJSon) {
    	
    	// The synchronous return value; PROCESSING only means the request parsed, and the real
    	// result arrives later through the finish callback.
    	JSONObject obj = new JSONObject();

		String url = null;
		String headers = null;
		String parameters = null;
    	String files = null;
		String timeout = null;
		String encoding = null;
		String progressCallback = null;
		String finishCallback = null;
		String isAsync = null;
		String useIndicator = null;
    	
    	// Every key is read with getString, so any missing key throws JSONException and the method
    	// returns FAIL without creating a transfer manager.
    	try {
    		JSONObject jObject = new JSONObject(dataJSon);
    		url = jObject.getString("url");
    		headers = jObject.getString("headers");
    		parameters = jObject.getString("parameters");
    		files = jObject.getString("files");
    		timeout = jObject.getString("timeout");
    		encoding = jObject.getString("encoding");
    		progressCallback = jObject.getString("progress");
    		finishCallback = jObject.getString("finish");
    		isAsync = jObject.getString("isAsync");
    		useIndicator = jObject.getString("useIndicator");
    		
    		obj.put("status", "PROCESSING");
		} catch (JSONException e) {
			try {
				obj.put("status", "FAIL");
				obj.put("error", "Upload is failed.");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			return obj.toString();
			
		}
    	
    	// Anonymous classes can capture only final locals, so the callback names are copied here
    	// after the try block has assigned them.
    	final String finishFunc = finishCallback;
    	final String progressFunc = progressCallback;
    	
    	/** 진행중임을 알리는 콜백 함수 실행 */
    	HttpBinaryTransManager.HttpBinaryTransCallBack _callBack = new HttpBinaryTransManager.HttpBinaryTransCallBack() {
    		// Builds the failure payload and calls the finish function with it as an object
    		// literal, e.g. statusCode "404" becomes fn({"status":"FAIL","error":"Error Type:
    		// 404"});.
    		@Override
    		public void onFail(String statusCode) {
    			JSONObject object = new JSONObject();
    			try {
    				object.put("status", "FAIL");
    				object.put("error", "Error Type: " + statusCode);

    				final StringBuffer sb = new StringBuffer();
    	    		sb.append("javascript:");
    	    		sb.append(finishFunc);
    	    		sb.append("(");
    	    		sb.append(object.toString());
    	    		sb.append(");");

    	    		Log.d("NAVITE_INTERFACE", "onFail:: "+sb.toString());

    	    		// WebView methods must run on the UI thread, and these callbacks are not
    	    		// guaranteed to arrive there, so loadUrl is posted through the activity.
    	    		callerObject.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						webView.loadUrl(sb.toString());
    					}
    				});
    	        
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		// statusCode is always reported as "200" here; header and body are added as strings,
    		// so the page receives them as JSON text to parse, not as nested objects.
    		@Override
    		public void onSuccess(String header, String body) {
    			JSONObject jObject = new JSONObject();
    			
    			try {
    				jObject.put("status", "SUCCESS");
    				jObject.put("statusCode", "200");
    				jObject.put("header", header);
    				jObject.put("body", body);
    				final String javascriptDo = jObject.toString();

    				Log.d("NAVITE_INTERFACE", "onSuccess:: "+ javascriptDo);

    				callerObject.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						webView.loadUrl("javascript:"+finishFunc+"("+javascriptDo+");");
    					}
    				});
    			} catch (Exception e) {
    				PLog.printTrace(e);
    			}
    		}
    		
    		// Passes the four numbers as separate arguments, e.g. way 0, max 1000, progress 250,
    		// percent 25 gives fn(0, 1000, 250, 25);.
    		@Override
    		public void onProgress(int way, int max, int progress, final int percent) {
    			
    			final StringBuffer sb = new StringBuffer();
    			sb.append("javascript:");
				sb.append(progressFunc);
				sb.append("(");
				sb.append(way).append(", ");
				sb.append(max).append(", ");
				sb.append(progress).append(", ");
				sb.append(percent);
				sb.append(");");
				
				callerObject.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						webView.loadUrl(sb.toString());
					}
				});
				
    		}
    	}; 
    	
    	// Only the exact string "Y" enables either flag; "y" or "true" both give false.
    	boolean _isAsync = isAsync.equals("Y") ? true : false;
    	boolean _useIndicator = useIndicator.equals("Y") ? true : false;
    	// The new manager is not stored anywhere, so no handle to this upload exists afterwards
    	// and results come back only through _callBack.
    	new HttpBinaryTransManager(url, headers, parameters, files, _isAsync , _useIndicator, _callBack, callerObject, encoding, timeout);
		
        return obj.toString();
    }
    
    /**
     * ftp 파일 업로드
     *
     * 
     */
    @JavascriptInterface
    public String wn2NetFtpFileUpload(String dataJSon) {
    	JSONObject obj = new JSONObject();
    	
    	String connectionInfo = null;
    	String files = null;
    	String finishCallback = null;
    	String willWaitResult = null;
    	
    	try {
    		JSONObject jObject = new JSONObject(dataJSon);
    		connectionInfo = jObject.getString("connectionInfo");
    		files = jObject.getString("files");
    		// The value is discarded, but reading it still makes "progress" a required key,
    		// because a missing one throws and fails the call.
    		jObject.getString("progress");
    		finishCallback = jObject.getString("finish");
    		willWaitResult = jObject.getString("willWaitResult");
    		
    		obj.put("status", "PROCESSING");
		} catch (JSONException e) {
			try {
				obj.put("status", "FAIL");
				obj.put("error", "Upload is failed.");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			return obj.toString();
			
		}
    	
    	final String finishFunc = finishCallback;
    	
    	// This callback type is given only onFail and onSuccess here, so an FTP upload reports no
    	// progress to the page.
    	FtpTransManager.FtpTransCallBack _callBack = new FtpTransManager.FtpTransCallBack() {
    		@Override
    		public void onFail(String statusCode) {
    			PLog.i("Net", "ftp binary trans fail!!!!!!!!!");
				JSONObject object = new JSONObject();
				
				try {
					// Status carries the raw statusCode rather than "FAIL", so the page should
					// treat any status other than "SUCCESS" as a failure.
					object.put("status", statusCode);
					object.put("error", "Upload is failed.");
					
					final StringBuffer sb = new StringBuffer();
    	    		sb.append("javascript:");
    	    		sb.append(finishFunc);
    	    		sb.append("(");
    	    		sb.append(object.toString());
    	    		sb.append(");");
    	    		callerObject.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						webView.loadUrl(sb.toString());
    					}
    				});
    	        
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		@Override
    		public void onSuccess(String connectionInfo) {
    			PLog.i("Net", "ftp binary trans success!! resultString["+connectionInfo+"]");
    			// This obj shadows the outer return value; the success payload holds only the
    			// status, and the connectionInfo argument is only logged.
    			JSONObject obj = new JSONObject();
    			try {
    				obj.put("status", "SUCCESS");
    				final String javascriptDo = obj.toString();
    				callerObject.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						webView.loadUrl("javascript:"+finishFunc+"("+javascriptDo+");");
    					}
    				});
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	}; 
    	
    	// Only the exact uppercase "TRUE" sets the flag, unlike the "Y" convention used by the
    	// HTTP methods.
    	boolean _willWaitResult = willWaitResult.equals("TRUE") ? true : false;
    	// 0: upload
    	new FtpTransManager(connectionInfo, files, _willWaitResult, _callBack, callerObject, 0);
		
        return obj.toString();
    }
    
    /**
     * ftp 파일 다운로드
     *
     * 
     */
    @JavascriptInterface
    public String wn2NetFtpFileDownload(String dataJSon) {
    	JSONObject obj = new JSONObject();
    	
    	String connectionInfo = null;
    	String files = null;
    	String progressCallback = null;
    	String finishCallback = null;
    	String willWaitResult = null;
    	
    	try {
    		JSONObject jObject = new JSONObject(dataJSon);
    		connectionInfo = jObject.getString("connectionInfo");
    		files = jObject.getString("files");
    		progressCallback = jObject.getString("progress");
    		finishCallback = jObject.getString("finish");
    		willWaitResult = jObject.getString("willWaitResult");
    		
    		obj.put("status", "PROCESSING");
		} catch (JSONException e) {
			try {
				obj.put("status", "FAIL");
				obj.put("error", "Download is failed.");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			return obj.toString();
			
		}
    	
    	final String finishFunc = finishCallback;
    	final String progressFunc = progressCallback;
    	
    	// Same callback shape as the FTP upload, plus progress reporting through the separate
    	// "progress" function.
    	FtpTransManager.FtpTransCallBack _callBack = new FtpTransManager.FtpTransCallBack() {
    		@Override
    		public void onFail(String statusCode) {
    			PLog.i("Net", "ftp binary download fail!!!!!!!!!");
				JSONObject object = new JSONObject();
				
				try {
					// As in the upload, the failure status is the raw statusCode, so only
					// "SUCCESS" signals success.
					object.put("status", statusCode);
					object.put("error", "Download is failed.");
					
					final StringBuffer sb = new StringBuffer();
    	    		sb.append("javascript:");
    	    		sb.append(finishFunc);
    	    		sb.append("(");
    	    		sb.append(object.toString());
    	    		sb.append(");");
    	    		callerObject.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						webView.loadUrl(sb.toString());
    					}
    				});
    	        
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		
    		@Override
    		public void onSuccess(String connectionInfo) {
    			PLog.i("Net", "ftp binary download success!! resultString["+connectionInfo+"]");
    			JSONObject obj = new JSONObject();
    			try {
    				obj.put("status", "SUCCESS");
    				final String javascriptDo = obj.toString();
    				callerObject.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						webView.loadUrl("javascript:"+finishFunc+"("+javascriptDo+");");
    					}
    				});
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		// Uses the same four-argument progress call format as the HTTP upload.
    		@Override
    		public void onProgress(int way, int max, int progress, final int percent) {
    			
    			final StringBuffer sb = new StringBuffer();
    			sb.append("javascript:");
				sb.append(progressFunc);
				sb.append("(");
				sb.append(way).append(", ");
				sb.append(max).append(", ");
				sb.append(progress).append(", ");
				sb.append(percent);
				sb.append(");");
				
				webView.loadUrl(sb.toString());
    		}
    	}; 
    	
    	boolean _willWaitResult = willWaitResult.equals("TRUE") ? true : false;
    	// 1: download
    	new FtpTransManager(connectionInfo, files, _willWaitResult, _callBack, callerObject, 1);
		
        return obj.toString();
    }
    
    /**
     * ftp 리스트 다운로드
     *
     * 
     */
    @JavascriptInterface
    public String wn2NetFtpListDownload(String dataJSon) {
    	JSONObject obj = new JSONObject();
    	
    	String connectionInfo = null;
    	String path = null;
    	String finishCallback = null;
    	String willWaitResult = null;
    	
    	try {
    		JSONObject jObject = new JSONObject(dataJSon);
    		connectionInfo = jObject.getString("connectionInfo");
    		path = jObject.getString("path");
    		// Read only so that a missing "progress" key fails the call; the listing reports no
    		// progress.
    		jObject.getString("progress");
    		finishCallback = jObject.getString("finish");
    		willWaitResult = jObject.getString("willWaitResult");
    		
    		obj.put("status", "PROCESSING");
		} catch (JSONException e) {
			try {
				obj.put("status", "FAIL");
				obj.put("error", "Download is failed.");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			return obj.toString();
			
		}
    	
    	final String finishFunc = finishCallback;
    	
    	FtpTransManager.FtpTransCallBack _callBack = new FtpTransManager.FtpTransCallBack() {
    		@Override
    		public void onFail(String statusCode) {
    			PLog.i("Net", "ftp download list trans fail!!!!!!!!!");
				JSONObject object = new JSONObject();
				
				try {
					object.put("status", statusCode);
					object.put("error", "Download is failed.");
					
					final StringBuffer sb = new StringBuffer();
    	    		sb.append("javascript:");
    	    		sb.append(finishFunc);
    	    		sb.append("(");
    	    		sb.append(object.toString());
    	    		sb.append(");");
    	    		callerObject.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						webView.loadUrl(sb.toString());
    					}
    				});
    	        
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		@Override
    		public void onSuccess(String connectionInfo) {
    			PLog.i("Net", "ftp download list trans success!! resultString["+connectionInfo+"]");
    			JSONObject obj = new JSONObject();
    			try {
    				obj.put("status", "SUCCESS");
    				// Parses the string argument as a JSON array and nests it, e.g.
    				// ["a.txt","b.txt"] gives {"status":"SUCCESS","list":["a.txt","b.txt"]}; if it
    				// is not a valid array, the JSONException is caught below and the finish
    				// function is never called.
    				obj.put("list", new JSONArray(connectionInfo));
    				final String javascriptDo = obj.toString();
    				callerObject.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						webView.loadUrl("javascript:"+finishFunc+"("+javascriptDo+");");
    					}
    				});
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	}; 
    	
    	// The parsed path is passed in the position the other FTP methods use for files.
    	boolean _willWaitResult = willWaitResult.equals("TRUE") ? true : false;
    	// 2: file list
    	new FtpTransManager(connectionInfo, path, _willWaitResult, _callBack, callerObject, 2);
		
        return obj.toString();
    }
    
    
    @JavascriptInterface
    public String wn2NetHttpFileDownload(String data){

    	Log.e("NAVITE_INTERFACE", data);
    	String url = null;
    	String directory = null;
    	String method = null;
    	String headers = null;
    	String parameters = null;
    	String timeout = null;
    	// encoding is the only optional key and falls back to UTF-8; isOverwrite's default is
    	// always replaced, because that key is required.
    	String encoding = "UTF-8";
    	String isOverwrite = "N";
    	String progressCallback = null;
    	String finishCallback = null;
    	String userIndicator = null;
    	
    	JSONObject obj = new JSONObject();
    	
    	try {
    		JSONObject jObject = new JSONObject(data);
    		url = jObject.getString("url");
    		directory = jObject.getString("directory");
			method = jObject.getString("method");
			headers = jObject.getString("headers");
			parameters = jObject.getString("parameters");
			timeout = jObject.getString("timeout");
			if(jObject.has("encoding")){
				encoding = jObject.getString("encoding");
			}
			isOverwrite = jObject.getString("isOverwrite");
    		finishCallback = jObject.getString("finish");
    		progressCallback = jObject.getString("progress");
    		userIndicator = jObject.getString("useIndicator");
    		
    		obj.put("status", "PROCESSING");
    		
    		// The dialog is requested only after every key has parsed and only for the exact value
    		// "Y"; it is indeterminate, has no title and cannot be cancelled by the user.
    		if(userIndicator.equals("Y")){
    			showDownloadProgressDialog(null, "Downloding...", true, false);
    		}
		} catch (JSONException e) {
			// This call's dialog cannot have been requested yet, so this dismisses only a dialog
			// still held from an earlier download.
			downloadProgressClear();
			try {
				obj.put("status", "FAIL");
				obj.put("error", "Download is failed.");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			return obj.toString();
			
		}
    	
    	final String finishFunc = finishCallback;
    	final String progressFunc = progressCallback;
    	
    	// Each final outcome clears the dialog before reporting, so the indicator closes on
    	// success and on failure alike.
    	HttpDownloadManager.HttpDownloadInterface mInterface = new HttpDownloadManager.HttpDownloadInterface() {
			
			@Override
			public void onSuccess(int statusCode, JSONObject header, JSONObject fileInfo) {
				
				downloadProgressClear();
				JSONObject object = new JSONObject();
				try {
					object.put("status", "SUCCESS");
					
					object.put("statusCode", statusCode);
					// header is passed as JSON text while fileInfo is nested as an object, so the
					// page must parse header itself.
					object.put("header", header.toString());
					object.put("fileInfo", fileInfo);
					Log.e("NAVITE_INTERFACE", "onSuccess:: "+fileInfo.toString());
					
					final StringBuffer sb = new StringBuffer();
		    		sb.append("javascript:");
		    		sb.append(finishFunc);
		    		sb.append("(");
		    		sb.append(object.toString());
		    		sb.append(");");
		    		
		    		callerObject.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							webView.loadUrl(sb.toString());
						}
					});
		    		
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFail(int statusCode, JSONObject header) {
				// Clears the dialog first, then reports FAIL with the numeric statusCode and the
				// header text.
				downloadProgressClear();
				JSONObject object = new JSONObject();
				try {
					object.put("status", "FAIL");
					object.put("statusCode", statusCode);
					object.put("error", "Download is fail.");
					object.put("header", header.toString());
					
					final StringBuffer sb = new StringBuffer();
		    		sb.append("javascript:");
		    		sb.append(finishFunc);
		    		sb.append("(");
		    		sb.append(object.toString());
		    		sb.append(");");
		    		
		    		callerObject.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							webView.loadUrl(sb.toString());
						}
					});
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onProgress(long bytesRead, long totalBytes) {
				final StringBuffer sb = new StringBuffer();
	    		sb.append("javascript:");
	    		sb.append(progressFunc);
	    		sb.append("(");
	    		sb.append(bytesRead);
	    		sb.append(", ");
	    		sb.append(totalBytes);
	    		sb.append(");");
	    		
	    		callerObject.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						webView.loadUrl(sb.toString());
					}
				});
			}
		};
		
		
		
		// Overwrites the static field, so wn2NetHttpFileTransCancel can reach only the manager of
		// the latest download.
		mDownloadManager = new HttpDownloadManager(callerObject, mInterface, url, directory, method, headers, parameters, encoding, timeout, isOverwrite);
        
        return obj.toString();
    }
    
    /**
     * Http 다운로드 전송중지 
     */
    @JavascriptInterface
	public String wn2NetHttpFileTransCancel(String data) {
		// Requires a "url" key, which is handed to the latest download manager's stopDownload.
		JSONObject obj = new JSONObject();
		
		try {
			JSONObject jObject = new JSONObject(data);
			String url = jObject.getString("url");
			
			// If no download has started, mDownloadManager is null, and the resulting
			// NullPointerException is caught below as a FAIL result.
			mDownloadManager.stopDownload(url);
			
			// SUCCESS means only that stopDownload returned without throwing.
			obj.put("status", "SUCCESS");
			
			PLog.d("NAVITE_INTERFACE", "wn2NetHttpFileTransCancel:: "+obj.toString());
			
		} catch (Exception e) {
			try {
				obj.put("status", "FAIL");
				obj.put("error", "Cancel action failed.");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
		}
		return obj.toString();
    }
	
	/**
	 * Creation is posted to the UI thread, so progressDialog is assigned only when the runnable
	 * runs, after this method has returned.
	 */
	public void showDownloadProgressDialog(final String title, final String msg, final boolean isIndeterminate, final boolean isCancel){
		callerObject.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progressDialog = ProgressDialog.show(callerObject, title, msg, isIndeterminate, isCancel);
			}
		});
	}
	
	/**
	 * Also posted to the UI thread; posted runnables run in order, so a clear posted after a show
	 * finds the dialog already assigned.
	 */
	private void downloadProgressClear(){
		// 프로그래스가 출력 중이라면 종료시킵니다.
		callerObject.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
						// Resetting to null makes later clears no-ops, so callbacks may call this
						// more than once.
						progressDialog = null;
					} catch (Exception e) {
						PLog.printTrace(e);
					}
				}
			}
		});
		
	}
	

	
}
