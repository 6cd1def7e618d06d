// Stand-in for Firebase (not served): a plain local replacement of a push service message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A downstream message: its data pairs and the service's own fields, read from the delivered extras. */
public class RemoteMessage {
	private final Bundle extras;

	public RemoteMessage(Bundle extras) {
		this.extras = extras == null ? new Bundle() : extras;
	}

	/** The data pairs: every string extra but the service's own fields. */
	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if (value instanceof String && !key.startsWith("google.") && !key.equals("from")
					&& !key.equals("collapse_key") && !key.equals("message_type")) {
				data.put(key, (String) value);
			}
		}
		return data;
	}

	public String getCollapseKey() {
		return extras.getString("collapse_key");
	}

	public String getFrom() {
		return extras.getString("from");
	}

	public String getMessageId() {
		return extras.getString("google.message_id");
	}

	public String getMessageType() {
		return extras.getString("message_type");
	}

	public String getTo() {
		return extras.getString("google.to");
	}

	public long getSentTime() {
		return extras.getLong("google.sent_time");
	}

	public int getTtl() {
		return extras.getInt("google.ttl");
	}
}
