package m.client.android.library.core.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Set;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 파일을 전송하기 위한 클래스.<br>
 * 
 * 전송하려는 파일 수 만 만큼의 키(field name) 값들은 전송 시 서버 측에서 동일하게 매칭이 가능해야 정상적으로 전송된다.
 */
public class HttpBinaryTransManager {
	private final String RETURN_HTTP_FILE_UPLOAD_ERR = "FILE_UPLOAD_ERROR";
	private  String stTargetUrl=null;
	private  String stParameters=null;
	private  String stJsonFilesInfo=null;
	private HttpBinaryTransCallBack httpBanaryTransCallBackObj = null;
	private final boolean bWillWaitResult;
	private final boolean bWillUseWebProgress;
	HttpRequestor httpconnector = null;
	final Activity callerActivity;
	private  int networkTimeout = 30000 ;

	
	/**
	 *<pre>
	 * 파일을 전송하기 위한 클래스.
	 * 전송하려는 파일 수 만 만큼의 키(field name) 값들은 전송 시 서버 측에서 동일하게 매칭이 가능해야 정상적으로 전송된다.
	 * 
	 * stJsonFilesInfo : 전송할 파일들의 키(아래 예에서의 name), 경로(아래 예에서의 localpath), 타입(아래 예에서의mimetype)을 아래와 같은 형태로 구성함.

	예) 
	JSONArray fileArrays = new JSONArray();  // 배열을 담게 JSON
	JSONObject fileJsons = new JSONObject(); // 배열의 구성  요소(JSONObject)
	fileJsons.put("name", "doc_file1"); 
	fileJsons.put("localpath", ("local://"+f.getAbsolutePath()));
	fileJsons.put("mimetype", "DEFAULT");
	
	fileArrays.put(fileJsons); //생성한 JSONArray에 JSONObject 삽입.
	</pre>
	 *@param stTargetUrl 전송할 서버 url
	 *@param stHeaders http 헤더에 넣을 JSON 데이터(키-밸류)
	 *@param stParameters 업로드 시 파라미터에 key=value 형태로 부가 정보를 추가
	 *@param stJsonFilesInfo 전송할 파일들의 키(name), 경로(localpath), 타입(mimetype)을 JSONArray 타입으로 지정
	 *@param bWillWaitResult 전송이 끝날 때까지 기다릴건지 여부
	 *@param bWillUseWebProg 전송 중 프로그래스바를 띄울 지 여부
	 *@param httpBanaryTransCallBackObj 전송 결과를 전달받는 콜백객체
	 *@param callerActivity 전송을 요청한 액티비티
	 *@param strEncoding 헤더 값의 인코딩 정보
	 *@param strTimeoutSec 타임아웃 설정값
	 */
	public HttpBinaryTransManager(String stTargetUrl, final String stHeaders, final String stParameters, final String stJsonFilesInfo, boolean bWillWaitResult, boolean bWillUseWebProg, HttpBinaryTransCallBack httpBanaryTransCallBackObj,
			Activity callerActivity, final String strEncoding, final String strTimeoutSec) {
		
		this.stTargetUrl = stTargetUrl;
		this.stParameters = stParameters;
		this.stJsonFilesInfo = stJsonFilesInfo;
		this.httpBanaryTransCallBackObj = httpBanaryTransCallBackObj;
		this.bWillWaitResult = bWillWaitResult;
		this.bWillUseWebProgress = bWillUseWebProg;
		this.callerActivity = callerActivity;

		// The timeout string is parsed as-is and passed on unchanged. A non-numeric value throws
		// NumberFormatException out of the constructor, before any dialog or thread exists.
		if (strTimeoutSec != null && !TextUtils.isEmpty(strTimeoutSec))
			this.networkTimeout = Integer.parseInt(strTimeoutSec);
		
		// The dialog exists only when waiting for the result and web progress is requested.
		// Otherwise only a log line marks the start.
		if (this.bWillWaitResult) {			
			if (this.bWillUseWebProgress == true) {
				progressDialog = new ProgressDialog(this.callerActivity);
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    	progressDialog.setTitle(CommonLibUtil.getResourceString(this.callerActivity,"mp_file_send"));//파일전송.
		    	progressDialog.setMessage(CommonLibUtil.getResourceString(this.callerActivity,"mp_file_sending"));//mp_file_sending
		    	progressDialog.show();

		    	progressDialog.setCancelable(true);
		    	try {
		    		// Boolean.valueOf is true only for "true" (any case), so any other stored
		    		// value, including null, makes the dialog non-cancelable. A lookup exception
		    		// keeps the default of cancelable.
		    		boolean bCancelable = Boolean.valueOf(CommonLibUtil.getVariableFromStorage("FILE_UPLOAD_PROGRESS_CANCELABLE", this.callerActivity.getApplicationContext()));
					if (bCancelable == false)
			    		progressDialog.setCancelable(false);		    		
				} catch (Exception e) {
				}
		    	// 프로그래스 취소 시 전송 정리
		    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling dismisses the dialog and drops the connector reference. The
						// worker thread below still finishes, and then reports a failure.
						cancelled = true;
						cancelTrans();
					}
				});
			}
		} else {
			PLog.i("HttpBinaryTransManager", CommonLibUtil.getResourceString(this.callerActivity,"mp_start_file_upload"));//파일전송을 시작합니다.
		}

		final String encoding = strEncoding;
		// The upload always runs on this background thread, so the constructor returns at once.
		// bWillWaitResult only chooses between a progress dialog and a closing toast.
		new Thread() {
			public void run() {
				String strResultHeaders = "";
				String strResultBody = "";
				boolean isSucc = false;
				
				HashMap<String, String> http_header_map = null;
				if (stHeaders != null && !stHeaders.equals("")) {
					http_header_map = new HashMap<String, String>();
					try {
						JSONObject headerObj = new JSONObject(stHeaders);
						java.util.Iterator<?> temp = headerObj.keys();
						while (temp.hasNext()) {
							String key = (String) temp.next();
							String value = headerObj.getString(key);
							value = URLDecoder.decode(value, encoding);
							http_header_map.put(key, value);
						}
					} catch (JSONException e){
						// JSON 형식이 아니면 key=value 파라미터 형식으로 해석
						Parameters prmParams=new Parameters(stHeaders);
						Set<String> Keys = prmParams.getParamKeys();
						for(String key : Keys) {
							try {
								String value = URLDecoder.decode((String)prmParams.getParam(key), encoding);						
								PLog.i("HttpHeaders","HEADERS:"+"["+key+"]");
								http_header_map.put(key, value);
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
								if (httpBanaryTransCallBackObj != null)
									httpBanaryTransCallBackObj.onFail(RETURN_HTTP_FILE_UPLOAD_ERR);
								cancelTrans();
								return;
							}
						}
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						if (httpBanaryTransCallBackObj != null)
							httpBanaryTransCallBackObj.onFail(RETURN_HTTP_FILE_UPLOAD_ERR);
						cancelTrans();
						return;
					}
				}
				
				//전송 서버정보 셋팅
				URL uRLReq = null;
					try {
						uRLReq = new URL(stTargetUrl);

						if (http_header_map != null) {
							httpconnector = new HttpRequestor(uRLReq, http_header_map);
						} else {
							httpconnector = new HttpRequestor(uRLReq);
						}
						httpconnector.setContext(callerActivity.getApplicationContext());

					// 파일이외 파라미터 정보
					JSONObject parameterJson=new JSONObject(stParameters);
					java.util.Iterator<?> temp = parameterJson.keys();
					while (temp.hasNext()) {
						String key = (String)temp.next();
						String value = parameterJson.getString(key);
						httpconnector.addParameter(key, value);
					}

					long upload_total_size = 0;
					String filePath = null;
					// 첨부파일 정보 셋팅
					JSONArray arrJson = new JSONArray(stJsonFilesInfo);
					 for (int i = 0; i < arrJson.length(); i++) {
						JSONObject obj = arrJson.getJSONObject(i);

						String name = obj.getString("name");
						String localPath = obj.getString("localpath"); // 맨 앞에 local:// 붙어 있을수도 아닐수도...
						String mimeType = obj.getString("mimetype");

						//전송하려면 앞에 붙어있는 local:// 또는 file:// 를 잘라 줘야 함.
						if (localPath.startsWith("local://")) {
							filePath = localPath.replace("local://", "");
						} else { 
							filePath = IOUtils.getRealPath(callerActivity, localPath);
						}

						// 자른 디렉토리명의 나머지 경로로 파일 읽음.
						File sFile =  new File(filePath.replace("file://", ""));
						// File.length() is 0 for a missing file, so the total counts only readable
						// sizes. For example, files of 1,000 and 3,000 bytes give 4,000, which is
						// handed to sendMultipartPost with the progress handler.
						upload_total_size = upload_total_size + sFile.length();

						// 타입 "DEFAULT"로 넘어올경우 확장자에 해당하는 타입 추출
						if("DEFAULT".equals(mimeType) || TextUtils.isEmpty(mimeType)){
							String fileName = sFile.getName(); //file 이름만 얻기
							// Without a dot, lastIndexOf gives -1, so the whole lowercased name
							// becomes the extension. "report.DOCX" gives "docx".
							String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();//파일명에서 확장자 추출

							Uri uri = FileUtil.getUri(callerActivity, sFile.getAbsolutePath());
							mimeType = Utils.getMimeType(callerActivity.getApplicationContext(), uri);
							
							// 타입을 얻지 못한 경우 확장자로 지정
							if(TextUtils.isEmpty(mimeType)){
								if("hwp".equals(ext)){
									mimeType = "application/hwp";
								} else if("doc".equals(ext) || "docx".equals(ext)){
									mimeType = "application/msword";
								} else if("xls".equals(ext) || "xlsx".equals(ext) || "xlsm".equals(ext)){
									mimeType = "application/vnd.ms-excel";
								} else if("ppt".equals(ext) || "pptx".equals(ext)){
									mimeType = "application/vnd.ms-powerpoint";
								} else{
									mimeType = "application/octet-stream";
								}
							}
						}
						
						PLog.i("sFile", "mimeType:" + mimeType);
						httpconnector.addFile(name, sFile);
					 }

					JSONObject resultMap = httpconnector.sendMultipartPost(callerActivity, upload_total_size, httpBanaryTransCallBackObj,
							 		bWillUseWebProgress, progressHandler, networkTimeout);
					
					if (resultMap != null) {
						Logger.w(resultMap.toString());
					} else {
						Logger.e(" result : none");
					}

					JSONObject headerMap = resultMap.getJSONObject("HEADER");
					JSONObject bodyMap = resultMap.getJSONObject("BODY");
					
					// Only HEADER code 200 sets strResultHeaders and strResultBody. Any other code
					// reaches onFail with an empty string.
					if( headerMap.getInt("code") == HttpURLConnection.HTTP_OK) {
						// HEADER CODE가 정상일 때.
						strResultHeaders = headerMap.toString();
						strResultBody = bodyMap.toString();
						if(!TextUtils.isEmpty(strResultBody))
							isSucc = true;
					}
					
				} catch (MalformedURLException e) {
					// Exceptions report "FILE_UPLOAD_ERROR" and return early, so no toast is
					// shown. This tells them apart from the empty-string failure for a non-200
					// reply.
					Logger.e(e.getMessage());
					e.printStackTrace();
					if (httpBanaryTransCallBackObj != null)
						httpBanaryTransCallBackObj.onFail(RETURN_HTTP_FILE_UPLOAD_ERR);//"파일 전송 실패");
					cancelTrans();
					return;
				} catch (Exception e) {
					PLog.printTrace(e);
					Logger.e(e.getMessage());
					e.printStackTrace();
					if (httpBanaryTransCallBackObj != null)
						httpBanaryTransCallBackObj.onFail(RETURN_HTTP_FILE_UPLOAD_ERR);//"파일 전송 실패");
					cancelTrans();
					return;
				}

				// The dialog is closed before the result is delivered. onSuccess and onFail run on
				// this worker thread, not the UI thread.
				cancelTrans();
				if (httpBanaryTransCallBackObj != null) {
					if(isSucc && !cancelled)
						httpBanaryTransCallBackObj.onSuccess(strResultHeaders, strResultBody);
					else
						httpBanaryTransCallBackObj.onFail("");
					
					if (bWillWaitResult == false) {// 결과를 기다리지 않는 경우 토스트로 알림
						final boolean fIsSucc = isSucc;
						// mHandler is bound to the Looper of the thread that built this manager.
						// The constructor therefore has to run on a Looper thread such as the main
						// thread.
						mHandler.post(new Runnable() {
		    				public void run() {
		    					if(fIsSucc)
		    						Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), CommonLibUtil.getResourceString(callerActivity,"mp_success_file_upload"), Toast.LENGTH_LONG).show();
		    					else
		    						Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), CommonLibUtil.getResourceString(callerActivity,"mp_fail_file_upload"), Toast.LENGTH_LONG).show();
		    				}
		    			});
					}
				}
			}
		}.start();
	}

	Handler mHandler = new Handler();
	ProgressDialog progressDialog = null;
	/** Set when the user cancels the progress dialog: the upload's result is then a failure. */
	volatile boolean cancelled = false;
	final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * arg1 is applied directly as dialog progress, against ProgressDialog's default maximum of
	 * 100. It is ignored once progressClear has set the dialog to null.
	 */
	Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.e("test", "progressDialog: " + msg.arg1);
			if (progressDialog != null) {
				progressDialog.setProgress(msg.arg1);
			}
		}
	};

	/**
	 * The return value is the MIME type that the resolver reports for the file.
	 */
	public static String getMimeType(String absPath, Context ctx) throws IOException {
		Uri u = Uri.parse("file://" + absPath);
		ContentResolver cr = ctx.getContentResolver();
		return cr.getType(u);
	}

	/**
	 * 프로그래스를 닫고 전송 객체를 해제
	 */
	final void cancelTrans() {

		// The dialog is created only in the waiting mode, so it is cleared only then.
		if (bWillWaitResult) {
			progressClear();
		}

		if (httpconnector != null) {
			httpconnector = null;
		}
	}
	
	/**
	 * Setting the field to null makes repeated calls no-ops. If dismiss throws, the field stays
	 * set.
	 */
	public void progressClear() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
	}

	/**
	 * 전송 결과를 전달받는 콜백
	 */
	public static abstract class HttpBinaryTransCallBack {
		/**
		 * This is an optional hook; the default does nothing.
		 */
		public void onProgress(int previousProgress, int progress, int maxSize, int curSize) {
		}

		/**
		 * Receives the reply's HEADER and BODY objects as JSON strings.
		 */
		public abstract void onSuccess(String strKey, String strValue);

		public abstract void onFail(String errMsg);
	}

	public interface TransferProgressListener {

		void transferred(long num) throws IOException;
	}
	
}
