/*
 * Copies one file or a whole folder tree from the app's assets into internal or external storage
 * on a background thread, and reports progress and the result through a callback. The constructor
 * checks the paths and fixes the total byte count, either as given or by walking the assets. run
 * then uses internal storage when its free space is more than 1.5 times that total, and otherwise
 * falls back to external storage before calling copyResource. Throughout sizing and copying, a
 * name containing "." is treated as a file and any other name as a folder. The byte counters are
 * instance fields shared by every copyFile call in one run.
 */
package m.client.android.library.core.managers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.PLog;

public class AsyncResourceCopyManager extends Thread
{
	/**
	 * Callback for one copy run; the default onFail prints the trace of ex, which is null for
	 * failures from the constructor and for the memory checks in run.
	 */
	public static abstract class ResourceCopyCallBack{
		
		public abstract void onSuccess();
		public void onFail(String error_msg, Exception ex){
			PLog.printTrace(ex);	
		}
		/**
		 * Called once per copied chunk with that chunk's byte count as current, and once more at
		 * the end of copyResource with zeros and 100.
		 */
		public void onProgress(String current_file_path, int dest, int current, int left_to_copy, int percentage){
			
			/* Returns current progress of file being copied.*/
		}
	}
	
	/**
	 * Size of each read and write chunk; every chunk triggers one onProgress call.
	 */
	private static final int BUFFER_SIZE = 10*1024;
	private final String INTERNAL_STORAGE = "INT";
	private final String EXTERNAL_STORAGE = "EXT";
	private String EXTERNAL_STORAGE_PATH = null;
	private final String EXTERNAL_STORAGE_NOT_AVAILABLE = "EXT_MEM_NOT_AVAIL";
	private final String INSUFFICIENT_MEMORY = "INSUFFICIENT_MEMORY";
	
	private Context ctx = null;
	private ResourceCopyCallBack resCopyCallBackObj = null;
	/**
	 * Storage root put in front of every destination path; run sets it before any copying starts.
	 */
	private String rootDir = null;
	private String sourcePath = "res";
	private String targetPath = "";
	private String fileSeparator = File.separator;
	/**
	 * Running total shared by all recursive getTotalFileSize calls, so the outermost call returns
	 * the sum for the whole tree.
	 */
	private int countTotalFileSize = 0;
	private double totalFileSize = 0;
	private double remaining = 0;
	
	/**
	 * Bytes written so far across all files, used to derive remaining and percentage.
	 */
	private double received = 0;
	private double percentage = 0;
	
	/**
	 * @param ctx Context
	 * @param source Source path of file needs to copied from assets folder of the application. Path is relative to 'assets' folder. Pass filename if want to copy only one file.
	 * @param targetPath Destination/target path to which files or folders will be copied.
	 * @param fileSize Total file size. 
	 * @param iCallBackObj ResourceCopyCallBack object to get callback for status of this operation.
	 */
	public AsyncResourceCopyManager(Context ctx, String source, String targetPath, int fileSize, ResourceCopyCallBack iCallBackObj) 
	{
		this.ctx = ctx;
		this.resCopyCallBackObj = iCallBackObj;
		
		// When validation fails, onFail runs at once on the caller's thread and the constructor
		// returns early, so sourcePath keeps "res" and totalFileSize stays zero.
		if(source == null || source.trim().equals("")){
			PLog.e("", "Source path is empty!!");
			this.resCopyCallBackObj.onFail("FAIL", null);
			return;
		}
		
		if(targetPath == null){
			PLog.e("", "Target path is empty!!");
			this.resCopyCallBackObj.onFail("FAIL", null);
			return;
		}
		
		EXTERNAL_STORAGE_PATH = CommonLibHandler.getInstance().getExternalFilesDir() + fileSeparator;

		// Drops one trailing separator, so "www/" becomes "www" and later joins and lastIndexOf
		// lookups work on the bare name.
		if(source.substring(source.length()-1).equals(fileSeparator)){
			source = source.substring(0, source.length()-1);
		}
		
		sourcePath = source;
		
		this.targetPath = targetPath;
		
		try {
			// A positive fileSize from the caller is used as is; otherwise the assets are read to
			// sum their sizes.
			if (fileSize > 0) {
				totalFileSize = fileSize;
			} else {
				totalFileSize = getTotalFileSize(sourcePath);// File Size.
			}
		} catch (Exception e) {
			this.resCopyCallBackObj.onFail("FAIL", null);
		}
	}
	
	@Override
	public void run() 
	{
		String MEMORY = INTERNAL_STORAGE;
		String REASON = "FAIL";
		Boolean STATUS = true;
		Exception ex = null;
		try { 
			 
			long memSpaceAvailable = DeviceMemoryStatusUtil.getAvailableInternalMemorySize(); 
			long extMemSpaceAvailable = DeviceMemoryStatusUtil.getAvailableExternalMemorySize();
			
			// Leaves headroom of half again the payload: a total of 10 MB needs more than 15 MB
			// free. Internal storage is checked first.
			if(memSpaceAvailable > (double) (totalFileSize * 1.5) ){  /*Check if memory available*/
			MEMORY = INTERNAL_STORAGE;
			 rootDir = ctx.getFilesDir() + fileSeparator; 
			 copyResource(sourcePath,targetPath); 
			 } else if(extMemSpaceAvailable > (double) (totalFileSize * 1.5)  && DeviceMemoryStatusUtil.externalMemoryAvailable()){
				 	if(DeviceMemoryStatusUtil.externalMemoryAvailable()){
			 		MEMORY = EXTERNAL_STORAGE;
			 		rootDir = EXTERNAL_STORAGE_PATH; 
			 		copyResource(sourcePath,targetPath);
				 	}else{
				 		STATUS = false;
				 		REASON = EXTERNAL_STORAGE_NOT_AVAILABLE;
				 	}
			 }else{ 
				 STATUS = false; 
				 REASON = INSUFFICIENT_MEMORY;  
			 } 

		} catch (Exception e) { 
		  STATUS = false; 
		  REASON = "FAIL";
		  ex = e;
		}
		
		if(resCopyCallBackObj!=null){
			if (STATUS) {
				// Records which storage was used ("INT" or "EXT") so other code can find the
				// copied files.
				CommonLibUtil.setConfigInfomation("CF_DEFAULT_DOCUMENT_LOCATION", MEMORY, this.ctx);
				resCopyCallBackObj.onSuccess();
			} else {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				resCopyCallBackObj.onFail(REASON,ex);
			}
		}	
	}
	
