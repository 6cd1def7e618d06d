/*
 * Downloads resource update packages, verifies each archive's MD5, unzips it into the download
 * directory and reports progress, failure and success to one callback. The constructor sums the
 * declared sizes and starts one package thread for the first item. That thread deletes the item's
 * listed removals and starts one archive thread per file, a second apart. Each archive thread
 * fetches its zip, either through a network manager's reflected extendResourceFileDownload or over
 * HttpURLConnection, checks it, extracts it and marks its entry done. checkingDownloadIsDone then
 * starts the next package or reports success. Progress totals, the failure flag, the package
 * cursor and the callback are static, shared by all instances and reset by each constructor.
 */
package m.client.android.library.core.managers;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.MD5Util;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpAppUpdatingManager {
	/**
	 * 파일 다운로드 버퍼 사이즈
	 */
	private static final int BUFFER_SIZE = 10 * 1024; // 10KB
	/**
	 * Minimum size of the HTTP read buffer; the buffer grows to the Content-Length when that is
	 * larger.
	 */
	private static final int BASE_VAR_NUM = 10 * 1024; // 10KB
	/**
	 * 파일 다운로드에 대한 Read Time-Out 시간. <br/>
	 * 단위는 밀리세컨드
	 */
	private static final int READ_TIMEOUT = 60 * 1000 * 3;
	/**
	 * 파일 다운로드에 대한 Connection Time-Out 시간. <br/>
	 * 단위는 밀리세컨드
	 */

	private static final int CONNECTION_TIMEOUT = 60 * 1000 * 3;
	/**
	 * 파일 다운로드 스레드간 시작 텀
	 */
	private static final int DOWN_THREAD_STARTING_TIME = 1000; // 1초
	/**
	 * Ordered package items, each read for "files", "remove_files", "total_file_size", "version"
	 * and "role_id"; entries of "files" get a "done" flag as their archives finish.
	 */
	private JSONObject[] totalUpdateItems;
	private static int totZipFileSize = 0;
	/**
	 * True when no item declared a size; each download then adds its own Content-Length to
	 * totalFileSize as it connects, so the denominator grows during the run.
	 */
	private static boolean m_bIsOldServer = false;
	private static int totPlainFileSize = 0;
	
	private static int totalFileSize = 0;
	/**
	 * Bytes counted across all download threads; deliveryProgressInfo and addReceivedDataSize
	 * update it under the class lock.
	 */
	private static int totReceivedData = 0;
	private String rootDir = null;
	private String targetServerName = null;
	private static HttpUpdateCallBack httpUpdateCallBack;

	/**
	 * Index of the next package to start; while a package runs, verPos-1 points at it, and
	 * checkingDownloadIsDone relies on that.
	 */
	private static int verPos = 0;
	/**
	 * Volatile so the download and unzip loops in other threads see a failure at once and stop
	 * early.
	 */
	private static volatile boolean isFailAppUpdating;

	private AbstractActivity callerObject;

	public static void setIsFailAppUpdating(boolean isFail) {
		isFailAppUpdating = isFail;
	}

	public static boolean getIsFailAppUpdating() {
		return isFailAppUpdating;
	}

	public static void setTotReceivedData(int receivedData) {
		totReceivedData = receivedData;
	}

	public static int getTotReceivedData() {
		return totReceivedData;
	}

	/**
	 * onProgress and onFail default to doing nothing; both onSuccess forms must be written, and on
	 * final success the two-argument form is called before the no-argument one.
	 */
	public static abstract class HttpUpdateCallBack {
		public synchronized void onProgress(int totalFileSize, int receivedSize,
				int remainSize, int percentage) {
			
		}
		
		public void onFail(String errorCode, Exception e) {
			
		}
		
		public abstract void onSuccess(String appVersion, String roleId);
		public abstract void onSuccess();
	}

	public HttpAppUpdatingManager(JSONObject[] totalUpdateItems, String rootDir, String targetServerName, HttpUpdateCallBack httpUpdateCallBack, AbstractActivity callerObject) {
		this.totalUpdateItems = totalUpdateItems;
		this.rootDir = rootDir;
		this.targetServerName = targetServerName;
		HttpAppUpdatingManager.httpUpdateCallBack = httpUpdateCallBack;
		this.callerObject = callerObject;
		
		verPos = 0;
		isFailAppUpdating = false;
		totZipFileSize = 0;
		m_bIsOldServer = false;
		totReceivedData = 0;
		// Reset so the first progress report of a new run is not suppressed by the digit left from
		// an earlier run.
		gap = -1;
		// With an empty array nothing starts and no callback is ever called.
		if(this.totalUpdateItems.length > 0) {
			try {
				for(int Idx=0; Idx<this.totalUpdateItems.length; Idx++){
					if (!this.totalUpdateItems[Idx].isNull("total_file_size")) {
						totZipFileSize += this.totalUpdateItems[Idx].getInt("total_file_size");
					}
				}
				totalFileSize = totZipFileSize;
				// Example: two items, neither with total_file_size, sum to 0, so sizes come from
				// each response's Content-Length instead.
				if (totalFileSize == 0) {
					m_bIsOldServer = true;
				}
			} catch (Exception e) {
				
			} 
			
			// Using index 0 and then incrementing leaves verPos at 1, so checkingDownloadIsDone
			// finds this package at verPos-1.
			DownloadResourcePackageThread downloadResourcePackageThread = new DownloadResourcePackageThread(this.totalUpdateItems[verPos++]);
			downloadResourcePackageThread.start();
		}
	}

	/**
	 * Synchronized check-and-set so only the first of several failing threads calls onFail; later
	 * calls do nothing until a constructor or setIsFailAppUpdating clears the flag.
	 */
	public static synchronized void processResUpdateError() {
		if (!isFailAppUpdating) {
			isFailAppUpdating = true;
			httpUpdateCallBack.onFail("UPDATE_RESOURCE_ERROR", null);
		}
	}

	/**
	 * Handles one package item; if "files" or "remove_files" is missing, the constructor swallows
	 * the exception and run then fails on the null array, which is caught and reported as an
	 * update error.
	 */
	private class DownloadResourcePackageThread extends Thread {
		private JSONArray resourceFilesByVersion;
		private JSONArray removeFilesByVersion;
		JSONObject item = null;

		public DownloadResourcePackageThread(JSONObject item) {
			try {
				this.item = item;
				resourceFilesByVersion = item.getJSONArray("files");
				removeFilesByVersion = item.getJSONArray("remove_files");
			} catch (Exception e) {
			}
		}

		public void run() {
			boolean isFail = true;
			try {
				//삭제 리소스 파일 처리
				for(int removeIdx = 0; removeIdx < removeFilesByVersion.length(); removeIdx++) {
					// Both the plain path and its ".enc" counterpart are deleted, matching unZip,
					// which keeps only one of each pair.
					FileUtil.removeFile(removeFilesByVersion.getString(removeIdx).trim());
					FileUtil.removeFile(removeFilesByVersion.getString(removeIdx).trim() + ".enc");
				}
				
				for (int Idx=0; Idx<resourceFilesByVersion.length(); Idx++) {
					// Example: a millisecond value of 123456 and index 2 give "1234562.zip"; the
					// index separates names within this loop and the one-second pause separates
					// them between packages.
					String zipFileName = Long.toString(Calendar.getInstance().getTimeInMillis()) + Idx + ".zip";
					DownloadResourcesThread downRes = new DownloadResourcesThread(resourceFilesByVersion.getJSONObject(Idx), zipFileName);
					downRes.start();
					Thread.sleep(DOWN_THREAD_STARTING_TIME);
				}
				// A package with no files completes here; checkingDownloadIsDone finds an empty
				// "files" array and moves straight on.
				if (resourceFilesByVersion.length() <= 0) {
					item.put("done", true);
					checkingDownloadIsDone(item);
				}
				
				isFail = false;
			} catch (Exception e) {
				isFail = true;
				e.printStackTrace();
			}
			if (httpUpdateCallBack != null && isFail == true) {
				processResUpdateError();
				Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #1");
			}
		}
	}

	/**
	 * Synchronized on the instance so archive threads finishing together cannot both advance
	 * verPos. The argument is not read; it rescans the current package's "files" and returns while
	 * any lacks done=true, so only the last finisher continues.
	 */
	private synchronized void checkingDownloadIsDone(JSONObject item) {
		JSONArray resourceFilesByVersion = null;
		try {
			JSONObject currentItem = totalUpdateItems[verPos-1];
			resourceFilesByVersion = totalUpdateItems[verPos-1].getJSONArray("files");
			for(int Idx=0; Idx<resourceFilesByVersion.length(); Idx++) {
				if(resourceFilesByVersion.getJSONObject(Idx).isNull("done") || resourceFilesByVersion.getJSONObject(Idx).getBoolean("done") == false) {
					PLog.i("UpdateResource RES", "Resource download is not finished.");
					return;
				}
			}
			
			PLog.i("UpdateResource RES", "Resource download is successed!!");
			String roleIdTemp = null;
			if(currentItem.has("role_id")){
				roleIdTemp = currentItem.getString("role_id");
			} 
			// More packages remain: start the next one, advancing verPos inside the lock.
			if(verPos < totalUpdateItems.length){
				DownloadResourcePackageThread downloadResourcePackageThread = new DownloadResourcePackageThread(totalUpdateItems[verPos++]);
				downloadResourcePackageThread.start();
			} else {
				// Last package: calls onSuccess with its "version" and its "role_id" (null when
				// absent), then reports 100% progress and calls the no-argument onSuccess.
				HttpAppUpdatingManager.httpUpdateCallBack.onSuccess(currentItem.getString("version"), roleIdTemp);
				if(httpUpdateCallBack != null) {
					
					int total = 100;
					int received = 100;
					int remain = 0;
					int percentage = 100;
					
					httpUpdateCallBack.onProgress(total,received,remain,percentage);
					
					httpUpdateCallBack.onSuccess();
				}
			}
		} catch (Exception e1) {
			// Any JSON error here, such as a missing "version", is reported as an update failure.
			processResUpdateError();
			PLog.i("UpdateResource RES", "httpUpdateCallBack.onFail #4");
		}
	}

	/**
	 * Fetches, verifies and extracts one archive entry of a package; if "md5" or "url" is missing,
	 * the constructor prints the exception and leaves the fields null.
	 */
	public class DownloadResourcesThread extends Thread {
		private String md5;
		private String downloadUrl;
		private File downFile;
		private JSONObject updateItem;

		/**
		 * Set false by an MD5 or unzip failure, which then reports the error instead of marking
		 * the entry done.
		 */
		boolean isSuccess = true;
		long fileSize = 0;

		public DownloadResourcesThread(JSONObject updateItem, String zipFileName) {
			try {
				
				this.md5 = updateItem.getString("md5").trim();
				downloadUrl = updateItem.getString("url").trim();
				this.updateItem = updateItem;
				downFile = new File(rootDir + zipFileName);
				
				PLog.i("DownloadResourcesThread", downloadUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			// The built-in download runs only when the reflected call could not be made; a
			// successful call skips all of the code below.
			if (!Check_extend_resourceUpdate(downloadUrl, downFile, DownloadResourcesThread.this)) {
				try {
					PLog.i("onProgress", "내부 모듈을 이용하여 다운로드 합니다.");
					
					
					PLog.i("onProgress", "Will download res file[" + downFile.getPath() + "]");
					
					URL u = new URL(downloadUrl);
					
					HttpURLConnection httpConn = null;
					if (u.getProtocol().toLowerCase().equals("https")) {
						HttpsURLConnection https = (HttpsURLConnection) u.openConnection();
						https.setHostnameVerifier(DO_NOT_VERIFY);
						httpConn = https;
					} else {
						httpConn = (HttpURLConnection) u.openConnection();
					}
					
					httpConn.setRequestMethod("GET");
					httpConn.setConnectTimeout(CONNECTION_TIMEOUT);
					httpConn.setReadTimeout(READ_TIMEOUT);
					httpConn.setDoInput(true);
					httpConn.setDoOutput(false);
					httpConn.connect(); 

					fileSize = httpConn.getContentLength();
					
					int resultBuffer = httpConn.getContentLength();
					// getContentLength gives -1 when unknown. Example: -1 or 4096 give a
					// 10240-byte buffer, 50000 gives a 50000-byte buffer.
					int bufferSize = (BASE_VAR_NUM <= resultBuffer) ? resultBuffer : BASE_VAR_NUM;
					byte[] buffer = new byte[bufferSize];
					int bufferLength = 0;
					BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(downFile));
					BufferedInputStream bis = null;
					try {
					
					bis = new BufferedInputStream(httpConn.getInputStream());
					
					if (m_bIsOldServer) {
						// Other download threads add to the same total, so the update takes the
						// class lock that deliveryProgressInfo also holds.
						synchronized (HttpAppUpdatingManager.class) {
							totalFileSize += httpConn.getContentLength();
						}
					}
					
					while ((bufferLength = bis.read(buffer)) != -1) {
						// Another thread has failed: stop reading; the finally block still closes
						// both streams and disconnects.
						if (isFailAppUpdating) {
							return;
						}
						
						outStream.write(buffer, 0, bufferLength);
						deliveryProgressInfo(bufferLength);
					}
					outStream.flush();
					} finally {
						outStream.close();
						if (bis != null)
							bis.close();
						httpConn.disconnect();
					}
	
					// Hash of the saved file, compared ignoring case. A mismatch fails only when
					// getMd5Validation is on; otherwise the archive is extracted anyway.
					if(!md5.equalsIgnoreCase(MD5Util.getDigest(downFile.getPath()))){
						if (CommonLibHandler.getInstance().getMd5Validation()) {
							isSuccess = false;
							Logger.e("MD5 CHECK ERROR");
						} else {
							String tempPath = downFile.getPath();
							// Everything up to and including the last '/': "/data/res/1234562.zip"
							// gives "/data/res/", so the archive is extracted beside itself.
							String dirPath = tempPath.substring(0, tempPath.lastIndexOf('/')+1);
							FileInputStream fis = new FileInputStream(downFile);
							boolean unzipResult = unZip(fis, new File(dirPath));
							if(unzipResult == false) {
								isSuccess = false;
								Logger.e("UNZIP ERROR");
							}
						}
					} else {
						String tempPath = downFile.getPath();
						String dirPath = tempPath.substring(0, tempPath.lastIndexOf('/')+1);
						FileInputStream fis = new FileInputStream(downFile);
						boolean unzipResult = unZip(fis, new File(dirPath));
						if(unzipResult == false) {
							isSuccess = false;
							Logger.e("UNZIP ERROR");
						}
					}
	
					FileUtil.removeFile(Utils.getFileNameFromUrl(downFile.getPath()));
					if(isSuccess == false) {
						processResUpdateError();
						Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
					}else{
						// This JSONObject is the one stored in the package's "files" array, so
						// checkingDownloadIsDone sees the flag.
						updateItem.put("done", true);
						checkingDownloadIsDone(updateItem);
					}
				} catch(Exception e) {
						e.printStackTrace();
						processResUpdateError();
						
						Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3");
				}
			}
		}

		/**
		 * Repeats run's verify, extract and report steps for a file already at downFile, hashing
		 * its bytes with getMD5Hash and comparing uppercased strings; it is not called in this
		 * class.
		 */
		public void downloadFinish() {
			try{
				PLog.i("DownloadResourcesThread", "downloadFinish()");
				PLog.i("DownloadResourcesThread", downFile.getPath());
				if(!md5.toUpperCase().equals(MD5Util.getMD5Hash(FileUtil.readFile(downFile.getPath())).toUpperCase())){
					if(CommonLibHandler.getInstance().getMd5Validation()){
						isSuccess = false;
					} else {
						String tempPath = downFile.getPath();
						String dirPath = tempPath.substring(0, tempPath.lastIndexOf('/')+1);
						FileInputStream fis = new FileInputStream(downFile);
						boolean unzipResult = unZip(fis, new File(dirPath));
						if(unzipResult == false) {
							isSuccess = false;
						}
					}
				} else {
					String tempPath = downFile.getPath();
					String dirPath = tempPath.substring(0, tempPath.lastIndexOf('/')+1);
					FileInputStream fis = new FileInputStream(downFile);
					boolean unzipResult = unZip(fis, new File(dirPath));
					if(unzipResult == false) {
						isSuccess = false;
					}
				}

				FileUtil.removeFile(Utils.getFileNameFromUrl(downFile.getPath()));
				if(isSuccess == false) {
					processResUpdateError();
					Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
				}else{
					updateItem.put("done", true);
					checkingDownloadIsDone(updateItem);
				}
			} catch(Exception e) {
				e.printStackTrace();
				processResUpdateError();
				Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3-1");
			}
		}

		/**
		 * Returns true once the reflected method has been invoked, whatever it returned; false for
		 * the four reflection exceptions caught below, and any other exception propagates to the
		 * caller.
		 */
		private boolean Check_extend_resourceUpdate(String fileUrl, File targetFile, DownloadResourcesThread thread){
			boolean ret = false;
			try {
				ret = true;
				
				HashMap libKeyValue = (HashMap) CommonLibHandler.getInstance().netConnInfos.get(targetServerName);
				Object _instance = CommonLibHandler.getInstance().getNetworkManager(libKeyValue);
				// The network manager must declare exactly (String, File, DownloadResourcesThread)
				// for this lookup to succeed.
				Method extendMethod = _instance.getClass().getMethod("extendResourceFileDownload", String.class, File.class, DownloadResourcesThread.class);
				Object result = extendMethod.invoke(_instance, fileUrl, targetFile, thread);

				PLog.i("HttpAppUpdatingManager", "extendResourceFileDownload " + (result != null? result.getClass().getName() : null) + " : " + result);
			}  catch(IllegalAccessException e) {
				ret = false;
			} catch(NoSuchMethodException e) {
				// 해당 Method가 없을시
				ret = false;
			}  catch(IllegalArgumentException e) {
				ret = false;
			}  catch(InvocationTargetException e) {
				ret = false;
			}
			return ret;
		}
		
	}
	
	/**
	 * Adds the chunk to the shared total and reports progress, passing the chunk size as received.
	 * Below 100% it reports only when the ones digit of the percentage differs from the last
	 * report. Example: total 200000, received 50000 gives 25%, digit 5; a later 26% reports, but
	 * 35% does not. If totalFileSize is 0, the double division gives Infinity, which the cast
	 * turns into Integer.MAX_VALUE, so every chunk reports as complete.
	 */
	public static synchronized void deliveryProgressInfo(int readSize) {
		
		totReceivedData += readSize;
		
		int total = HttpAppUpdatingManager.totalFileSize;
		int received = readSize;
		int remain = 0;
		int percentage = 0;
		
		remain = totalFileSize - totReceivedData;
		double tempTotal = (double)totReceivedData;
		percentage = (int) ((tempTotal/(double)totalFileSize)*100.);


		int remainder = percentage%10;
				
		if(percentage >= 100){
			httpUpdateCallBack.onProgress(total,received,remain,percentage);
			PLog.i("UpdateResource RES", "deliveryProgressInfo" + 
					" total[" + total + "]" + 
					", received[" + totReceivedData + "]" + 
					", remain[" + remain + "]" +
					", percentage[" + percentage + "]");
		} else {
			if(gap != remainder){
				gap = remainder;
				httpUpdateCallBack.onProgress(total,received,remain,percentage);	
				PLog.i("UpdateResource RES", "deliveryProgressInfo" + 
						" total[" + total + "]" + 
						", received[" + totReceivedData + "]" + 
						", remain[" + remain + "]" +
						", percentage[" + percentage + "]");	
			}
		}
		return ;
	}
	
	
	/**
	 * Ones digit of the last reported percentage; -1 matches no digit, so the first call always
	 * reports.
	 */
	static int gap = -1; 
	
	/**
	 * Counts bytes without reporting progress.
	 */
	public static synchronized void addReceivedDataSize(int readSize) {
		totReceivedData += readSize;
	}

	/**
	 * Decompression for the downloaded files
	 */
	private boolean unZip(InputStream fis, File dirToUnzip) throws IOException {
		boolean result = true;
		// Closing zis in the finally block also closes the file stream passed in. Returns false
		// when the failure flag is set or an entry fails to write.
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry entry;
		File unzipedFile;
		File unzipedDir;
		
		String fileNameToUnzip = "";
		try {
		while ((entry = zis.getNextEntry()) != null) {
			
			if (isFailAppUpdating) {
				result = false;
				return result;
			}
			
			fileNameToUnzip = entry.getName();
			
			PLog.i("UpdateResource RES", "fileNameToUnzip => [ " + fileNameToUnzip + " ]");
			
			unzipedFile = new File(dirToUnzip, fileNameToUnzip);
			// Skip entries that would land outside the target directory
			if (!unzipedFile.getCanonicalPath().startsWith(dirToUnzip.getCanonicalPath() + File.separator)) {
				continue;
			}
			if (entry.isDirectory()) {
				unzipedFile.mkdir();
			} else {
				// Parent directories are created here because a file entry may come before its
				// directory entry, or have none.
				unzipedDir = new File(unzipedFile.getParent());
				if (!unzipedDir.exists()) {
					unzipedDir.mkdirs();
				}
				try {
					unzipedFile = this.unzipEntry(zis, unzipedFile);

					// Remove the counterpart of the extracted file (plain vs. encrypted)
					if(fileNameToUnzip.contains(".enc")) {
						// Example: "a.js.enc" deletes "a.js", and "a.js" deletes "a.js.enc";
						// replace strips every ".enc" in the name.
						File plain_file = new File(dirToUnzip, fileNameToUnzip.replace(".enc", ""));
						if(plain_file.exists()) {
							plain_file.delete();
							Logger.i(plain_file.getName() + "  deleted");
						}
					} else {
						File enc_file = new File(dirToUnzip, fileNameToUnzip + ".enc");
						if(enc_file.exists()) {
							enc_file.delete();
							Logger.i(enc_file.getName() + "  deleted");
						}
					}
				} catch (Exception e) {
					result = false;
					e.printStackTrace();
					// The first failing entry stops extraction and the method returns false.
					break;
				}
			}
		}
		} finally {
			zis.close();
		}
		return result;
	}

	/**
	 * Writes the current zip entry to the given file.
	 */
	private File unzipEntry(ZipInputStream zis, File unzipedFile)
			throws IOException {
		FileOutputStream fileout = null;
		BufferedOutputStream bufferedOStream = null;
		try{
			fileout = new FileOutputStream(unzipedFile);
			bufferedOStream = new BufferedOutputStream(fileout);
	
			byte[] buffer = new byte[BUFFER_SIZE];
			int length = 0;
			// ZipInputStream.read returns -1 at the end of the current entry, so this copies
			// exactly one entry.
			while ((length = zis.read(buffer)) != -1) {
				bufferedOStream.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Flushes before fileout is closed so the bytes still held in the buffer reach the
			// file.
			bufferedOStream.flush();
			if (fileout != null)
				fileout.close();
			if (bufferedOStream != null)
				bufferedOStream.close();
		}
		return unzipedFile;
	}
	
	
	// Delegates to the platform's default hostname check
	final static HostnameVerifier DO_NOT_VERIFY	= new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session)	{
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
}
