package com.britedor.alllink;

/**
 * Stand-in for the call SDK's listener of a call's raw channel data (the SDK's Java part is not in
 * the project), as AllLinkClientSdk calls it.
 */
public interface AllLinkDataListener {
    void onData(int callId, AllLinkClientSdk.MediaDirection direction, AllLinkClientSdk.MediaChannel channel, byte[] data, int len);
}
