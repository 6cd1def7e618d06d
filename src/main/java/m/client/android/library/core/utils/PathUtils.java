package m.client.android.library.core.utils;

import android.net.Uri;

/**
 * Conversions between the URLs that pages are loaded from and local paths.
 */
public class PathUtils {

	private PathUtils() {
	}

	private static String stripQueryAndFragment(String url) {
		String s = url;
		int hash = s.indexOf('#');
		if (hash >= 0) {
			s = s.substring(0, hash);
		}
		int query = s.indexOf('?');
		if (query >= 0) {
			s = s.substring(0, query);
		}
		return s;
	}

	/**
	 * The local file a WebView request loads: for a file URL, "file://" plus its decoded path without
	 * query and fragment ("file:///data/.../res/www/a.html?x=1" gives "file:///data/.../res/www/a.html");
	 * any other URL comes back without its query and fragment. {@link #removeLocalScheme(String)} turns
	 * the result into a plain path.
	 */
	public static String getLocalWebServerPath(String url) {
		if (url == null) {
			return "";
		}
		String s = stripQueryAndFragment(url.trim());
		if (s.startsWith(IOUtils.SCHEME_FILE)) {
			return IOUtils.SCHEME_FILE + Uri.decode(s.substring(IOUtils.SCHEME_FILE.length()));
		}
		return s;
	}

	/** The path without a leading "file://" or "local://". */
	public static String removeLocalScheme(String path) {
		if (path == null) {
			return "";
		}
		String s = path.trim();
		if (s.startsWith(IOUtils.SCHEME_FILE)) {
			return s.substring(IOUtils.SCHEME_FILE.length());
		}
		if (s.startsWith(IOUtils.SCHEME_LOCAL)) {
			return s.substring(IOUtils.SCHEME_LOCAL.length());
		}
		return s;
	}

	/**
	 * The page name of a page URL: its path relative to the document root, without query and
	 * fragment ("file:///android_asset/res/www/html/a.html?x=1" and "file://&lt;root&gt;/res/www/html/a.html"
	 * both give "/res/www/html/a.html"), which {@link IOUtils#getRealPath} resolves again. A local path
	 * outside the document area comes back as an absolute path; an http(s) URL comes back without its
	 * query and fragment.
	 */
	public static String getRegularPageName(String url) {
		if (url == null) {
			return "";
		}
		String s = stripQueryAndFragment(url.trim());
		String lower = s.toLowerCase(java.util.Locale.US);
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			return s;
		}
		if (s.startsWith(IOUtils.SCHEME_FILE)) {
			s = Uri.decode(s);
		}
		String full = IOUtils.getRealPath(null, s);
		if (full == null) {
			return "";
		}
		String alias = IOUtils.getSchemeFromFullpath(full);
		if (alias.startsWith(IOUtils.SCHEME_DOC)) {
			return IOUtils.getRelativePathFromFullpath(full);
		}
		return full;
	}
}
