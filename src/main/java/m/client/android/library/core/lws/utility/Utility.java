package m.client.android.library.core.lws.utility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Stream helpers of the framework's network code.
 */
public class Utility {

	private Utility() {
	}

	/** A reader decoding the stream as UTF-8. */
	public static Reader inputStreamToReader(InputStream in) {
		return new InputStreamReader(in, Charset.forName("UTF-8"));
	}
}
