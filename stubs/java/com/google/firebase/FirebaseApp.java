// Stand-in for Firebase (not served): a plain local replacement of the push service's app object.
package com.google.firebase;

import android.content.Context;

/** The app's handle on the push service; one per process. */
public class FirebaseApp {
	private static FirebaseApp instance;

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (instance == null) {
			instance = new FirebaseApp();
		}
		return instance;
	}
}
