package com.britedor.alllink;

/**
 * Stand-in for the call SDK's listener of received text messages (the SDK's Java part is not in
 * the project), as AllLinkClientSdk calls it.
 */
public interface AllLinkRecvMessageListener {
    void onRecvMessage(String sender, String message);
}
