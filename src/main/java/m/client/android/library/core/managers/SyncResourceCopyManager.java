/*
 * Copies the bundled "res" asset tree into the app's folder on external storage and reports the
 * outcome through a ResourceCopyCallBack. startCopyResourceFile checks free external space against
 * the expected size and sets stRootDir. copyResource then creates the root folder, and copyFiles
 * walks the asset tree recursively, passing each file to copyFile. copyFile updates the shared
 * numReceived, numRemaining and fnPercentage fields, so progress is measured against the total
 * size across all files rather than per file.
 */
package m.client.android.library.core.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.PLog;

public class SyncResourceCopyManager {
	
	private Context ctx = null;

    /**
     * Path relative to the external storage root, built from the package name in the constructor;
     * stRootDir is that root plus this path, so it ends with a separator.
     */
    private String EXTERNAL_STORAGE_PATH = null;

	/**
	 * INT and EXT are the location codes saved on success; the other two are error codes handed to
	 * onFail.
	 */
	private final String INTERNAL_STORAGE = "INT";
	private final String EXTERNAL_STORAGE = "EXT";
	private final String EXTERNAL_STORAGE_NOT_AVAILABLE = "EXT_MEM_NOT_AVAIL";
	private final String INSUFFICIENT_MEMORY = "INSUFFICIENT_MEMORY";
	
	private ResourceCopyCallBack ResCopyCallBackObj = null;

	private static final int BUFFER_SIZE = 10 * 1024;
	
	private String stRootDir = null;
	private final String ORG_RES_FILE_NAME = "OrgResFile.ogg";
	/**
	 * Expected total bytes from the constructor; it is the denominator of every percentage and the
	 * basis of the free-space check.
	 */
	private float nSrcFileSize = 0;

	/**
	 * Running totals kept as fields so they accumulate across every file copied in one run.
	 */
	private float numRemaining = 0; 
	private float numReceived = 0; 
	private float fnPercentage = 0;
	
    public SyncResourceCopyManager(Context context, long file_size, ResourceCopyCallBack callback)
    {
        String appid = context.getPackageName();
        EXTERNAL_STORAGE_PATH = "/Android/data/" + appid + "/files/";
        ResCopyCallBackObj = callback;
        nSrcFileSize = file_size;
        ctx = context;
    }

