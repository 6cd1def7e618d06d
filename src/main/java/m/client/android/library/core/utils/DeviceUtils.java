/*
 * Decides whether the app runs on an emulator by matching lowercased Build fields against known
 * emulator markers; a single match is enough.
 */
package m.client.android.library.core.utils;

import android.os.Build;

/**
 * Facts about the device.
 */
public class DeviceUtils {

	private DeviceUtils() {
	}

	/** True on an emulator (Android SDK, Genymotion and the like), judged from the build fields. */
	public static boolean isEmulator() {
		// Every field goes through lower first, so a null field becomes "" and no test below can
		// throw.
		String fingerprint = lower(Build.FINGERPRINT);
		String model = lower(Build.MODEL);
		String product = lower(Build.PRODUCT);
		String hardware = lower(Build.HARDWARE);
		// Brand and device count only together: both must start with "generic".
		return fingerprint.startsWith("generic")
				|| fingerprint.startsWith("unknown")
				|| fingerprint.contains("emulator")
				|| model.contains("google_sdk")
				|| model.contains("emulator")
				|| model.contains("android sdk built for")
				|| lower(Build.MANUFACTURER).contains("genymotion")
				|| (lower(Build.BRAND).startsWith("generic") && lower(Build.DEVICE).startsWith("generic"))
				|| product.equals("sdk")
				|| product.equals("google_sdk")
				|| product.startsWith("sdk_")
				|| product.contains("emulator")
				|| hardware.equals("goldfish")
				|| hardware.equals("ranchu");
	}

	private static String lower(String s) {
		// Locale.US makes the lowering independent of the device's locale.
		return s == null ? "" : s.toLowerCase(java.util.Locale.US);
	}
}