	/**
	 * For a file source, a destination without "." is a folder: source "www/index.html" to "app"
	 * writes rootDir+"app/index.html". A destination with "." is the full file path, and only its
	 * parent folders are created.
	 */
	private void copyResource(String source, String destinationPath) throws Exception
	{
		String path = destinationPath;
		if(source.contains(".")){
			AssetManager assetManager = ctx.getAssets();
			InputStream fileInputStream = null;
			String fileName = source.substring(source.lastIndexOf(fileSeparator)+1);
			if(!path.contains(".")){
				File f = new File(rootDir+path);
				f.mkdirs();
				
				path = path + fileSeparator + fileName;
			} else {
				String parentPath = path.lastIndexOf(fileSeparator) >= 0 ? path.substring(0, path.lastIndexOf(fileSeparator)) : "";
				File f = new File(rootDir+parentPath);
				f.mkdirs();
			}
			
			fileInputStream = assetManager.open(source, AssetManager.ACCESS_BUFFER);
			copyFile(fileInputStream, path);
		} else {
			File f = new File(rootDir+path);
			f.mkdirs();
			
			copyFiles(source, path);
		}
		if(this.resCopyCallBackObj!=null){
			resCopyCallBackObj.onProgress("",(int)totalFileSize,0,0, 100);
		}
	}
	
	/**
	 * Walks one asset folder; each entry with "." is copied, and any other entry gets a folder
	 * created before recursing into it. If destination contains ".", names are not appended to it.
	 */
	private void copyFiles(String source, String destination) throws IOException
	{
		AssetManager assetManager = ctx.getAssets();
		String[] files = assetManager.list(source);
		for(String file:files){
			InputStream fileInputStream = null;
			String filePath = source + fileSeparator + file;
			String path = destination;
			if(!destination.contains(".")){
				path = destination + fileSeparator + file;
			}
			
			if(file.contains(".")){
				fileInputStream = assetManager.open(filePath, AssetManager.ACCESS_BUFFER);
				copyFile(fileInputStream, path);
			} else {
				File f = new File(rootDir+path);
				f.mkdir();
				
				copyFiles(filePath, path);
			}
		}
	}
	
	/**
	 * Estimates each file's size with available() on a freshly opened asset stream.
	 */
	private int getTotalFileSize(String source) throws IOException
	{
		AssetManager assetManager = ctx.getAssets();
		if (!source.contains(".")) {
			String[] files = assetManager.list(source);
			for (String file : files) {
				if (file.contains(".")) {
					String filePath = source + fileSeparator + file;
					InputStream myInputDir = assetManager.open(filePath);
					countTotalFileSize += myInputDir.available();
					myInputDir.close();
				} else {
					String filePath = source + fileSeparator + file;
					getTotalFileSize(filePath);
				}
			}
		} else {
			InputStream myInputDir = assetManager.open(source);
			countTotalFileSize += myInputDir.available();
			myInputDir.close();
		}
		return countTotalFileSize;
	}
	
	private void copyFile(InputStream fileInputStream, String destination) throws IOException
	{
		BufferedInputStream bufferInput = new BufferedInputStream(fileInputStream);
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferOutput = null;
		try {
			fileOutputStream = new FileOutputStream(rootDir+destination);	
			bufferOutput = new BufferedOutputStream(fileOutputStream);
			byte[] buffer = new byte[BUFFER_SIZE];
			int size = 0;
			while((size = bufferInput.read(buffer, 0, BUFFER_SIZE))!=-1) {//get the file to temp buffer.
				bufferOutput.write(buffer, 0, size);//write in BufferedOutputStream
				received += size;
				this.remaining = totalFileSize - received;
				// Example: with a total of 20480, the first 10240-byte chunk gives 50 percent and
				// leaves 10240 remaining; the cap guards against a caller total that is smaller
				// than the real size.
				percentage = (received / totalFileSize) * 100;
				if(percentage > 100)
					percentage = 100;
				if(this.resCopyCallBackObj!=null){
					resCopyCallBackObj.onProgress(destination,(int)totalFileSize,size,(int)this.remaining, (int)percentage);
				}
			}
			bufferOutput.flush();
		} finally {
			// Closing the buffered output also closes the file stream under it, so only one of the
			// two is closed; the inner finally closes the input even if that close throws.
			try {
				if(bufferOutput != null)
					bufferOutput.close();
				else if(fileOutputStream != null)
					fileOutputStream.close();
			} finally {
				bufferInput.close();
			}
		}
	}
}
