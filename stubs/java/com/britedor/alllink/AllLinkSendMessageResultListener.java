package com.britedor.alllink;

/**
 * Stand-in for the call SDK's listener of a sent message's result (the SDK's Java part is not in
 * the project), as AllLinkClientSdk calls it.
 */
public interface AllLinkSendMessageResultListener {
    void onSendMessageResult(String messageId, String contact, AllLinkClientSdk.ErrorCode errorCode);
}
