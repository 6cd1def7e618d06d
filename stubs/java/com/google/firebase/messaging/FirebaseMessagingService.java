// Stand-in for Firebase (not served): a plain local replacement of the push service's message delivery.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with a message event, it hands the message (the intent's extras) to onMessageReceived;
 * started with a new-token event, it hands the token to onNewToken.
 */
public class FirebaseMessagingService extends Service {
	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onDeletedMessages() {
	}

	public void onMessageSent(String msgId) {
	}

	public void onSendError(String msgId, Exception exception) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		} else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
			onNewToken(intent.getStringExtra("token"));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
