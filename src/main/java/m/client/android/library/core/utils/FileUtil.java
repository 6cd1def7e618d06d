package m.client.android.library.core.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers of the framework's resource handling. A path that does not start with '/' is relative
 * to the document root ({@code CommonLibHandler.g_strRootDir}), as the resource update names its files.
 */
public class FileUtil {

	private FileUtil() {
	}

	private static File resolve(String path) {
		String p = path.trim();
		if (p.startsWith(IOUtils.SCHEME_FILE)) {
			p = p.substring(IOUtils.SCHEME_FILE.length());
		}
		if (p.startsWith("/")) {
			return new File(p);
		}
		String root = IOUtils.docRoot();
		return root == null ? new File(p) : new File(root, p);
	}

	/**
	 * A file Uri ("file://...") for a path, as handed to the camera, the cropper and the media
	 * scanner.
	 */
	public static Uri getUri(Context context, String path) {
		return Uri.fromFile(resolve(path == null ? "" : path));
	}

	/**
	 * The bytes of a file.
	 *
	 * @throws IOException if it cannot be read
	 */
	public static byte[] readFile(String path) throws IOException {
		if (path == null) {
			throw new IOException("path is null");
		}
		InputStream in = new FileInputStream(resolve(path));
		try {
			return IOUtils.readAll(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The bytes of an asset ("res/x.lic"; a leading '/' or "file:///android_asset/" is dropped).
	 *
	 * @throws IOException if there is no such asset
	 */
	public static byte[] readFileFromAsset(Context context, String assetPath) throws IOException {
		if (context == null || assetPath == null) {
			throw new IOException("no context or asset path");
		}
		InputStream in = context.getAssets().open(plainAssetPath(assetPath));
		try {
			return IOUtils.readAll(in);
		} finally {
			in.close();
		}
	}

	/** True if the asset ("native/x.plist") exists as a file. */
	public static boolean isExistAssetsFile(Context context, String assetPath) {
		if (context == null || assetPath == null) {
			return false;
		}
		InputStream in = null;
		try {
			in = context.getAssets().open(plainAssetPath(assetPath));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private static String plainAssetPath(String assetPath) {
		String p = assetPath.trim();
		if (p.startsWith(IOUtils.ASSET_URL_PREFIX)) {
			p = p.substring(IOUtils.ASSET_URL_PREFIX.length());
		} else if (p.startsWith(IOUtils.ASSET_PATH_PREFIX)) {
			p = p.substring(IOUtils.ASSET_PATH_PREFIX.length());
		}
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return p;
	}

	/**
	 * Deletes a file. A relative path is taken under the document root, and so is an absolute one
	 * that does not exist ("/res/www/a.html").
	 *
	 * @return true if the file no longer exists
	 */
	public static boolean removeFile(String path) {
		if (path == null || path.trim().length() == 0) {
			return false;
		}
		File f = resolve(path);
		if (!f.exists() && path.trim().startsWith("/")) {
			String root = IOUtils.docRoot();
			if (root != null) {
				f = new File(root, path.trim().substring(1));
			}
		}
		return !f.exists() || f.delete();
	}
}
