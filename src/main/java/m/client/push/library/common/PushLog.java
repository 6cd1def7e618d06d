package m.client.push.library.common;

import android.util.Log;

/**
 * The push library's log: debug lines at or above the level when debug is on; the file log
 * (PushFileLog) too until it is switched off.
 */
public class PushLog {
	public static final int ALL = Log.VERBOSE;
	public static int setLevel = Log.INFO;
	private static boolean debugOn = false;
	private static boolean useFileLog = true;

	public static void setDebugOn(boolean on) {
		debugOn = on;
	}

	public static void setUseFileLogDisable() {
		useFileLog = false;
	}

	public static void d(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void i(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void e(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	private static void write(int priority, String tag, String msg) {
		if (!debugOn || priority < setLevel) {
			return;
		}
		Log.println(priority, tag, String.valueOf(msg));
		if (useFileLog) {
			PushFileLog.write(tag + " " + msg);
		}
	}
}
