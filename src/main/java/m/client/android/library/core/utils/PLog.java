package m.client.android.library.core.utils;

import android.util.Log;

/**
 * The framework's tagged log.
 *
 * <p>Messages go to {@link android.util.Log} when their priority is at least {@link #setLevel}.
 * The levels are android.util.Log's (VERBOSE 2 up to ERROR 6), and {@link #NONE}
 * lies above them all, so {@code PLog.setLevel = PLog.NONE} turns logging off and
 * {@code PLog.setLevel < PLog.NONE} tells whether it is on. A null message is logged as "null".
 */
public class PLog {

	private static final int VERBOSE = Log.VERBOSE;
	private static final int DEBUG = Log.DEBUG;
	private static final int INFO = Log.INFO;
	private static final int WARN = Log.WARN;
	private static final int ERROR = Log.ERROR;
	/** Above every priority: nothing is logged. */
	public static final int NONE = Log.ASSERT + 1;

	/** The lowest priority that is logged; the app's configuration may change it. */
	public static int setLevel = VERBOSE;

	private PLog() {
	}

	/** @return true if messages of the given priority are logged */
	static boolean isLoggable(int priority) {
		return priority >= setLevel && setLevel < NONE;
	}

	public static void v(String tag, String msg) {
		if (isLoggable(VERBOSE)) {
			Log.v(tag(tag), msg(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (isLoggable(DEBUG)) {
			Log.d(tag(tag), msg(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (isLoggable(INFO)) {
			Log.i(tag(tag), msg(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (isLoggable(WARN)) {
			Log.w(tag(tag), msg(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (isLoggable(ERROR)) {
			Log.e(tag(tag), msg(msg));
		}
	}

	public static void e(String tag, String msg, Exception e) {
		if (isLoggable(ERROR)) {
			Log.e(tag(tag), msg(msg), e);
		}
	}

	/** Logs a throwable with its stack trace at error priority; null is ignored. */
	public static void printTrace(Throwable t) {
		if (t != null && isLoggable(ERROR)) {
			Log.e("PLog", String.valueOf(t.getMessage()), t);
		}
	}

	private static String tag(String tag) {
		return tag == null ? "" : tag;
	}

	private static String msg(String msg) {
		return msg == null ? "null" : msg;
	}
}
