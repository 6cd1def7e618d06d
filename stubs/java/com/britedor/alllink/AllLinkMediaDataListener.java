package com.britedor.alllink;

/**
 * Stand-in for the call SDK's listener of a call's media frames (the SDK's Java part is not in the
 * project), as AllLinkClientSdk calls it.
 */
public interface AllLinkMediaDataListener {
    void onMediaData(int callId, AllLinkClientSdk.MediaDirection direction, AllLinkClientSdk.MediaDataType dataType, byte[] data, int len);
}
