/*
 * Runs one FTP job on a background thread that the constructor starts: upload a list of local
 * files, download server files into a folder under external storage, or list a server directory.
 * Host, login, port and the file list come from two JSON strings. While the job runs, a dialog is
 * shown if the caller waits for the result, and toasts otherwise; all UI work is posted through a
 * Handler. The result reaches the callback at most once, because an atomic flag is claimed by both
 * the worker and the dialog's cancel listener. The worker and the cancel path share the FTP client
 * field, and either one disconnects it and sets it to null.
 */
package m.client.library.addon.netext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.networks.commonnet.FtpClient;
import m.client.android.library.core.networks.commonnet.FtpSetupOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class FtpTransManager {
	
	/**
	 * onSuccess receives "SUCCESS" or the JSON text of a directory listing, and onFail receives
	 * one of the three error codes below. onProgress has an empty default, so subclasses need not
	 * override it.
	 */
	public static abstract class FtpTransCallBack {
		public abstract void onSuccess(String data);
		public abstract void onFail(String msg);
		public void onProgress(int nType, int nToatal, int nCurrent, int nPercent) {}
	}
	
	private static final int BUFFER_SIZE = 8192;
	private final String RETURN_HTTP_FILE_UPLOAD_ERR = "FTP_FILE_UPLOAD_ERROR";	
	private final String RETURN_HTTP_FILE_DOWNLOAD_ERR = "FTP_FILE_DOWNLOAD_ERROR";	
	private final String RETURN_HTTP_FILE_DIRINFO_ERR = "FTP_FILE_DIRINFO_ERROR";	
	
	/**
	 * When true, a dialog is shown and the callback runs directly on the worker thread. When
	 * false, toasts are shown, and only a successful listing reaches the callback, posted to the
	 * Handler's thread.
	 */
	private final boolean bWillWaitResult;
	private FtpTransCallBack ftpTransCallBack = null;
	
	private String stJsonConnectionInfo;
	private String stJsonFilesInfo;
	
	/**
	 * Bound to the looper of the thread that runs the constructor, so the constructor has to be
	 * called on a thread that has a Looper, such as the main thread.
	 */
	Handler mHandler = new Handler();		
	final Activity callerActivity;
	
	// Transfer Kind --> 0: Upload, 1: Download, 2: FileList
	private int TransKind;
	ProgressDialog progressDialog = null;
	FtpClient ftpClient = null;
	
	final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	private BroadcastReceiver receiver;
	/**
	 * Filled by ftpPrintFilesList; for a listing job its JSON text is what onSuccess receives.
	 */
	private JSONArray dirInfoArray = new JSONArray();
	/**
	 * Claimed with compareAndSet by the worker when it reports and by the dialog's cancel
	 * listener, so only the first of the two delivers a result.
	 */
	private final AtomicBoolean bResultReported = new AtomicBoolean(false);
	
	/**
	 * kind is 0 for upload, 1 for download and 2 for listing; the job starts as soon as the object
	 * is built.
	 */
	public FtpTransManager(String stJsonConnectionInfo, String stJsonFilesInfo, boolean bWillWaitResult, FtpTransCallBack ftpTransCallBack, Activity callerActivity, int kind) {
		this.stJsonConnectionInfo	= stJsonConnectionInfo;
		this.stJsonFilesInfo		= stJsonFilesInfo;
		this.ftpTransCallBack 		= ftpTransCallBack;
		this.bWillWaitResult 		= bWillWaitResult;
		this.callerActivity 		= callerActivity;
		this.TransKind				= kind;
		
		Thread t = new Thread() { 
			public void run() {
				// Starts as the code that matches the kind, so parse or connect failures report it.
				String errorCode = TransKind == 1 ? RETURN_HTTP_FILE_DOWNLOAD_ERR : (TransKind == 2 ? RETURN_HTTP_FILE_DIRINFO_ERR : RETURN_HTTP_FILE_UPLOAD_ERR);
				boolean ret = false;
				try {	
					// set connection info ===================================================
					JSONObject jsonObj = new JSONObject(FtpTransManager.this.stJsonConnectionInfo);
					final String _host 			= jsonObj.getString("host");
					final String _userId 		= jsonObj.getString("username");
					final String _userPassword 	= jsonObj.getString("password");
					// The port arrives as a string and is trimmed before parsing. A value such as
					// "21a" throws, the catch below takes it, and the job fails with the code for
					// its kind.
					final int _port				= Integer.parseInt(jsonObj.getString("port").trim());
					mHandler.post(new Runnable() {
						public void run() {
							if(FtpTransManager.this.bWillWaitResult) {
								showProgress();
							} else {
								if( TransKind == 2) {
									Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), 
											CommonLibUtil.getResourceString(FtpTransManager.this.callerActivity, "mp_addon_net_ext_ftp_read_list"),
											Toast.LENGTH_LONG).show();
								} else if( TransKind == 1) {									
									Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), 
											CommonLibUtil.getResourceString(FtpTransManager.this.callerActivity, "mp_addon_net_ext_start_file_download"),
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), 
											CommonLibUtil.getResourceString(FtpTransManager.this.callerActivity, "mp_addon_net_ext_start_file_upload"),
											Toast.LENGTH_LONG).show();
								}									
							}
						}
					});
					
					// (1) !!! ftp init & connect !!! ------------------------------------------------
					ftpClient = new FtpClient();
					FtpSetupOptions opt = new FtpSetupOptions();
					opt.isUseTransInfo = true;
					// If the connection fails, ret stays false and the job reports failure.
					if(ftpClient.ftpConnect(_host, _userId, _userPassword, _port, opt)){
						if( TransKind == 0) {
							errorCode = RETURN_HTTP_FILE_UPLOAD_ERR;
							// (2) data transfer --> ftpUpload
							JSONObject json = new JSONObject(FtpTransManager.this.stJsonFilesInfo);
							JSONArray array = json.getJSONArray("files");	
							boolean result = false;
							// Stops at the first file that fails. Because result starts as false,
							// an empty "files" array is reported as a failure.
							for (int i = 0; i<array.length(); i++){
								JSONObject jobj = array.getJSONObject(i);
								String _localpath = jobj.getString("localpath");
								String _targetdir = jobj.getString("targetdir");
								String _targetname = jobj.getString("targetname");
								if (ftpClient != null) {
									if(ftpClient.ftpIsAvailable()) {
										result = ftpClient.ftpUpload(_localpath, _targetname, _targetdir);
										if(!result) {
											break;
										}						
                                    } else {
										result = false;
										break;
									}
								} else {
									break;
								}							
							}
							ret = result;
						} else if( TransKind == 1) {
							errorCode = RETURN_HTTP_FILE_DOWNLOAD_ERR;
							// (2) data transfer --> ftpDownload
							JSONObject json = new JSONObject(FtpTransManager.this.stJsonFilesInfo);
							// A path relative to the base folder Android/data/test on external
							// storage.
							String _localPath = json.getString("localpath"); // /abc/data/opentutorial
							
							String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
							File baseDir = new File(sdCard, "Android/data/test");
							// Canonical paths resolve "..", so a localpath such as "../../x"
							// throws here and the job reports the download error code.
							if(!isInsideDir(baseDir, new File(baseDir, _localPath))) {
								throw new IllegalArgumentException("invalid localpath: " + _localPath);
							}
							// 디렉토리 생성
							String dirPath = "Android/data/test/" + _localPath;
							// Builds the folder chain one segment at a time. For example,
							// localpath "docs/a" creates .../Android, .../Android/data,
							// .../Android/data/test, .../test/docs and .../docs/a when they are
							// missing; mkdir's result is not checked.
							String[] dirSplit = dirPath.split("/");
							for(int i=0; i<dirSplit.length; i++) {
								dirPath = File.separator+dirSplit[i];
								sdCard = sdCard+dirPath;
								File file = new File(sdCard);
								if(!file.exists()) {
									file.mkdir();
								} 
							}
							final String downloadPath = sdCard + File.separator;
							
							JSONArray array = json.getJSONArray("serverfiles");
							boolean result = false;
							for( int j=0; j<array.length(); j++) {
								String serverFileLocation = array.getString(j); // /user/docs/abc.txt
								// The text after the last "/", or the whole string when it has no
								// slash; for "/user/docs/abc.txt" that is "abc.txt".
								final String fileNm = serverFileLocation.substring(serverFileLocation.lastIndexOf("/")+1);
								// Rejects a name such as ".." that would resolve outside the
								// download folder, and stops the remaining downloads.
								if(!isInsideDir(new File(downloadPath), new File(downloadPath+fileNm))) {
									result = false;
									break;
								}
								if (ftpClient != null) {
									if(ftpClient.ftpIsAvailable()) {
										result = ftpClient.ftpDownload(serverFileLocation, downloadPath+fileNm);
										if(!result) {
											// Retries the file once with the other control
											// encoding. The toggle is not undone before the next
											// file.
											ftpClient.toggleControlEncodingType();
											result = ftpClient.ftpDownload(serverFileLocation, downloadPath+fileNm);
											if(!result) {									
												break;
											}
										}	
                                    } else {
										result = false;
										break;
									}
								} else {
									break;
								}
							}
							ret = result;
						} else if( TransKind == 2){
							errorCode = RETURN_HTTP_FILE_DIRINFO_ERR;
							JSONObject json = new JSONObject(FtpTransManager.this.stJsonFilesInfo);
							String _serverpath = json.getString("serverpath");
							// If the client is not available, ret stays false.
							if(ftpClient.ftpIsAvailable()) {
								boolean listed = ftpClient.ftpPrintFilesList(_serverpath, dirInfoArray);	
								// An empty result triggers one retry with the other encoding, so a
								// truly empty directory is listed twice and the second call
								// decides ret.
								if(dirInfoArray.length() == 0) {
									ftpClient.toggleControlEncodingType();
									ret = ftpClient.ftpPrintFilesList(_serverpath, dirInfoArray);
								} else {
									ret = listed;
								}
							}
						} else {
							// An unknown kind still connects, but ret stays false, so the failure
							// uses the upload error code, which is the default.
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), 
											CommonLibUtil.getResourceString(FtpTransManager.this.callerActivity, "mp_addon_net_ext_transfer_type_incorrect"),
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} catch (Exception e) {
					// Any parse, I/O or path error ends up here; ret is still false, so the job is
					// reported as failed.
					PLog.printTrace(e);
				} finally {
					// Skipped if cancelTrans has already disconnected the client and cleared the
					// field.
					if(ftpClient != null) {
						ftpClient.ftpDisconnect();
						ftpClient = null;
					}
				}
				
				// The dialog belongs to the UI thread, so it is dismissed through the Handler.
				if(FtpTransManager.this.bWillWaitResult) {
					mHandler.post(new Runnable() {
						public void run() {
							progressClear();
						}
					});
				}

				// (3) process finishing & then call callback --------------
				if(FtpTransManager.this.ftpTransCallBack != null && bResultReported.compareAndSet(false, true)) {
					// In waiting mode the callback runs on this worker thread, not on the UI
					// thread.
					if(FtpTransManager.this.bWillWaitResult) {
						if(ret) {
							if(TransKind == 2) {
								FtpTransManager.this.ftpTransCallBack.onSuccess(dirInfoArray.toString());
							} else {
								FtpTransManager.this.ftpTransCallBack.onSuccess("SUCCESS");
							}
						} else {
							FtpTransManager.this.ftpTransCallBack.onFail(errorCode);
						}
					} else {
						// ret is not final, so it is copied for use inside the posted Runnable.
						final boolean isSucc = ret;
						mHandler.post(new Runnable() {
							public void run() {
								if(isSucc) {
									if( TransKind == 2) {
										FtpTransManager.this.ftpTransCallBack.onSuccess(dirInfoArray.toString());								
									} else if( TransKind == 1) {
										Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), 
												CommonLibUtil.getResourceString(FtpTransManager.this.callerActivity, "mp_addon_net_ext_success_file_download"),
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), 
												CommonLibUtil.getResourceString(FtpTransManager.this.callerActivity, "mp_addon_net_ext_success_file_upload"),
												Toast.LENGTH_LONG).show();
									}
								} else {
									if( TransKind == 2) {
										Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), 
												CommonLibUtil.getResourceString(FtpTransManager.this.callerActivity, "mp_fail_ftp_read_list"),
												Toast.LENGTH_LONG).show();
									} else if( TransKind == 1) {
										Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), 
												CommonLibUtil.getResourceString(FtpTransManager.this.callerActivity, "mp_addon_net_ext_fail_file_download"),
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), 
												CommonLibUtil.getResourceString(FtpTransManager.this.callerActivity, "mp_addon_net_ext_fail_file_upload"),
												Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					}
				}
				
			}
		};
		t.start();
	}
	
	/**
	 * A cancelable, indeterminate dialog whose cancel listener runs on the UI thread.
	 */
	private void showProgress() {
		// display progress dialog
		progressDialog = ProgressDialog.show(callerActivity, null, CommonLibUtil.getResourceString(callerActivity, "mp_file_sending"), true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancelTrans();
						// If the worker has already reported, cancelling only disconnects and
						// closes the dialog.
						if(ftpTransCallBack == null || !bResultReported.compareAndSet(false, true)) {
							return;
						}
						// Uses the same code the worker would use for that kind.
						if(TransKind == 0) {
							ftpTransCallBack.onFail( RETURN_HTTP_FILE_UPLOAD_ERR);
						} else if(TransKind == 1) {
							ftpTransCallBack.onFail( RETURN_HTTP_FILE_DOWNLOAD_ERR);
						} else	if(TransKind == 2) {
							ftpTransCallBack.onFail( RETURN_HTTP_FILE_DIRINFO_ERR);	
						}
					}
				});
	}

	/**
	 * Appending the separator stops a sibling with a shared prefix from counting as inside. For
	 * base "/a/test", "/a/test2/f" is rejected, while "/a/test/f" and "/a/test" itself are
	 * accepted.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Runs on the UI thread while the worker may still be transferring; both sides null the shared
	 * client field.
	 */
	private void cancelTrans() {
		if(ftpClient != null) {
			ftpClient.ftpDisconnect();
			ftpClient = null;
		}
		if(bWillWaitResult) {
			progressClear();								
		}
	}

	/**
	 * Public and called on the UI thread. If dismiss throws, the exception is logged and the field
	 * keeps its value.
	 */
	public void progressClear() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			}catch (Exception e) {
				PLog.printTrace(e);
			}
		}
	}
}
