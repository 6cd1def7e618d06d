// Stand-in for Firebase (not served): a plain local replacement of the push service's instance id.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/** The app instance's identity: one token per sender and scope, until the instance id is deleted. */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private String id = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized String getToken(String senderId, String scope) throws IOException {
		if (senderId == null || senderId.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		return UUID.nameUUIDFromBytes((id + ":" + senderId + ":" + scope).getBytes()).toString();
	}

	public synchronized void deleteInstanceId() throws IOException {
		id = UUID.randomUUID().toString();
	}
}
