/*
 * Collects the keys, action names and fixed values shared by the call and push code. Several
 * INTENT_EXTRA_* values also serve as entry keys in the SharedPreferences file named by
 * INTENT_PREFERENCES_CALL. FcmService writes the push token into that file, and both push services
 * read the server address, local address, user id and password from it.
 */
package com.landario.mobile.call.gcm;

public class Constants {

    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String APP_ID_FOR_CALL = "com.landario.tridel";
    public static final int CALL_LOCAL_PORT = 5084;
    public static final String CALL_ID_IDENTITY = "_TRIDEL";
    public static final String CALL_SEVICE_NAME = "com.landario.mobile.call.service.CallService";
    public static final boolean isGCMCall = true;

    public static final String INTENT_EXTRA_CENTER_IP = "center_ip";
    public static final String INTENT_EXTRA_SERVER_IP = "server_ip";
    public static final String INTENT_EXTRA_LOCAL_IP = "local_ip";
    public static final String INTENT_EXTRA_ID = "id";
    public static final String INTENT_EXTRA_PW = "passwd";
    /**
     * Also the preferences key under which FcmService.onNewToken stores each refreshed FCM token,
     * so the newest token overwrites the previous one.
     */
    public static final String INTENT_EXTRA_TARGET_PUSH_TOKEN = "push_token";
    public static final String INTENT_EXTRA_TARGET_ID = "target";
    public static final String INTENT_EXTRA_CALL_NAME = "call_name";
    /**
     * Name of the private SharedPreferences file read by both registerCallService methods; an
     * entry never saved there reads back as an empty string.
     */
    public static final String INTENT_PREFERENCES_CALL = "call_info";

    public static final String INTENT_EXTRA_MESSAGE_RECEIVED = "received_msg";
    public static final String INTENT_EXTRA_CALLER_ID = "caller_id";
    public static final String INTENT_EXTRA_CALL_STATE = "call_state";
    public static final String INTENT_EXTRA_CALL_MEDIA_START = "media_start";
    public static final String INTENT_EXTRA_CALL_MESSAGE = "call_message";

    public static final String ACTION_MESSAGE_RECEIVED = "com.landario.mobile.call.MESSAGE_REVEIVED";
    public static final String ACTION_CALL_STATE = "com.landario.mobile.call.CALL_STATE_TRIDEL"; // 발신, 통화 끝 등 호 접속상태
    public static final String ACTION_MEDIA_STATE = "com.landario.mobile.call.MEDIA_STATE_TRIDEL";

    public static final String INTENT_NETWORK_CHECK = "network_state";
}
