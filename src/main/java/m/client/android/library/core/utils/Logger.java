package m.client.android.library.core.utils;

import android.util.Log;

/**
 * Untagged log of the framework: each message is written under the tag "Logger" with the file,
 * line and method of its caller in front. It follows {@link PLog#setLevel}; {@link #print} logs at
 * debug priority.
 *
 * <p>{@link #setStartTime()} and {@link #setEndTime()} time a stretch of code: the second logs the
 * milliseconds since the first (per thread).
 */
public class Logger {

	private static final String TAG = "Logger";

	private static final ThreadLocal<Long> sStartTime = new ThreadLocal<Long>();

	private Logger() {
	}

	public static void print(String msg) {
		log(Log.DEBUG, msg);
	}

	public static void v(String msg) {
		log(Log.VERBOSE, msg);
	}

	public static void d(String msg) {
		log(Log.DEBUG, msg);
	}

	public static void i(String msg) {
		log(Log.INFO, msg);
	}

	public static void w(String msg) {
		log(Log.WARN, msg);
	}

	public static void e(String msg) {
		log(Log.ERROR, msg);
	}

	/** Starts the timer of the calling thread. */
	public static void setStartTime() {
		sStartTime.set(Long.valueOf(System.currentTimeMillis()));
	}

	/** Logs the milliseconds since this thread's {@link #setStartTime()}, and clears it. */
	public static void setEndTime() {
		Long start = sStartTime.get();
		if (start == null) {
			log(Log.DEBUG, "elapsed time: no start time set");
		} else {
			log(Log.DEBUG, "elapsed time: " + (System.currentTimeMillis() - start.longValue()) + " ms");
			sStartTime.remove();
		}
	}

	private static void log(int priority, String msg) {
		if (!PLog.isLoggable(priority)) {
			return;
		}
		Log.println(priority, TAG, caller() + (msg == null ? "null" : msg));
	}

	/** "[File.java:12 method()] " of the first frame outside this class. */
	private static String caller() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		for (StackTraceElement element : trace) {
			if (!Logger.class.getName().equals(element.getClassName())) {
				return "[" + element.getFileName() + ":" + element.getLineNumber() + " " + element.getMethodName() + "()] ";
			}
		}
		return "";
	}
}
