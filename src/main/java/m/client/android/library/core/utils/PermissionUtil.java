package m.client.android.library.core.utils;

import android.content.pm.PackageManager;

/**
 * Runtime permission helpers.
 */
public class PermissionUtil {

	private PermissionUtil() {
	}

	/**
	 * True if every result of a permission request is {@link PackageManager#PERMISSION_GRANTED};
	 * false for an empty or null result (a cancelled request).
	 */
	public static boolean verifyPermissions(int[] grantResults) {
		if (grantResults == null || grantResults.length < 1) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
