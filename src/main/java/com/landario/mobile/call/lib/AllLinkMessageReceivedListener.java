/*
 * Receives message text, or null when a sent message failed.
 */
package com.landario.mobile.call.lib;

public interface AllLinkMessageReceivedListener {
	void onMessageReceive(String msg);
}
