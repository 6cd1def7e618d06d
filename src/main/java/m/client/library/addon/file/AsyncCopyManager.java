package m.client.library.addon.file;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

/**
 * Class that the category file copy in a separate thread to manage
 * 
 * 
 */

public class AsyncCopyManager extends Thread {

	private final String INTERNAL_STORAGE = "INT";
	private final String EXTERNAL_STORAGE = "EXT";
	private final String EXTERNAL_STORAGE_NOT_AVAILABLE = "EXT_MEM_NOT_AVAIL";
	private final String INSUFFICIENT_MEMORY = "INSUFFICIENT_MEMORY";

	private Context ctx = null;
	private CopyCallBack resCallBackObj = null;
	private String stSourcePath = "res";
	private String stTargetPath = "";
	private double nTotalFileSize = 0;

	private static final int BUFFER_SIZE = 10 * 1024;

	private double numRemaining = 0;
	private double numReceived = 0;
	private double fnPercentage = 0;

	private String m_strOverwrite = "";
	private boolean m_bIsMove = false;
	
	private boolean isFile = true;


	/**
	 * <b>Constructor</b> : This is used for file copy.
	 * 
	 * @param ctx
	 *            context.
	 * @param stSourcePath
	 *            source directory path.
	 * @param stTargetPath
	 *            target directory path.
	 * @param totalFileSize
	 *            total file size.
	 * @param resCallBackObj
	 *            event call back
	 * @param m_strOverwrite
	 * @param m_bIsMove
	 */
	public AsyncCopyManager(final Context ctx, String stSourcePath,
			String stTargetPath, int totalFileSize,
			CopyCallBack resCallBackObj, String m_strOverwrite,
			boolean m_bIsMove) {
		this.ctx = ctx;
		this.resCallBackObj = resCallBackObj;

		// set source path
		if (null == stSourcePath || "".equals(stSourcePath.trim())) {
			PLog.e("", "Source path is empty!!");
			this.resCallBackObj.onFail("FAIL", null);
			return;
		}

		if (stTargetPath == null) {
			PLog.e("", "Target path is empty!!");
			this.resCallBackObj.onFail("FAIL", null);
		}

		this.stSourcePath = stSourcePath;
		this.stTargetPath = stTargetPath;
		this.nTotalFileSize = totalFileSize;

		this.m_strOverwrite = m_strOverwrite;
		this.m_bIsMove = m_bIsMove;

	}

	/**
	 * thread doesn't execute this method directly. It should run after
	 * Thread.start command
	 */
	public void run() {
		boolean isSuccess = true;
		Exception exception = null;
		String errorType = "OK";
		// A size of 0 from the caller means the source is measured here, through the context for
		// asset paths.
		if (nTotalFileSize == 0) {
			if (IOUtils.isAssetResource(this.stSourcePath)) {
				nTotalFileSize = IOUtils.getTotalFileSizeForAsset(ctx,
						this.stSourcePath);
			} else {
				nTotalFileSize = IOUtils.getTotalFileSize(stSourcePath);
			}
		}
		PLog.i("AsyncCopyManager", "nTotalFileSize: " + nTotalFileSize);

		try {
			long internelAvailMemory = DeviceMemoryStatusUtil
					.getAvailableInternalMemorySize();
			long externalAvailMemory = DeviceMemoryStatusUtil
					.getAvailableExternalMemorySize();

			// The target needs more than 1.5 times the total size free on its volume, so a
			// 10,000,000-byte copy needs over 15,000,000 bytes available. Prefixes are tried in
			// order: internal files dir, then app external files dir, then external storage root.
			// Any other target, or too little space, gives INSUFFICIENT_MEMORY.
			if (stTargetPath.startsWith(CommonLibHandler.getInstance()
					.getInternalFilesDir())
					&& internelAvailMemory > nTotalFileSize * 1.5) {
				// Internal Directory, Memory O.K. No Error.
			} else if (stTargetPath.startsWith(CommonLibHandler.getInstance()
					.getExternalFilesDir())
					&& externalAvailMemory > nTotalFileSize * 1.5) {
				// External Directory, Memory O.K.
				// Check External Storage Available
				if (!DeviceMemoryStatusUtil.externalMemoryAvailable()) {
					// External Memory Not Available. Stop Writing.
					errorType = EXTERNAL_STORAGE_NOT_AVAILABLE;
				}

			} else if (stTargetPath.startsWith(Environment
					.getExternalStorageDirectory().getAbsolutePath())
					&& externalAvailMemory > nTotalFileSize * 1.5) {
				// External Directory, Memory O.K.
				if (!DeviceMemoryStatusUtil.externalMemoryAvailable()) {
					// External Memory Not Available. Stop Writing.
					errorType = EXTERNAL_STORAGE_NOT_AVAILABLE;
				}

			} else {
				errorType = INSUFFICIENT_MEMORY;
			}

			PLog.i("AsyncCopyManager", "errorType: " + errorType);

			if (errorType.equalsIgnoreCase("OK")
				) {
                // A missing source reports failure with errorType still "OK" and no exception.
                if (IOUtils.isAssetResource(stSourcePath) || new File(stSourcePath).exists()) {
                    // Start copying.
                    copy(this.stSourcePath, this.stTargetPath);
                } else
                    isSuccess = false;
			} else {
				isSuccess = false;
			}

		} catch (Exception e1) {
			e1.printStackTrace();
			isSuccess = false;
			errorType = "FAIL";
			exception = e1;
		}

		if (resCallBackObj != null) {
			Log.d("resCallBackObj", "isSuccess::  " + isSuccess);
			if (isSuccess)
				resCallBackObj.onSuccess(isFile);
			else {
				// Failure is reported after a 100 ms pause; success is reported at once.
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				resCallBackObj.onFail(errorType, exception);
			}

		}
	}

