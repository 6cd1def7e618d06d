package m.client.push.library.common;

import android.util.Log;

/** Error lines of the push library's services. */
public class Logger {
	public static void e(String msg) {
		Log.e("PushLibrary", String.valueOf(msg));
	}
}
