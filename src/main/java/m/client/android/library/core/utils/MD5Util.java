package m.client.android.library.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex digits.
 */
public class MD5Util {

	private MD5Util() {
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has MD5
			throw new IllegalStateException(e);
		}
	}

	/** The MD5 of the string's UTF-8 bytes; "" for null. */
	public static String getMD5Hash(String text) {
		if (text == null) {
			return "";
		}
		return getMD5Hash(text.getBytes(Charset.forName("UTF-8")));
	}

	/** The MD5 of the bytes; "" for null. */
	public static String getMD5Hash(byte[] data) {
		if (data == null) {
			return "";
		}
		return ByteUtils.toHexString(md5().digest(data)).toLowerCase(java.util.Locale.US);
	}

	/** The MD5 of a file's content; "" if it cannot be read. */
	public static String getDigest(String path) {
		if (path == null) {
			return "";
		}
		MessageDigest digest = md5();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
			return ByteUtils.toHexString(digest.digest()).toLowerCase(java.util.Locale.US);
		} catch (IOException e) {
			PLog.printTrace(e);
			return "";
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
