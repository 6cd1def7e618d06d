package m.client.android.library.core.utils;

import android.content.SharedPreferences;

/**
 * Saves preference edits without blocking the caller.
 */
public class SharedPreferencesCompat {

	private SharedPreferencesCompat() {
	}

	/** Saves the edits asynchronously ({@code apply}); a null editor is ignored. */
	public static void apply(SharedPreferences.Editor editor) {
		if (editor == null) {
			return;
		}
		editor.apply();
	}
}
