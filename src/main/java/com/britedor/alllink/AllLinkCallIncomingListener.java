package com.britedor.alllink;

/**
 * 콜 Incoming 리스너
 */
public interface AllLinkCallIncomingListener {

    /**
     * 콜 신호 수신
     * @param client 사용자
     * @param handle 콜 핸들
     * @param type 콜 타입
     * @param codec 리졸루션 정보
     */
    public void onCallIncoming(String client, int handle, AllLinkClientSdk.CallType type, AllLinkClientSdk.CodecResolution[] codec);
}
