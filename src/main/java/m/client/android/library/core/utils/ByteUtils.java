package m.client.android.library.core.utils;

/**
 * Byte array helpers.
 */
public class ByteUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private ByteUtils() {
	}

	/** Two uppercase hex digits per byte, with no separator ("0A FF" gives "0AFF"); "" for null. */
	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		return toHexString(bytes, 0, bytes.length);
	}

	/**
	 * Two uppercase hex digits for each of the len bytes from off.
	 *
	 * @throws IndexOutOfBoundsException if the range lies outside the array
	 */
	public static String toHexString(byte[] bytes, int off, int len) {
		if (bytes == null) {
			return "";
		}
		if (off < 0 || len < 0 || off + len > bytes.length) {
			throw new IndexOutOfBoundsException("off " + off + ", len " + len + ", length " + bytes.length);
		}
		char[] out = new char[len * 2];
		for (int i = 0; i < len; i++) {
			int b = bytes[off + i] & 0xFF;
			out[i * 2] = HEX[b >>> 4];
			out[i * 2 + 1] = HEX[b & 0x0F];
		}
		return new String(out);
	}
}
