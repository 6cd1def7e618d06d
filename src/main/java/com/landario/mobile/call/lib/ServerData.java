/*
 * Fixed server settings: the SIP domain that startService uses to build URIs, the TURN and STUN
 * hosts and ports passed to the SDK, a server address, and short string keys named ACCESS_SAVE_*.
 */
package com.landario.mobile.call.lib;

public class ServerData {

    public static final String DOMAIN = "voip.example";
    public static final String SERVER_ADDRESS = "203.0.113.30";
    public static final String TURN_ADDRESS = "203.0.113.33";
    public static final String STUN_ADDRESS = "203.0.113.33";
    public static final int TURN_PORT = 3478;
    public static final int STUN_PORT = 3479;

    public static final String ACCESS_SAVE_DONG = "g_dong";
    public static final String ACCESS_SAVE_HO = "g_ho";
    public static final String ACCESS_SAVE_GROUP_ID= "g_id";
    public static final String ACCESS_SAVE_GROUP_UUID = "g_uuid";
}
