package m.client.android.library.core.utils;

import android.content.Context;

/**
 * A progress indicator for network work: the framework's loading dialog, shown with
 * {@code show()} and closed with {@code dismiss()}.
 */
public class Indicator extends LoadingProgressDialog {

	public Indicator(Context context, String message) {
		super(context, null, message);
	}
}
