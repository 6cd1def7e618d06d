/*
 * Appends timestamped text lines to a log file in the app's data area and rotates by size, so at
 * most a current and a previous file exist. initialize picks the folder, external storage when
 * asked for and mounted or internal storage otherwise, then creates it; write initializes lazily
 * on first use. All state is static and shared by every caller.
 */
package m.client.push.library.common;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class PushFileLog {
	private static String mLogFileFolderPath = "";
	private static String mLogFileName1 = "pushlog.log";
	private static String mLogFileName2 = "pushlog_old.log";
	/**
	 * Rotation threshold in bytes. Once the current file exceeds 512000 bytes it becomes
	 * pushlog_old.log, so the pair stays near 1 MB.
	 */
	private static int FILE_SIZE = 512000;
	
	private static Context mContext;
	
	private static boolean isInitialized = false;
	
	private static boolean useExternalStorage = true;
	
	/**
	 * Reuses the context from an earlier call. Before any such call mContext is null, so this
	 * returns without initializing.
	 */
	public static void initialize(){
		initialize(mContext, useExternalStorage);
	}
	
	public static void initialize(Context mContext, boolean useExternalStorage){
		if(mContext == null) return;
		try{
			PushFileLog.mContext = mContext.getApplicationContext();
			if(useExternalStorage){
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					mLogFileFolderPath = mContext.getExternalFilesDir(null).getParent() + "/log";
				}else{
					// External storage is not mounted, so this falls back to internal storage below.
					throw new IOException("external storage not mounted");
				}
			}else{
				mLogFileFolderPath = mContext.getFilesDir().getParent() + "/log";
			}
			isInitialized = true;
		}catch(IOException e){
			try{
				mLogFileFolderPath = mContext.getFilesDir().getParent() + "/log";
				isInitialized = true;
			}catch(Exception exception){
				isInitialized = false;
				PushLog.setUseFileLogDisable();
			}
		}
		if(!TextUtils.isEmpty(mLogFileFolderPath)) createDir(mLogFileFolderPath);
	}
	
	/**
	 * Rebuilds the path one segment at a time, prefixing a separator each time. For example,
	 * "/data/x/log" gives "/", "/data", "/data/x" and "/data/x/log", and each missing one is
	 * created.
	 */
	public static void createDir(String path){
		String current = "";
		String[] sub = path.split("/");
		for(int i=0; i< sub.length; i++){
			current += File.separator + sub[i];
			File f = new File(current);
			if(!f.exists()){
				f.mkdir();
			}
		}
	}
	
	public static void write(String text, Object... args){
		if(!isInitialized) initialize();
		FileOutputStream fos = null;
			if(TextUtils.isEmpty(text)) return;
			try{
				// Formats only when arguments are given, so a literal % in text with no arguments
				// is left alone.
				if(args.length != 0) text = String.format(text, args);
				
				text = getCurrentTime() + " " + text + "\n";
				String logFilePath1 = mLogFileFolderPath + "/" + mLogFileName1;
				String logFilePath2 = mLogFileFolderPath + "/" + mLogFileName2;
				File logFile1 = new File(logFilePath1);
				File logFile2 = new File(logFilePath2);
				if(!logFile1.exists()){
					logFile1.createNewFile();
				}else{
					// rotate the current log into the old log file once it grows too large
					if(logFile1.length() > FILE_SIZE){
						if(!logFile2.exists()){
							logFile2.createNewFile();
							// Any previous old log is replaced. The new line then goes into a
							// fresh current file, and the finally block still closes the stream
							// after the early return.
							logFile1.renameTo(logFile2);
						}else{
							logFile2.delete();
							logFile1.renameTo(logFile2);
						}
						fos = new FileOutputStream(logFile1, true);
						fos.write(text.getBytes());
						return;
					}
				}
				fos = new FileOutputStream(logFile1, true);
				fos.write(text.getBytes());
			}catch(IOException e){
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if(fos != null){
					try {
						fos.close();
					} catch (Exception e) {	
						e.printStackTrace();
					}
				}
			}
	}
	
	private static String getCurrentTime() {
		// HH gives 24-hour time.
		return DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date().getTime()).toString();
	}
}