	/**
	 * <b>Method</b> : recursive Method<br>
	 * To copy all files in the entire directory
	 * 
	 * @param source
	 *            Directory Path
	 * @param destination
	 *            Directory Path
	 * @throws Exception
	 */
	private void copy(String source, String destination) throws Exception {
		// Recursive. A non-null listing from IOUtils is treated as a directory, and each entry is
		// joined with File.separator. Null means a single file.
		File destDir;
		String[] files = null;
		Log.d("test", "source : " + source + ", destination : " + destination);

		if (IOUtils.isAssetResource(source)) {
			files = IOUtils.isDirectoryForAsset(ctx, source);
		} else {
			files = IOUtils.isDirectory(source);
		}

		if (resCallBackObj != null) {
			resCallBackObj.onProgress(source, destination,
					(int) this.nTotalFileSize, 0, (int) this.numRemaining,
					(int) this.fnPercentage);
		}

		if (files != null) { // copy directory
			isFile = false;
			destDir = new File(destination);
			destDir.mkdirs();

			for (String file : files) {
				// construct the src and dest file structure
				String srcFile = source + File.separator + file;
				String destFile = destination + File.separator + file;
				// recursive copy
				copy(srcFile, destFile);
			}
		} else { // copy file
			if (source.equals(this.stSourcePath))
				isFile = true;
			InputStream in = null;

			// Only "YES", in any case, overwrites. Otherwise an existing destination is left as is
			// and the move step is skipped for it.
			if (m_strOverwrite.equalsIgnoreCase("YES")
					|| !(new File(destination)).exists()) {
				// copy the file content in bytes

				if (IOUtils.isAssetResource(source)) {
					in = IOUtils.getStreamFromAsset(ctx, source);
				} else {
					Log.d("test", "source getStreamFromFile: "+source);
					in = IOUtils.getStreamFromFile(source);
				}

				if (in != null) {
					copy(in, source, destination);
					Logger.print(destination + " is copied !!!");
				} else {
					// source could not be read, so it is not removed
					Logger.print(source + " cannot be read !!!");
					return;
				}
			} else {
				// existing file is kept, and the source is not removed
				Logger.print(destination + " is Exist !!!");
				return;
			}
		}

		// A move deletes each source after its copy, and a directory after its entries.
		// File.delete fails on a directory that is not empty, so one skipped entry keeps its
		// parent directory.
		if (m_bIsMove) {
			// if Asset , can't delete
			if (IOUtils.isAssetResource(source)) {
				Logger.print(source + " is Asset ! it cannot delete !!");
			} else {
				// delete one's source file
				File fMove = new File(source);
				fMove.delete();
				Logger.print(source + " is deleted !!!");

			}
		}

	}

	/**
	 * <b>Method</b> : Copies the stream content to the destination file
	 * and reports the progress
	 * 
	 * @param is
	 *            InputStream
	 * @param source
	 *            Directory Path
	 * @param destination
	 *            Directory Path
	 * @throws Exception
	 */
	private void copy(InputStream is, String source, String destination)
			throws Exception {
		// copy the file content in bytes
		BufferedInputStream in = new BufferedInputStream(is);
		BufferedOutputStream out = null;
		try {
		// FileOutputStream truncates an existing destination. Its parent must already exist; the
		// directory branch creates it with mkdirs.
		FileOutputStream copy = new FileOutputStream(destination);
		out = new BufferedOutputStream(copy);

		byte[] data = new byte[BUFFER_SIZE];

		int count = -1;
		while (true) {
			if ((count = in.read(data, 0, BUFFER_SIZE)) == -1)
				break;
			out.write(data, 0, count);

			// Counters are never reset per file, so progress covers the whole run. With a
			// 200,000-byte total, 50,000 bytes read gives 25 percent and 150,000 remaining.
			numReceived += (double) count;
			numRemaining = (double) (nTotalFileSize - numReceived);

			fnPercentage = (double) ((numReceived / nTotalFileSize) * 100);

			// Caps the value when the total is underestimated. A total of 0 gives infinity here,
			// which also ends up as 100.
			if (fnPercentage > 100) {
				fnPercentage = 100;
			}

			if (resCallBackObj != null) {
				resCallBackObj.onProgress(source, destination,
						(int) this.nTotalFileSize, count,
						(int) this.numRemaining, (int) this.fnPercentage);
			}
		}

		out.flush();
		} finally {
			try {
				if (out != null)
					out.close();
			} finally {
				in.close();
			}
		}
	}

	/**
	 * This class used for display copy progress and generate event
	 */
	public static abstract class CopyCallBack {
		public CopyCallBack() {
		}

		/**
		 * To copy progress on a regular basis calls this method
		 * 
		 * @param remainingByte
		 * @param totalByte
		 */
		public void onProgress(String source, String target, int totalByte,
				int nowByte, int remainingByte, int percent) {
		}

		/**
		 * Call when file copy operation successfully
		 */
		public abstract void onSuccess(boolean isFile);

		/**
		 * Call if there is a error during copy operation
		 */
		public void onFail(String errorType, Exception e) {
			PLog.printTrace(e);
		}

	}

}
