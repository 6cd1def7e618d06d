package m.client.android.library.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths and file access for the web pages' file functions.
 *
 * <h3>Paths</h3>
 * A page names a file either by a path relative to the document root (the app's
 * {@code CommonLibHandler.g_strRootDir}, e.g. {@code "/res/www/html/a.html"} or {@code "data/a.txt"}) or by an
 * alias, a scheme plus a path relative to that scheme's area:
 * <table>
 * <tr><td>{@code doc://}</td><td>document root, {@code g_strRootDir} (relative paths mean this area)</td></tr>
 * <tr><td>{@code int://}</td><td>internal files dir, {@code CommonLibHandler.getInternalFilesDir()}</td></tr>
 * <tr><td>{@code ext://}</td><td>external files dir, {@code CommonLibHandler.getExternalFilesDir()}</td></tr>
 * <tr><td>{@code media://}</td><td>shared external storage, {@code Environment.getExternalStorageDirectory()}</td></tr>
 * <tr><td>{@code file://}</td><td>an absolute path</td></tr>
 * </table>
 * {@link #getRealPath(Context, String)} turns either into a full path. A file of the document area that is
 * not on disk but is packed in the APK's assets under the same relative path (the {@code res} tree before
 * it is copied, for instance) resolves to {@code "/android_asset/" + relative path}: that form is the full
 * path of an asset, and {@code "file://" + fullPath} is its WebView URL.
 * {@link #getRelativePathFromFullpath(String)} and {@link #getSchemeFromFullpath(String)} go back: the area
 * with the longest matching root wins, so {@code getRealPath(ctx, getSchemeFromFullpath(p))} gives {@code p}
 * again. An absolute path passed in unchanged must lie in one of those areas, in the app's own
 * directories or under {@code /storage/}, {@code /sdcard/} or {@code /mnt/}; any other path that starts
 * with '/' is taken as relative to the document root.
 *
 * <h3>Resource area</h3>
 * The "asset resources" ({@link #isAssetResource(String)}) are the APK's assets and the document root's
 * {@code res} folder, the app's own read-only content. The asset functions ({@code getBytesFromAsset},
 * {@code getAssetFileInfo}, ...) read such a path from disk where it exists there, else from the assets.
 */
public class IOUtils {

	private static final String CLASS_TAG = "IOUtils";

	/** Prefix of the full path of an asset. */
	static final String ASSET_PATH_PREFIX = "/android_asset/";
	/** Prefix of an asset URL. */
	static final String ASSET_URL_PREFIX = "file:///android_asset/";

	static final String SCHEME_DOC = "doc://";
	static final String SCHEME_INT = "int://";
	static final String SCHEME_EXT = "ext://";
	static final String SCHEME_MEDIA = "media://";
	static final String SCHEME_FILE = "file://";
	static final String SCHEME_LOCAL = "local://";

	/** Folder of the document root that holds the app's resources. */
	static final String RESOURCE_DIR = "res";

	/** Folder under the cache dir where {@link #getAssetFile(Context, String)} unpacks assets. */
	private static final String ASSET_COPY_DIR = "asset_copy";

	private static final int BUFFER_SIZE = 8 * 1024;

	private IOUtils() {
	}

	// ------------------------------------------------------------------ areas

	private static Context appContext(Context context) {
		if (context != null) {
			Context app = context.getApplicationContext();
			return app != null ? app : context;
		}
		try {
			return CommonLibHandler.getInstance().getApplicationContext();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String stripTrailingSlash(String path) {
		if (path == null) {
			return null;
		}
		String p = path.trim();
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p.length() == 0 ? null : p;
	}

	private static String stripLeadingSlash(String path) {
		String p = path;
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return p;
	}

	/** The document root (g_strRootDir) without its trailing '/'. */
	static String docRoot() {
		return stripTrailingSlash(CommonLibHandler.getInstance().g_strRootDir);
	}

	/** The internal files dir without its trailing '/'. */
	static String intRoot() {
		return stripTrailingSlash(CommonLibHandler.getInstance().getInternalFilesDir());
	}

	/** The app's external files dir without its trailing '/'. */
	static String extRoot() {
		return stripTrailingSlash(CommonLibHandler.getInstance().getExternalFilesDir());
	}

	/** The shared external storage without its trailing '/'. */
	static String mediaRoot() {
		File dir = Environment.getExternalStorageDirectory();
		return dir == null ? null : stripTrailingSlash(dir.getAbsolutePath());
	}

	/** The scheme of each area, in the order that wins a tie. */
	private static final String[] AREA_SCHEMES = { SCHEME_DOC, SCHEME_INT, SCHEME_EXT, SCHEME_MEDIA };

	private static String[] areaRoots() {
		return new String[] { docRoot(), intRoot(), extRoot(), mediaRoot() };
	}

	private static boolean isUnder(String path, String root) {
		return root != null && (path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/"));
	}

	/** Index into AREA_SCHEMES of the area holding the path (longest root), or -1. */
	private static int areaOf(String path) {
		String[] roots = areaRoots();
		int best = -1;
		int bestLength = -1;
		for (int i = 0; i < roots.length; i++) {
			if (isUnder(path, roots[i]) && roots[i].length() > bestLength) {
				best = i;
				bestLength = roots[i].length();
			}
		}
		return best;
	}

	private static String rootOfScheme(String scheme) {
		String[] roots = areaRoots();
		for (int i = 0; i < AREA_SCHEMES.length; i++) {
			if (AREA_SCHEMES[i].equals(scheme)) {
				return roots[i];
			}
		}
		return null;
	}

	private static String join(String root, String relative) {
		String rel = stripLeadingSlash(relative);
		if (root == null) {
			return "/" + rel;
		}
		if (rel.length() == 0) {
			return root;
		}
		return root.endsWith("/") ? root + rel : root + "/" + rel;
	}

	/** True if an absolute path lies in a place of its own rather than under the document root. */
	private static boolean isKnownAbsolute(String path) {
		if (!path.startsWith("/")) {
			return false;
		}
		if (path.startsWith(ASSET_PATH_PREFIX) || path.startsWith("/storage/") || path.startsWith("/sdcard/")
				|| path.equals("/sdcard") || path.startsWith("/mnt/")) {
			return true;
		}
		if (areaOf(path) >= 0) {
			return true;
		}
		Context ctx = appContext(null);
		if (ctx != null) {
			String[] dirs = new String[4];
			try {
				dirs[0] = ctx.getApplicationInfo() != null ? ctx.getApplicationInfo().dataDir : null;
				dirs[1] = ctx.getFilesDir() != null ? ctx.getFilesDir().getAbsolutePath() : null;
				dirs[2] = ctx.getCacheDir() != null ? ctx.getCacheDir().getAbsolutePath() : null;
				File extCache = ctx.getExternalCacheDir();
				dirs[3] = extCache != null ? extCache.getAbsolutePath() : null;
			} catch (RuntimeException e) {
				// an incomplete context: only the areas count
			}
			for (String dir : dirs) {
				if (isUnder(path, stripTrailingSlash(dir))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Strips "file://" and "local://"; maps an asset URL to its full path. */
	private static String stripFileScheme(String path) {
		String p = path;
		if (p.startsWith(ASSET_URL_PREFIX)) {
			return ASSET_PATH_PREFIX + p.substring(ASSET_URL_PREFIX.length());
		}
		if (p.startsWith(SCHEME_FILE)) {
			p = p.substring(SCHEME_FILE.length());
		} else if (p.startsWith(SCHEME_LOCAL)) {
			p = p.substring(SCHEME_LOCAL.length());
		}
		return p;
	}

	private static String resolveInDocRoot(Context context, String relative) {
		String rel = stripLeadingSlash(relative);
		String full = join(docRoot(), rel);
		if (new File(full).exists()) {
			return full;
		}
		if (rel.length() > 0 && assetExists(appContext(context), rel)) {
			return ASSET_PATH_PREFIX + rel;
		}
		return full;
	}

	// ------------------------------------------------------------------ path conversion

	/**
	 * The full path of a page-given path or alias (see the class comment). http(s) and content URLs
	 * come back unchanged, an empty path gives the document root, null gives null.
	 */
	public static String getRealPath(Context context, String path) {
		if (path == null) {
			return null;
		}
		String p = path.trim();
		String lower = p.toLowerCase(Locale.US);
		if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("content://")) {
			return p;
		}
		if (lower.startsWith(SCHEME_DOC)) {
			return resolveInDocRoot(context, p.substring(SCHEME_DOC.length()));
		}
		for (String scheme : new String[] { SCHEME_INT, SCHEME_EXT, SCHEME_MEDIA }) {
			if (lower.startsWith(scheme)) {
				return join(rootOfScheme(scheme), p.substring(scheme.length()));
			}
		}
		if (lower.startsWith(SCHEME_FILE) || lower.startsWith(SCHEME_LOCAL)) {
			int schemeLength = lower.startsWith(SCHEME_FILE) ? SCHEME_FILE.length() : SCHEME_LOCAL.length();
			String stripped = stripFileScheme(lower.substring(0, schemeLength) + p.substring(schemeLength));
			return stripped.startsWith("/") ? stripped : "/" + stripped;
		}
		if (isKnownAbsolute(p)) {
			return p;
		}
		return resolveInDocRoot(context, p);
	}

	/** {@link #getRealPath(Context, String)} with the application context. */
	public static String getFullpathFromSCHEME(String path) {
		return getRealPath(null, path);
	}

	/**
	 * The path of a full path relative to its area, with a leading '/': "/res/www/a.html" for
	 * "/android_asset/res/www/a.html" or for "&lt;root&gt;/res/www/a.html". A path in no area comes back
	 * unchanged (without "file://").
	 */
	public static String getRelativePathFromFullpath(String fullpath) {
		if (fullpath == null) {
			return "";
		}
		String p = stripFileScheme(fullpath.trim());
		if (p.startsWith(ASSET_PATH_PREFIX)) {
			return "/" + p.substring(ASSET_PATH_PREFIX.length());
		}
		int area = areaOf(p);
		if (area < 0) {
			return p;
		}
		String root = areaRoots()[area];
		String rel = p.substring(root.length());
		return rel.startsWith("/") ? rel : "/" + rel;
	}

	/**
	 * The alias of a full path: its area's scheme plus its relative path, e.g. "doc://res/www/a.html",
	 * "ext://photo/a.jpg"; "file://" plus the path for a path in no area.
	 */
	public static String getSchemeFromFullpath(String fullpath) {
		if (fullpath == null) {
			return "";
		}
		String p = stripFileScheme(fullpath.trim());
		if (p.startsWith(ASSET_PATH_PREFIX)) {
			return SCHEME_DOC + p.substring(ASSET_PATH_PREFIX.length());
		}
		int area = areaOf(p);
		if (area < 0) {
			return SCHEME_FILE + p;
		}
		String root = areaRoots()[area];
		return AREA_SCHEMES[area] + stripLeadingSlash(p.substring(root.length()));
	}

	/** True if the path, with ".." and links resolved, lies in one of the areas. */
	public static boolean isInArea(String fullpath) throws IOException {
		String target = new File(fullpath).getCanonicalPath();
		for (String root : areaRoots()) {
			if (root != null && isUnder(target, new File(root).getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ kinds of path

	/** True for a full path in the resource area: an asset, or the document root's res folder. */
	public static boolean isAssetResource(String fullpath) {
		if (fullpath == null) {
			return false;
		}
		String p = stripFileScheme(fullpath.trim());
		if (p.startsWith(ASSET_PATH_PREFIX)) {
			return true;
		}
		String root = docRoot();
		return root != null && isUnder(p, join(root, RESOURCE_DIR));
	}

	/** True for an alias of the app's external files area ("ext://..."). */
	public static boolean isExtLink(String path) {
		return path != null && path.trim().toLowerCase(Locale.US).startsWith(SCHEME_EXT);
	}

	/** True for an alias of the shared media area ("media://...") or a content URL. */
	public static boolean isMediaLink(String path) {
		if (path == null) {
			return false;
		}
		String lower = path.trim().toLowerCase(Locale.US);
		return lower.startsWith(SCHEME_MEDIA) || lower.startsWith("content://");
	}

	/** True for an absolute path (or file URL) on the shared external storage. */
	public static boolean isMediaPath(String path) {
		if (path == null) {
			return false;
		}
		String p = stripFileScheme(path.trim());
		return isUnder(p, mediaRoot()) || p.startsWith("/storage/") || p.startsWith("/sdcard/") || p.startsWith("/mnt/sdcard/");
	}

	// ------------------------------------------------------------------ assets

	/** The asset-relative path ("res/www/a.html") of a path of the resource area or of a plain asset path. */
	static String toAssetPath(String path) {
		String p = stripFileScheme(path.trim());
		if (p.startsWith(ASSET_PATH_PREFIX)) {
			return stripTrailingSlashOrEmpty(p.substring(ASSET_PATH_PREFIX.length()));
		}
		String root = docRoot();
		if (root != null && isUnder(p, root)) {
			return stripTrailingSlashOrEmpty(stripLeadingSlash(p.substring(root.length())));
		}
		return stripTrailingSlashOrEmpty(stripLeadingSlash(p));
	}

	private static String stripTrailingSlashOrEmpty(String p) {
		String s = p;
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** The file on disk behind a path of the resource area, or null if it is only an asset. */
	private static File diskFile(String path) {
		String p = stripFileScheme(path.trim());
		if (p.startsWith(ASSET_PATH_PREFIX)) {
			return null;
		}
		File f;
		if (p.startsWith("/")) {
			f = new File(p);
		} else {
			f = new File(join(docRoot(), p));
		}
		return f.exists() ? f : null;
	}

	private static boolean assetExists(Context context, String assetPath) {
		if (context == null) {
			return false;
		}
		AssetManager am = context.getAssets();
		InputStream in = null;
		try {
			in = am.open(assetPath);
			return true;
		} catch (IOException e) {
			return isAssetDirectory(am, assetPath);
		} finally {
			closeQuietly(in);
		}
	}

	private static boolean isAssetDirectory(AssetManager am, String assetPath) {
		String[] children = listAsset(am, assetPath);
		return children != null && children.length > 0;
	}

	/**
	 * The names of an asset directory's entries (empty for a file or a missing path), each once. Names
	 * of deeper entries ("html/a.html"), as some asset managers list them, give their first part.
	 */
	private static String[] listAsset(AssetManager am, String assetPath) {
		String[] children;
		try {
			children = am.list(assetPath);
		} catch (IOException e) {
			return new String[0];
		}
		if (children == null) {
			return new String[0];
		}
		java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<String>();
		for (String child : children) {
			String name = stripLeadingSlash(child);
			int slash = name.indexOf('/');
			if (slash >= 0) {
				name = name.substring(0, slash);
			}
			if (name.length() > 0) {
				names.add(name);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** The bytes of a path of the resource area (from disk if it is there, else from the assets), or null. */
	public static byte[] getBytesFromAsset(Context context, String path) {
		if (path == null) {
			return null;
		}
		File f = diskFile(path);
		if (f != null) {
			return f.isFile() ? getBytesFromFile(f.getAbsolutePath()) : null;
		}
		InputStream in = openAsset(context, toAssetPath(path));
		if (in == null) {
			return null;
		}
		try {
			return readAll(in);
		} catch (IOException e) {
			PLog.printTrace(e);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** A stream on a path of the resource area (disk first, then assets), or null. */
	public static InputStream getStreamFromAsset(Context context, String path) {
		if (path == null) {
			return null;
		}
		File f = diskFile(path);
		if (f != null) {
			return f.isFile() ? getStreamFromFile(f.getAbsolutePath()) : null;
		}
		return openAsset(context, toAssetPath(path));
	}

	private static InputStream openAsset(Context context, String assetPath) {
		Context ctx = appContext(context);
		if (ctx == null || assetPath.length() == 0) {
			return null;
		}
		try {
			return ctx.getAssets().open(assetPath);
		} catch (IOException e) {
			PLog.d(CLASS_TAG, "no asset " + assetPath);
			return null;
		}
	}

	/**
	 * The children of a directory of the resource area (disk first, then assets), or null if the path
	 * is a file or does not exist.
	 */
	public static String[] isDirectoryForAsset(Context context, String path) {
		if (path == null) {
			return null;
		}
		File f = diskFile(path);
		if (f != null) {
			return isDirectory(f.getAbsolutePath());
		}
		Context ctx = appContext(context);
		if (ctx == null) {
			return null;
		}
		String[] children = listAsset(ctx.getAssets(), toAssetPath(path));
		return children.length > 0 ? children : null;
	}

	/** The total size in bytes of a file or directory tree of the resource area. */
	public static long getTotalFileSizeForAsset(Context context, String path) {
		if (path == null) {
			return 0;
		}
		File f = diskFile(path);
		if (f != null) {
			return getTotalFileSize(f.getAbsolutePath());
		}
		Context ctx = appContext(context);
		if (ctx == null) {
			return 0;
		}
		return assetSize(ctx.getAssets(), toAssetPath(path));
	}

	private static long assetSize(AssetManager am, String assetPath) {
		if (isAssetDirectory(am, assetPath)) {
			long total = 0;
			for (String child : listAsset(am, assetPath)) {
				total += assetSize(am, assetPath.length() == 0 ? child : assetPath + "/" + child);
			}
			return total;
		}
		InputStream in = null;
		try {
			in = am.open(assetPath);
			long total = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				total += n;
			}
			return total;
		} catch (IOException e) {
			return 0;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * A file on disk holding a path of the resource area: the file itself where it is on disk, else a
	 * copy of the asset (a file, or a directory tree) unpacked under the cache dir. If the asset does
	 * not exist either, the returned file does not exist.
	 */
	public static File getAssetFile(Context context, String path) {
		File f = diskFile(path);
		if (f != null) {
			return f;
		}
		Context ctx = appContext(context);
		String assetPath = toAssetPath(path);
		File cacheRoot = new File(ctx != null ? ctx.getCacheDir() : new File(System.getProperty("java.io.tmpdir")), ASSET_COPY_DIR);
		File target = new File(cacheRoot, assetPath);
		if (ctx == null || assetPath.length() == 0) {
			return target;
		}
		FileIoUtil.removeDir(target.getAbsolutePath());
		target.delete();
		try {
			unpackAsset(ctx.getAssets(), assetPath, target);
		} catch (IOException e) {
			PLog.printTrace(e);
		}
		return target;
	}

	private static void unpackAsset(AssetManager am, String assetPath, File target) throws IOException {
		if (isAssetDirectory(am, assetPath)) {
			target.mkdirs();
			for (String child : listAsset(am, assetPath)) {
				unpackAsset(am, assetPath + "/" + child, new File(target, child));
			}
			return;
		}
		InputStream in;
		try {
			in = am.open(assetPath);
		} catch (IOException e) {
			return; // no such asset
		}
		try {
			File parent = target.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			OutputStream out = new FileOutputStream(target);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * The list of a directory of the resource area (disk first, then assets): one object per entry with
	 * "name", "type" (FILE/DIR), "path", "alias" and "source". Empty if the path is no directory.
	 */
	public static JSONArray getAssetFileList(Context context, String path) {
		JSONArray list = new JSONArray();
		if (path == null) {
			return list;
		}
		try {
			File f = diskFile(path);
			if (f != null) {
				File[] files = f.listFiles();
				if (files != null) {
					for (File child : files) {
						list.put(entryInfo(child.getName(), child.isDirectory(), child.getAbsolutePath()));
					}
				}
				return list;
			}
			Context ctx = appContext(context);
			if (ctx == null) {
				return list;
			}
			AssetManager am = ctx.getAssets();
			String assetPath = toAssetPath(path);
			for (String child : listAsset(am, assetPath)) {
				String childPath = assetPath.length() == 0 ? child : assetPath + "/" + child;
				list.put(entryInfo(child, isAssetDirectory(am, childPath), ASSET_PATH_PREFIX + childPath));
			}
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return list;
	}

	private static JSONObject entryInfo(String name, boolean isDir, String source) throws JSONException {
		JSONObject entry = new JSONObject();
		entry.put("name", name);
		entry.put("type", isDir ? "DIR" : "FILE");
		entry.put("path", getRelativePathFromFullpath(source));
		entry.put("alias", getSchemeFromFullpath(source));
		entry.put("source", source);
		return entry;
	}

	/**
	 * Information on a path of the resource area as a JSON string (see {@link #getFileInfo(String)}). An
	 * asset's "created" and "updated" are the app's install/update time.
	 */
	public static String getAssetFileInfo(Context context, String path) {
		if (path == null) {
			return failInfo("path is empty");
		}
		File f = diskFile(path);
		if (f != null) {
			return getFileInfo(f.getAbsolutePath());
		}
		Context ctx = appContext(context);
		String assetPath = toAssetPath(path);
		if (ctx == null || assetPath.length() == 0 || !assetExists(ctx, assetPath)) {
			return failInfo("FILE/DIR IS NOT EXIST");
		}
		AssetManager am = ctx.getAssets();
		boolean isDir = isAssetDirectory(am, assetPath);
		String source = ASSET_PATH_PREFIX + assetPath;
		String date = "";
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			if (info != null && info.lastUpdateTime > 0) {
				date = formatDate(info.lastUpdateTime);
			}
		} catch (Exception e) {
			date = "";
		}
		return fileInfo(isDir, assetPath.substring(assetPath.lastIndexOf('/') + 1), assetSize(am, assetPath), date, source);
	}

	// ------------------------------------------------------------------ files

	/**
	 * Information on a file or directory as a JSON string: "status" SUCCESS, "type" FILE/DIR, "name",
	 * "size" (bytes; of the whole tree for a directory), "created" and "updated" (yyyyMMddHHmmss of the
	 * last modification), "path", "alias" and "source" (the full path). A missing path gives "status"
	 * FAIL and "error".
	 */
	public static String getFileInfo(String path) {
		if (path == null) {
			return failInfo("path is empty");
		}
		File f = new File(stripFileScheme(path.trim()));
		if (!f.exists()) {
			return failInfo("FILE/DIR IS NOT EXIST");
		}
		String source = f.getAbsolutePath();
		return fileInfo(f.isDirectory(), f.getName(), f.isDirectory() ? getTotalFileSize(source) : f.length(),
				formatDate(f.lastModified()), source);
	}

	private static String fileInfo(boolean isDir, String name, long size, String date, String source) {
		try {
			JSONObject json = new JSONObject();
			json.put("status", "SUCCESS");
			json.put("type", isDir ? "DIR" : "FILE");
			json.put("name", name);
			json.put("size", String.valueOf(size));
			json.put("created", date);
			json.put("updated", date);
			json.put("path", getRelativePathFromFullpath(source));
			json.put("alias", getSchemeFromFullpath(source));
			json.put("source", source);
			return json.toString();
		} catch (JSONException e) {
			PLog.printTrace(e);
			return failInfo(e.getMessage());
		}
	}

	private static String failInfo(String error) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", "FAIL");
			json.put("error", error == null ? "" : error);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return json.toString();
	}

	private static String formatDate(long time) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time));
	}

	/** The names of a directory's entries, or null if the path is not a directory. */
	public static String[] isDirectory(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(stripFileScheme(path.trim()));
		if (!f.isDirectory()) {
			return null;
		}
		String[] names = f.list();
		return names == null ? new String[0] : names;
	}

	/** The size in bytes of a file, or of all files of a directory tree; 0 if the path does not exist. */
	public static long getTotalFileSize(String path) {
		if (path == null) {
			return 0;
		}
		return treeSize(new File(stripFileScheme(path.trim())));
	}

	static long treeSize(File f) {
		if (f.isFile()) {
			return f.length();
		}
		long total = 0;
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				total += treeSize(child);
			}
		}
		return total;
	}

	/** The bytes of a file, or null if it cannot be read. */
	public static byte[] getBytesFromFile(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(stripFileScheme(path.trim()));
		if (!f.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			return readAll(in);
		} catch (IOException e) {
			PLog.printTrace(e);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** A stream on a file, or null if it cannot be opened. */
	public static InputStream getStreamFromFile(String path) {
		if (path == null) {
			return null;
		}
		try {
			return new FileInputStream(stripFileScheme(path.trim()));
		} catch (IOException e) {
			PLog.d(CLASS_TAG, "cannot open " + path + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the bytes to the file, replacing it; missing parent directories are made.
	 *
	 * @return "OK", or the reason of the failure
	 */
	public static String write2File(String path, byte[] data) {
		if (path == null) {
			return "path is empty";
		}
		File f = new File(stripFileScheme(path.trim()));
		if (f.isDirectory()) {
			return path + " is a directory";
		}
		File parent = f.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return "cannot create directory " + parent.getPath();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			if (data != null) {
				out.write(data);
			}
			out.flush();
			return "OK";
		} catch (IOException e) {
			PLog.printTrace(e);
			return e.getMessage() == null ? "file write error" : e.getMessage();
		} finally {
			closeQuietly(out);
		}
	}

	// ------------------------------------------------------------------ streams

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	public static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
