package m.client.library.plugin.push;

import android.content.Intent;

/** A scheduled local notification: the intent its alarm sends, its delay and its JSON text. */
public class LocalNotification extends CopyOfLocalNotification {
	private final Intent intent;

	public LocalNotification(Intent intent, long interval, String jsonData) {
		super(null, null, interval, jsonData);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