    /**
     * Runs the whole copy on the calling thread and, when a callback is set, calls exactly one of
     * onSuccess or onFail at the end. success stays true only when copyResource returns without
     * throwing, which happens only on the external branch, so the saved location is then always
     * EXT.
     */
    public void startCopyResourceFile()
    {
        Exception fe = null;
        String destination = INTERNAL_STORAGE;
        String strError = "FAIL";
        Boolean success = true;
        try
        {
            long nRemainingInternalSize = DeviceMemoryStatusUtil.getAvailableInternalMemorySize();
            long nRemainingExternalSize = DeviceMemoryStatusUtil.getAvailableExternalMemorySize();

            boolean flag_copy_external = false;
            // Copying starts only when the free external space exceeds 1.5 times the source size:
            // a 100 MB resource needs more than 150 MB free.
            double nResourceSizeX1_5 = nSrcFileSize * 1.5;
            if (nRemainingExternalSize > nResourceSizeX1_5)
            {
                flag_copy_external = true;
            }

            if (flag_copy_external)
            {
                // Enough free space is not sufficient: external storage must also be reported
                // available, otherwise the error code is EXT_MEM_NOT_AVAIL.
                if (DeviceMemoryStatusUtil.externalMemoryAvailable())
                {
                    destination = EXTERNAL_STORAGE;
                    String stExternalDirectoryRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // Must be set before copyResource, since every copy method builds its paths
                    // from stRootDir.
                    stRootDir = stExternalDirectoryRoot + EXTERNAL_STORAGE_PATH;
                    String folderName = "res";
                    copyResource(folderName);
                }
                else
                {
                    strError = EXTERNAL_STORAGE_NOT_AVAILABLE;
                    success = false;
                }
            }
            else
            {
                strError = INSUFFICIENT_MEMORY;
                success = false;
            }
        }
        catch (Exception e)
        {
            // Any exception from the size queries or the copy is reported as FAIL, with the
            // exception itself passed on.
            fe = e;
            success = false;
            strError = "FAIL";
        }

        if (ResCopyCallBackObj != null)
        {
            if (success)
            {
                CommonLibUtil.setConfigInfomation("CF_DEFAULT_DOCUMENT_LOCATION", destination, ctx);
                ResCopyCallBackObj.onSuccess();
            }
            else
            {
                try
                {
                    // Waits 100 ms before onFail; an interruption of the sleep is ignored.
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
                ResCopyCallBackObj.onFail(strError, fe);
            }
        }
    }

	/**
	 * Creates the root/res folder with any missing parents, copies the tree, then sends a final
	 * progress of 100 with zero chunk and remaining counts.
	 */
	private void copyResource(String folderName) throws Exception {
		File folder = new File(stRootDir + folderName);
		folder.mkdirs();
		copyFiles(folderName);
		
		if(ResCopyCallBackObj != null){
			ResCopyCallBackObj.onProgress(CommonLibUtil.getResourceString(ctx, "mp_resource_copy_is_completed"), (int)nSrcFileSize, 0, 0, 100);
		}
	}
	
	/**
	 * Names containing a dot are opened and copied; the rest are treated as folders, created with
	 * mkdir (their parent already exists by then) and walked recursively. For example,
	 * res/img/a.png is copied to stRootDir + "res/img/a.png" after res/img was made.
	 */
	private void copyFiles(String folderName) throws IOException {
		AssetManager assetManager = ctx.getAssets();
        String[] fileNames = assetManager.list(folderName);
        
        for (String fileName : fileNames) {
        	String combinedPath = folderName + File.separator + fileName;
        	
        	if (fileName.contains(".")) {
        		InputStream in = assetManager.open(combinedPath, AssetManager.ACCESS_BUFFER);
        		copyFile(in, combinedPath);
        	}else {
        		File folder = new File(stRootDir + combinedPath);
        		folder.mkdir();
        		copyFiles(combinedPath);
        	}
        }
	}
	
	/**
	 * Copies one asset to stRootDir + fileName in chunks of up to 10 KB, sending one progress
	 * callback per chunk with the chunk length, the bytes still missing from the total and the
	 * percentage.
	 */
	private void copyFile(InputStream in, String fileName) throws IOException {
        BufferedInputStream inStream = new BufferedInputStream(in);
        BufferedOutputStream outStream = null;
        try {
        outStream = new BufferedOutputStream(new FileOutputStream(stRootDir + fileName));
        
        byte[] buf = new byte[BUFFER_SIZE];
        for (int l = 0; (l = inStream.read(buf, 0, BUFFER_SIZE)) != -1; ) {
        	outStream.write(buf, 0, l);
        	numReceived = numReceived + l;
            numRemaining = nSrcFileSize - numReceived;
            // The received count is doubled before dividing, then capped. With a total of 1000 and
            // 250 bytes read, 250 * 2 / 1000 * 100 = 50; at 600 bytes it gives 120, reported as
            // 100. A total of 0 yields Infinity, which the cap also turns into 100.
            fnPercentage = numReceived * 2 / nSrcFileSize * 100;
            if (fnPercentage > 100)
            	fnPercentage = 100;
            
            if(ResCopyCallBackObj != null){
            	ResCopyCallBackObj.onProgress(CommonLibUtil.getResourceString(ctx, "mp_resource_is_copying"), (int)nSrcFileSize, l, (int)numRemaining, (int)fnPercentage);
            }
        }
        outStream.flush();
        outStream.close();
        } finally {
            try {
                if (outStream != null) outStream.close();
            } finally {
                inStream.close();
            }
        }
    }

	/**
	 * Extracts a zip stream under destination, creating folders for directory entries and any
	 * missing parent folders for files, and reports progress per chunk with the entry's file name.
	 * Its counters are locals that shadow the fields, so the copy totals are untouched, and its
	 * percentage is not doubled. The first entry that fails to write stops extraction and makes
	 * the method return false.
	 */
	@SuppressWarnings("unused")
	private boolean unZip(InputStream inputStream, File destination) throws IOException {

        boolean success = true;
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        float bytecnt = 0;
        float fnPercentage = 0;
        ZipEntry zipEntry = null;

        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            String fileName = zipEntry.getName();
            File file = new File(destination, fileName);
            if (zipEntry.isDirectory()) {
                file.mkdir();
            } else {
                File parentFolder = new File(file.getParent());

                if (!parentFolder.exists()) {
                    parentFolder.mkdirs();
                }

                FileOutputStream fos = null;

                try {
                    try {
                        fos = new FileOutputStream(file);
                        String mName = file.getName();

                        byte[] buffer = new byte[BUFFER_SIZE];
                        int count = -1;
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                            bytecnt = bytecnt + count;
                            float numRemaining = nSrcFileSize - bytecnt;
                            fnPercentage = bytecnt / nSrcFileSize * 100;
                            if (ResCopyCallBackObj != null)
                            {
                                ResCopyCallBackObj.onProgress(mName, (int)nSrcFileSize, count, (int)numRemaining, (int)fnPercentage);
                            }
                        }
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                } catch (Exception e) {
                    // stop extracting on the first failed entry
                    PLog.printTrace(e);
                    success = false;
                    break;
                }
            }
        }

        zipInputStream.close();
        return success;
    }
	
	/**
	 * The default onProgress ignores updates and the default onFail logs the exception; only
	 * onSuccess must be implemented.
	 */
	public static abstract class ResourceCopyCallBack
    {
        public void onProgress(String filename, int filesize, int closmount, int elsemount, int fnPercentage) {}
        public abstract void onSuccess();
        public void onFail(String errorCode, Exception e)
        {
            PLog.printTrace(e);
        }
    }
}
