package m.client.library.addon.media;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Hands a file to the system's media scanner, so that it shows in the gallery.
 */
public class MediaScanner {
	private final Context mContext;

	private MediaScanner(Context context) {
		mContext = context;
	}

	public static MediaScanner newInstance(Context context) {
		return new MediaScanner(context);
	}

	public void mediaScanning(String path) {
		MediaScannerConnection.scanFile(mContext, new String[] { path }, null, null);
	}
}
