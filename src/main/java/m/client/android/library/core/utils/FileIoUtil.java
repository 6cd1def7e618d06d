package m.client.android.library.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * File operations of the old file API (wnFileIo...), whose names are relative to {@link #getRootPath()},
 * and plain copy/remove helpers used across the framework.
 *
 * <p>An overwrite flag is "YES" (any case) to replace an existing destination; anything else keeps it.
 */
public class FileIoUtil {

	private FileIoUtil() {
	}

	/**
	 * The root of the old file API, with a trailing '/': the app's external files dir, or the
	 * internal files dir when there is no external storage.
	 */
	public static String getRootPath() {
		String root = IOUtils.extRoot();
		if (root == null) {
			root = IOUtils.intRoot();
		}
		if (root == null) {
			root = IOUtils.mediaRoot();
		}
		if (root == null) {
			return "/";
		}
		File dir = new File(root);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return root.endsWith("/") ? root : root + "/";
	}

	private static boolean isOverwrite(String overwrite) {
		return overwrite != null && overwrite.trim().equalsIgnoreCase("YES");
	}

	/**
	 * Copies a file; missing parent directories of the destination are made.
	 *
	 * @return false if the destination exists and overwrite is not "YES"
	 * @throws IOException if the source cannot be read or the destination written
	 */
	public static boolean copyFile(String source, String destination, String overwrite) throws IOException {
		File src = new File(source);
		File dst = new File(destination);
		if (!src.isFile()) {
			throw new IOException("source is not a file: " + source);
		}
		if (dst.exists() && !isOverwrite(overwrite)) {
			return false;
		}
		if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
			return true;
		}
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("cannot create directory " + parent.getPath());
		}
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				IOUtils.copy(in, out);
				out.flush();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		dst.setLastModified(src.lastModified());
		return true;
	}

	/**
	 * Copies a directory tree into the destination directory (made if missing). With overwrite "YES"
	 * existing files are replaced; otherwise an existing destination directory makes the call fail.
	 *
	 * @return false if the destination exists and overwrite is not "YES"
	 * @throws IOException if the source is no directory or a file cannot be copied
	 */
	public static boolean copyFiles(String source, String destination, String overwrite) throws IOException {
		File src = new File(source);
		File dst = new File(destination);
		if (!src.isDirectory()) {
			throw new IOException("source is not a directory: " + source);
		}
		if (dst.exists() && !isOverwrite(overwrite)) {
			return false;
		}
		String srcPath = src.getCanonicalPath();
		String dstPath = dst.getCanonicalPath();
		if (dstPath.equals(srcPath) || dstPath.startsWith(srcPath + File.separator)) {
			throw new IOException("destination lies inside the source: " + destination);
		}
		copyTree(src, dst);
		return true;
	}

	private static void copyTree(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.isDirectory() && !dst.mkdirs()) {
				throw new IOException("cannot create directory " + dst.getPath());
			}
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					copyTree(child, new File(dst, child.getName()));
				}
			}
		} else {
			copyFile(src.getPath(), dst.getPath(), "YES");
		}
	}

	/**
	 * Deletes a file (or an empty directory).
	 *
	 * @return true if the path no longer exists
	 */
	public static boolean removeFile(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File f = new File(path);
		if (!f.exists()) {
			return true;
		}
		return f.delete();
	}

	/**
	 * Deletes a directory with everything in it (a file is deleted too).
	 *
	 * @return true if the path no longer exists
	 */
	public static boolean removeDir(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File f = new File(path);
		if (!f.exists()) {
			return true;
		}
		deleteTree(f);
		return !f.exists();
	}

	private static void deleteTree(File f) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteTree(child);
				}
			}
		}
		f.delete();
	}

	/**
	 * Reads a text file.
	 *
	 * @param encoding the charset name; empty or null means UTF-8
	 * @throws IOException if the file cannot be read or the charset is unknown
	 */
	public static String readFile(String path, String encoding) throws IOException {
		Charset charset = charsetOf(encoding);
		InputStream in = new FileInputStream(path);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}

	/**
	 * Writes a text file in UTF-8, replacing it; missing parent directories are made.
	 *
	 * @return true on success
	 */
	public static boolean writeFile(String path, String data) {
		File f = new File(path);
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(f), Charset.forName("UTF-8"));
			writer.write(data == null ? "" : data);
			writer.flush();
			return true;
		} catch (IOException e) {
			PLog.printTrace(e);
			return false;
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	private static Charset charsetOf(String encoding) throws IOException {
		if (encoding == null || encoding.trim().length() == 0) {
			return Charset.forName("UTF-8");
		}
		try {
			return Charset.forName(encoding.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("unsupported encoding: " + encoding);
		}
	}
}
