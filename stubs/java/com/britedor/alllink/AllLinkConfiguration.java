package com.britedor.alllink;

/**
 * Stand-in for the call SDK's configuration key names (the SDK's Java part is not in the project):
 * the keys of the map that AllLinkClientSdk.setIMSConfiguration hands to the native library.
 */
public class AllLinkConfiguration {
    public static final String KeySipOutboundProxy = "SipOutboundProxy";
    public static final String KeySipPublicUri = "SipPublicUri";
    public static final String KeySipPrivateUri = "SipPrivateUri";
    public static final String KeySipPassword = "SipPassword";
    public static final String KeySipHomeDomain = "SipHomeDomain";
    public static final String KeySipRegistrarUri = "SipRegistrarUri";
    public static final String KeySipMtu = "SipMtu";
    public static final String KeySipUseTls = "SipUseTls";
    public static final String KeyLoggerEnable = "LoggerEnable";
    public static final String KeyLoggerEnableDebugWindow = "LoggerEnableDebugWindow";
    public static final String KeyRegiDeviceInfo = "RegiDeviceInfo";
    public static final String KeySipLocalPort = "SipLocalPort";
}
