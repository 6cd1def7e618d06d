package m.client.android.library.core.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * Free space of the app's storage volumes, in bytes.
 */
public class DeviceMemoryStatusUtil {

	private DeviceMemoryStatusUtil() {
	}

	private static Context context() {
		try {
			return CommonLibHandler.getInstance().getApplicationContext();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** True if the shared external storage is mounted for reading and writing. */
	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Bytes available to the app on the volume of its internal files dir. */
	public static long getAvailableInternalMemorySize() {
		Context ctx = context();
		File dir = ctx != null ? ctx.getFilesDir() : null;
		if (dir == null) {
			dir = Environment.getDataDirectory();
		}
		return usableSpace(dir);
	}

	/**
	 * Bytes available to the app on the volume of its external files dir, or -1 if the external
	 * storage is not mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		if (!externalMemoryAvailable()) {
			return -1;
		}
		Context ctx = context();
		File dir = ctx != null ? ctx.getExternalFilesDir(null) : null;
		if (dir == null) {
			dir = Environment.getExternalStorageDirectory();
		}
		return usableSpace(dir);
	}

	/** The usable space of the volume holding the directory (or its nearest existing parent). */
	private static long usableSpace(File dir) {
		File f = dir;
		while (f != null && !f.exists()) {
			f = f.getParentFile();
		}
		return f == null ? 0 : f.getUsableSpace();
	}
}
