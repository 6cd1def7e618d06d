package com.britedor.alllink;

/**
 * 콜 상태 변화 리스너
 */
public interface AllLinkCallStateListener {
    /**
     * 콜 상태 Enum
     */
    public enum CallState {
        /** None */
        None(0x0000),
        /** 접속 중 */
        Connecting(0x0010),
        /** 접속 완료 */
        Connected(0x0020),
        /** 접속 연결 해제 */
        Disconnected(0x0030),
        /** 미디어 시작 */
        MediaStart(0x0040),
        /** 미디어 종료 */
        MediaStop(0x0050);

        private int value;

        CallState(int val) {
            this.value = val;
        }

        /**
         * For the six listed codes, get(getValue()) returns the same state.
         */
        public int getValue() {
            return this.value;
        }

        /**
         * Codes step by 0x10 and must match exactly. Any other code, e.g. 0x0015, falls back to
         * None instead of failing.
         */
        public static CallState get(int val) {
            switch (val) {
                case 0x0000:
                    return None;
                case 0x0010:
                    return Connecting;
                case 0x0020:
                    return Connected;
                case 0x0030:
                    return Disconnected;
                case 0x0040:
                    return MediaStart;
                case 0x0050:
                    return MediaStop;
            }
            return None;
        }
    }

    /**
     * 콜 상태 변화 알림
     * @param client 사용자
     * @param handle 콜 핸들
     * @param state 콜 상태값
     * @param error 에러 코드
     */
    public void onCallState(String client, int handle, CallState state, AllLinkClientSdk.ErrorCode error);
}
