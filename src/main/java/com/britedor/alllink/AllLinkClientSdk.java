/*
 * Wraps a native calling and messaging library behind one lazily created instance. Public methods
 * turn enum arguments into int codes, call a matching static native method, and map any thrown
 * Exception to a fixed failure value. In the other direction, private static cb methods receive
 * raw int codes, convert them to the nested enums through each enum's get(int), and pass them to
 * the listener held in the matching static field. Listener fields are shared across the class, one
 * per event kind. Register, data, media-data and message-result listeners are stored only after
 * their native call reports success, while the incoming-call, call-state and receive-message
 * listeners are stored directly.
 */
package com.britedor.alllink;

import java.util.Map;

public class AllLinkClientSdk {
    private static final String kTag = "AllLinkSDK";

    /**
     * Lazily created single instance; the private constructor leaves getSingleton as the only way
     * to obtain one.
     */
    private static AllLinkClientSdk _singleton = null;

    /**
     * Double-checked creation: the unlocked null test skips locking once the instance exists, and
     * the second test inside the class lock stops two threads that both saw null from each
     * constructing an instance and loading the library twice.
     */
    public static AllLinkClientSdk getSingleton() {
        if (null == _singleton) {
            synchronized (AllLinkClientSdk.class) {
                if (null == _singleton) {
                    _singleton = new AllLinkClientSdk();
                }
            }
        }
        return _singleton;
    }

    // Constructor.
    private AllLinkClientSdk() {
        // The library is loaded once, on the first getSingleton. Every public wrapper is an
        // instance method, so Java code cannot reach a native method before this has run. An
        // Exception is printed and construction still completes.
        try {
            System.loadLibrary("nxAllLinkClientSDK");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Level codes sent to the native logger: Off is -1, and the rest rise from 0 for Verbose to 4
     * for Error. Unlike the other enums, there is no reverse get(int).
     */
    public enum LogLevel {
        Off(-1),
        Verbose(0),
        Debug(1),
        Info(2),
        Warn(3),
        Error(4);

        private int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Keys for setCallConfig, whose int value is read per key; for example,
     * setCallConfig(CameraRotation, CameraRotateAngle.Left90.getValue()) sends key 0x15 with value
     * 90.
     */
    public enum CallConfig {
        None(0x00),
        RelayCheckDelay(0x03),
        OfferCodecResoltion(0x14),              // CodecResolution.
        CameraRotation(0x15);                   // CameraRotateAngle.

        private int value;

        CallConfig(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Reverse lookup from a native code; an unmatched code such as 0x07 falls through to None,
         * the same as 0x00.
         */
        public static CallConfig get(int code) {
            switch (code) {
                case 0x03: return RelayCheckDelay;
                case 0x14: return OfferCodecResoltion;
                case 0x15: return CameraRotation;
                case 0x00:
                default:
                    return None;
            }
        }
    }

    /**
     * AudioVideo (0x03) equals AudioOnly (0x01) OR VideoOnly (0x02) bitwise.
     */
    public enum CallType {
        Default(0x00),
        AudioOnly(0x01),
        VideoOnly(0x02),
        AudioVideo(0x03);

        private int value;

        CallType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes outside 1 to 3 map to Default, so an incoming call with an unexpected type code is
         * reported as Default rather than failing.
         */
        public static CallType get(int code) {
            switch (code) {
                case 0x01: return AudioOnly;
                case 0x02: return VideoOnly;
                case 0x03: return AudioVideo;
                case 0x00:
                default: return Default;
            }
        }
    }

    /**
     * Each non-None value is a single bit, with H264 variants in the low byte and Mpeg variants in
     * the second byte.
     */
    public enum CodecResolution {
        None(0x0000),
        H264Hd(0x0001),
        H264Vga(0x0002),    // 640x480
        H264Qvga(0x0004),   // 320x240
        H264Cif(0x0008),    // 352x288
        MpegHd(0x0100),
        MpegVga(0x0200),
        MpegQvga(0x0400);

        private int value;

        CodecResolution(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Matches only exact single-bit codes: a combined mask such as 0x0003 (H264Hd plus
         * H264Vga) is not a case and returns None, as does any other unlisted code.
         */
        public static CodecResolution get(int code) {
            switch (code) {
                case 0x0001: return H264Hd;
                case 0x0002: return H264Vga;
                case 0x0004: return H264Qvga;
                case 0x0008: return H264Cif;
                case 0x0100: return MpegHd;
                case 0x0200: return MpegVga;
                case 0x0400: return MpegQvga;
                case 0x0000:
                default:
                    return None;
            }
        }
    }

    public enum AlertingCode {
        None(-1),
        LocalRingtone(180),
        RemoteRingtone(183);

        private int value;

        AlertingCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 180 and 183 are recognised; -1 and any other code return None.
         */
        public static AlertingCode get(int code) {
            switch (code) {
                case 180: return LocalRingtone;
                case 183: return RemoteRingtone;
                case -1:
                default:
                    return None;
            }
        }
    }

    /**
     * Pause and resume use separate bits per direction, with Tx in 0x10 and 0x100 and Rx in 0x20
     * and 0x200. mediaHandling takes the raw int, so these constants reach it through getValue().
     */
    public enum MediaAction {
        None(0x00),
        TxPause(0x10),
        RxPause(0x20),
        TxResume(0x0100),
        RxResume(0x0200);

        private int value;

        MediaAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A combined code such as 0x30 (both pauses) is not listed and returns None.
         */
        public static MediaAction get(int code) {
            switch (code) {
                case 0x10: return TxPause;
                case 0x20: return RxPause;
                case 0x100: return TxResume;
                case 0x200: return RxResume;
                case 0x00:
                default:
                    return None;
            }
        }
    }

    public enum MediaDirection {
        Tx(0),
        Rx(1);

        private int value;

        MediaDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code other than 1, including negative values, maps to Tx, since this enum has no
         * neutral constant. cbOnData and cbOnMediaData pass their downlink flag through here, so
         * downlink 1 gives Rx and 0 gives Tx.
         */
        public static MediaDirection get(int code) {
            switch (code) {
                case 0: return Tx;
                case 1: return Rx;
                default:
                    return Tx;
            }
        }
    }

    public enum CameraRotateAngle {
        Left0(0x00),
        Left90(0x5A),
        Left180(0xB4),
        Left270(0x10E);

        private int value;

        CameraRotateAngle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The values are rotation degrees written in hex: 0x5A is 90, 0xB4 is 180 and 0x10E is
         * 270. Unknown codes map to Left0, meaning no rotation.
         */
        public static CameraRotateAngle get(int code) {
            switch (code) {
                case 0x5A: return Left90;
                case 0xB4: return Left180;
                case 0x10E: return Left270;
                case 0x00:
                default:
                    return Left0;
            }
        }
    }

    public enum MediaChannel {
        None(0),
        AudioRtp(1),
        AudioRtcp(2),
        VideoRtp(3),
        VideoRtcp(4);

        private int value;

        MediaChannel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Channel numbers are used both by putData on the way out and by cbOnData on the way in;
         * codes outside 0 to 4 map to None.
         */
        public static MediaChannel get(int code) {
            switch (code) {
                case 0: return None;
                case 1: return AudioRtp;
                case 2: return AudioRtcp;
                case 3: return VideoRtp;
                case 4: return VideoRtcp;
                default:
                    return None;
            }
        }
    }

    public enum MediaDataType {
        None(-1),
        AudioRaw(0x00),
        AudioEncoded(0x01),
        VideoRaw(0x0A),
        VideoEncoded(0x0B);

        private int value;

        MediaDataType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Raw and encoded forms sit at 0x00 and 0x01 for audio and at 0x0A and 0x0B for video; -1
         * and any unlisted code map to None.
         */
        public static MediaDataType get(int code) {
            switch (code) {
                case 0x00: return AudioRaw;
                case 0x01: return AudioEncoded;
                case 0x0A: return VideoRaw;
                case 0x0B: return VideoEncoded;
                case -1:
                default:
                    return None;
            }
        }
    }

    public enum ErrorCode {
        None(-1),
        UnKnown(-2),
        DeviceError(400),
        Forbidden(403),
        NotAcceptable(406),
        Timeout(408),
        NotAvailable(480),
        Busy(486),
        ServerError(500),
        KeepAliveError(600);

        private int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The two fallbacks differ: -1 gives None, while -2 and every unlisted code, for example
         * 404, give UnKnown. A listener can therefore tell an explicit no-error code from an
         * unrecognised one.
         */
        public static ErrorCode get(int code) {
            switch (code) {
                case 400: return DeviceError;
                case 403: return Forbidden;
                case 406: return NotAcceptable;
                case 408: return Timeout;
                case 480: return NotAvailable;
                case 486: return Busy;
                case 500: return ServerError;
                case 600: return KeepAliveError;
                case -1: return None;
                case -2:
                default:
                    return UnKnown;
            }
        }
    }

    public enum CallStatisticsKey {
        None(0x00),
        CumulativeLost(0x01),
        FractionLost(0x02);

        private int value;

        CallStatisticsKey(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown keys map to None (0x00).
         */
        public static CallStatisticsKey get(int code) {
            switch (code) {
                case 0x01: return CumulativeLost;
                case 0x02: return FractionLost;
                case 0x00:
                default:
                    return None;
            }
        }
    }

    //
    // Listeners.
    //
    private static AllLinkRegisterStateListener mRegisterStateListener;
    /**
     * These listener fields are static, so one listener of each kind serves the whole process and
     * each successful set replaces the previous one. The cb methods read the fields when an event
     * arrives, so a replacement takes effect for the next event.
     */
    private static AllLinkSendMessageResultListener mSendMessageResultListener;
    private static AllLinkRecvMessageListener mRecvMessageListener;

    private static AllLinkCallIncomingListener mCallIncomingListener;
    private static AllLinkCallStateListener mCallStateListener;
    private static AllLinkDataListener mDataListener;
    private static AllLinkMediaDataListener mMediaDataListener;
    //
    // Callback by SO files.
    //
    private static void cbOnRegisterState(int registerState) {
        // No Java code here calls the cb methods. Each converts raw codes to enums and forwards
        // them to the stored listener, and silently drops the event when that field is null.
        if (null != mRegisterStateListener) {
            mRegisterStateListener.onRegisterState(AllLinkRegisterStateListener.RegisterState.get(registerState));
        }
    }

    /**
     * Result codes go through ErrorCode.get, so unrecognised codes arrive as UnKnown. The message
     * id arrives as a String, although sendMessage sends it as an int.
     */
    private static void cbOnSendMessageResult(String messageId, String contact, int errorCode) {
        if (null != mSendMessageResultListener) {
            mSendMessageResultListener.onSendMessageResult(messageId, contact, ErrorCode.get(errorCode));
        }
    }

    private static void cbOnRecvMessage(String sender, String message) {
        if (null != mRecvMessageListener) {
            mRecvMessageListener.onRecvMessage(sender, message);
        }
    }

    /**
     * callState is mapped by the listener interface's CallState.get and errorCode by
     * ErrorCode.get, so both have enum fallbacks for unknown codes.
     */
    private static void cbOnCallState(String remoteName, int callId, int callState, int errorCode) {
        if (null != mCallStateListener) {
            mCallStateListener.onCallState(remoteName, callId, AllLinkCallStateListener.CallState.get(callState), ErrorCode.get(errorCode));
        }
    }

    private static void cbOnCallIncoming(String remoteName, int callId, int callType, int[] negoCodec) {
        if (null != mCallIncomingListener) {
            // Builds a same-length array, converting each offered code in order; for example,
            // {0x0001, 0x0003} becomes {H264Hd, None}. negoCodec is read only when a listener is
            // set.
            CodecResolution[] resolutionSet = new CodecResolution[negoCodec.length];
            for (int i = 0; i < negoCodec.length; ++i) {
                resolutionSet[i] = CodecResolution.get(negoCodec[i]);
            }
            mCallIncomingListener.onCallIncoming(remoteName, callId, CallType.get(callType), resolutionSet);
        }
    }

    /**
     * downlink selects the direction through MediaDirection.get, and channel goes through
     * MediaChannel.get. data and len are forwarded unchanged.
     */
    private static void cbOnData(int callId, int downlink, int channel, byte[] data, int len) {
        if (null != mDataListener) {
            mDataListener.onData(callId, MediaDirection.get(downlink), MediaChannel.get(channel), data, len);
        }
    }

    /**
     * Same shape as cbOnData, but with a data type in place of a channel; an unlisted type arrives
     * as None.
     */
    private static void cbOnMediaData(int callId, int downlink, int dataType, byte[] data, int len) {
        if (null != mMediaDataListener) {
            mMediaDataListener.onMediaData(callId, MediaDirection.get(downlink), MediaDataType.get(dataType), data, len);
        }
    }

    /**
     * @Summary Let SDK log some debug string to specify path file.
     * @param logLevel Log level.
     *                 LogLevel.Off, Turn off logging.
     *                 LogLevel.Verbose, Log a message with the VERBOSE severity.
     *                 LogLevel.Debug, Log a message with the DEBUG severity.
     *                 LogLevel.Info, Log a message with the INFO severity.
     *                 LogLevel.Warn, Log a message with the WARN severity.
     *                 LogLevel.Error, Log a message with the ERROR severity.
     * @param logFullName Log full file path and name. Example "/home/logs/alllink.txt".
     * @return Whether the logger was set.
     */
    public boolean setLogger(LogLevel logLevel, String logFullName) {
        // A null logLevel throws NullPointerException at getValue. That exception is caught and
        // reported as false, the same as any exception from the native call.
        try {
            return nSetLogger(logLevel.getValue(), logFullName);
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nSetLogger(int logLevel, String logFullName);

    public boolean setIMSConfiguration(final Map<String, String> configMap) {
        // Null maps and maps with more than 15 entries are rejected before any native call. An
        // empty map is still passed on, as two zero-length arrays.
        if (null == configMap) return false;
        if (configMap.size() > 15) return false;

        // Keys and values go to native code as parallel arrays paired by index. Both views of the
        // same map iterate in the same entry order, so keys[i] belongs with values[i]. The arrays
        // are sized exactly, so toArray fills them in place and returns them.
        String[] keys = new String[configMap.size()];
        keys = configMap.keySet().toArray(keys);
        String[] values = new String[configMap.size()];
        values = configMap.values().toArray(values);

        try {
            return nSetIMSConfiguration(keys, values);
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nSetIMSConfiguration(String[] keys, String[] values);

    public boolean setStunServerAddr(String ip, int port) {
        try {
            return nSetStunServerAddr(ip, port);
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nSetStunServerAddr(String ip, int port);

    public boolean setTurnServerAddr(String ip, int port) {
        try {
            return nSetTurnServerAddr(ip, port);
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nSetTurnServerAddr(String ip, int port);

    /**
     * A null callConfig throws at getValue inside the try and yields false.
     */
    public boolean setCallConfig(CallConfig callConfig, int value) {
        try {
            return nSetCallConfig(callConfig.getValue(), value);
        }  catch (Exception e) {
            return false;
        }
    }
    private static native boolean nSetCallConfig(int callConfig, int value);

    /**
     * Any exception becomes false, the same result as a native failure.
     */
    public boolean start(String userName) {
        try {
            return nStart(userName);
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nStart(String userName);

    /**
     * Exceptions are swallowed and nothing is returned, so stop gives no signal of failure.
     */
    public void stop() {
        try {
            nStop();
        } catch (Exception e) {

        }
    }
    private static native void nStop();

    //
    // Register.
    //

    /**
     * @param listener Register state change callback, kept only if registering succeeds.
     * @param bWebsocket Websocket.
     * @return Whether the register request succeeded.
     */
    public boolean doRegister(AllLinkRegisterStateListener listener, boolean bWebsocket) {
        // Locking on the listener interface's class serialises concurrent doRegister calls, so
        // each native request pairs with the listener it stores. A failed request leaves any
        // earlier listener in place.
        if (null == listener) return false;
        synchronized (AllLinkRegisterStateListener.class) {
            try {
                if (nRegister(bWebsocket)) {
                    mRegisterStateListener = listener;
                    return true;
                }
                else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }
    private static native boolean nRegister(boolean bWebsocket);

    /**
     * This and the next two setters store the listener at once, with no native call. A null
     * listener is refused, so none of them can clear an existing listener.
     */
    public boolean setCallIncomingListener(AllLinkCallIncomingListener listener) {
        if (null == listener) return false;
        mCallIncomingListener = listener;
        return true;
    }

    public boolean setCallStateListener(AllLinkCallStateListener listener) {
        if (null == listener) return false;
        mCallStateListener = listener;
        return true;
    }

    public boolean setRecvMessageListener(AllLinkRecvMessageListener listener) {
        if (null == listener) return false;
        mRecvMessageListener = listener;
        return true;
    }

    /**
     * mRegisterStateListener is not cleared here, so state changes after deregistering still reach
     * it.
     */
    public boolean deRegister() {
        try {
            return nDeregister();
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nDeregister();



    //
    // Call features.
    //

    /**
     * Create call.
     *
     * @return Call Id, or -1 on failure.
     */
    public int createCall() {
        try {
            return nCreateCall();
        } catch (Exception e) {
            return -1;
        }
    }
    private static native int nCreateCall();

    /**
     * Set data listener.
     *
     * @param callId Your call Id.
     * @param listener Data listener.
     */
    public boolean setDataListener(int callId, AllLinkDataListener listener) {
        // The native side is told the callId, but the Java side holds one listener for all calls.
        // A later successful call for another callId replaces it, and each event carries callId so
        // the calls can be told apart. This follows the same lock-then-store pattern as
        // doRegister.
        if (null == listener) return false;
        synchronized (AllLinkDataListener.class) {
            try {
                if (nSetDataListener(callId)) {
                    mDataListener = listener;
                    return true;
                }
                else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }
    private static native boolean nSetDataListener(int callId);

    /**
     * Make audio/video call, fill in target user name and call type.
     *
     * @param callId Your call Id.
     * @param remoteName Target user name.
     * @param callType Call type.
     * @param strPrivateUrn URN.
     * @param bSrtp SRTP encrypt.
     */
    public boolean dialUp(int callId, String remoteName, CallType callType, String strPrivateUrn, boolean bSrtp) {
        // A null callType throws at getValue inside the try and yields false.
        try {
            return nDialUp(callId, remoteName, callType.getValue(), strPrivateUrn, bSrtp);
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nDialUp(int callId, String remoteName, int callType, String strPrivateUrn, boolean bSrtp);

    /**
     * Give call alert.
     */
    public boolean alerting(int callId, AlertingCode alertingCode, CodecResolution codecResolution) {
        // Both enums are dereferenced inside the try, so a null alertingCode or codecResolution
        // yields false.
        try {
            return nAlerting(callId, alertingCode.getValue(), codecResolution.getValue());
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nAlerting(int callId, int alertingCode, int codecResolution);

    /**
     * Accept call.
     */
    public boolean accept(int callId, CodecResolution codecResolution) {
        try {
            return nAccept(callId, codecResolution.getValue());
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nAccept(int callId, int codecResolution);

    /**
     * Get negotiation codec resolution.
     *
     * @return Negotiation codec resolution.
     */
    public CodecResolution getNegoCodecResolution(int callId) {
        // A native code that is not a single listed bit, for example 0x0003, yields None, as does
        // any exception.
        try {
            return CodecResolution.get(nGetNegoCodecResolution(callId));
        } catch (Exception e) {
            return CodecResolution.None;
        }
    }
    private static native int nGetNegoCodecResolution(int callId);

    /**
     * Start call media.
     *
     * @param bAudio Enable audio data.
     * @param bVideo Enable video data.
     */
    public boolean mediaStart(int callId, boolean bAudio, boolean bVideo) {
        try {
            return nMediaStart(callId, bAudio, bVideo);
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nMediaStart(int callId, boolean bAudio, boolean bVideo);

    /**
     * Execute media action.
     *
     * @param action MediaAction value.
     * @param direction MediaDirection, Tx or Rx only.
     */
    public boolean mediaHandling(int callId, int action, int direction) {
        // action and direction pass through as raw ints with no enum check; for example, pausing
        // outgoing media is action 0x10 (TxPause) with direction 0 (Tx).
        try {
            return nMediaHandling(callId, action, direction);
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nMediaHandling(int callId, int action, int direction);

    /**
     * Set media data listener.
     */
    public boolean setMediaDataListener(int callId, AllLinkMediaDataListener listener) {
        // Same pattern as setDataListener: one shared listener, stored only after
        // nSetMediaDataListen succeeds, under a lock on the listener interface's class.
        if (null == listener) return false;

        synchronized (AllLinkMediaDataListener.class) {
            try {
                if (nSetMediaDataListener(callId)) {
                    mMediaDataListener = listener;
                    return true;
                }
                else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }
    private static native boolean nSetMediaDataListener(int callId);

    /**
     * Start media data listener.
     *
     * @param dataType Create a sink port for media data.
     */
    public boolean startMediaDataListen(int callId, MediaDataType dataType) {
        // A null dataType throws at getValue inside the try and yields false.
        try {
            return nStartMediaDataListen(callId, dataType.getValue());
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nStartMediaDataListen(int callId, int dataType);

    /**
     * Stop  media data listen.
     *
     * @param dataType Close a sink port for media data.
     */
    public void stopMediaDataListen(int callId, MediaDataType dataType) {
        // The native boolean is discarded and exceptions are swallowed, so the caller gets no
        // result from this call.
        try {
            nStopMediaDataListen(callId, dataType.getValue());
        } catch (Exception e) {

        }
    }
    private static native boolean nStopMediaDataListen(int callId, int dataType);

    /**
     * Stop media action.
     */
    public boolean mediaStop(int callId) {
        try {
            return nMediaStop(callId);
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nMediaStop(int callId);

    /**
     * Hangup call.
     */
    public boolean hangUp(int callId) {
        try {
            return nHangup(callId);
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nHangup(int callId);

    /**
     * Get data transfer path.
     *
     * @return Path, or an empty string on failure.
     */
    public String getDataTransferPath(int callId) {
        try {
            return nGetDataTransferPath(callId);
        } catch (Exception e) {
            return "";
        }
    }
    private static native String nGetDataTransferPath(int callId);

    /**
     * Put specify channel data to SDK raw-payload.
     *
     * @param channel Channel.
     * @param data Fill binary array data.
     */
    public void putData(int callId, MediaChannel channel, byte[] data) {
        // data.length is sent as the length, so the whole array is passed. A null array or null
        // channel throws inside the try, and the call is silently dropped.
        try {
            nPutData(callId, channel.getValue(), data, data.length);
        } catch (Exception e) {}
    }
    private static native void nPutData(int callId, int channel, byte[] data, int dataLen);

    /**
     * Get audio call statistics.
     */
    public int getAudioStatistics(int callId, CallStatisticsKey key) {
        // Key codes follow CallStatisticsKey. Any exception yields 0, the same value as a genuine
        // zero reading.
        try {
            return nGetAudioStatistics(callId, key.getValue());
        } catch (Exception e) {
            return 0;
        }
    }
    private static native int nGetAudioStatistics(int callId, int key);

    /**
     * Get video call statistics.
     */
    public int getVideoStatistics(int callId, CallStatisticsKey key) {
        // Same as getAudioStatistics, but asks the native side for video statistics.
        try {
            return nGetVideoStatistics(callId, key.getValue());
        } catch (Exception e) {
            return 0;
        }
    }
    private static native int nGetVideoStatistics(int callId, int key);

    //
    // IM Chat features.
    //

    /**
     * Send text message.
     */
    public boolean sendMessage(String contact, String message, AllLinkSendMessageResultListener listener, int messageId) {
        // Only one result listener is held: a successful send replaces the listener of any earlier
        // send, so later results for earlier messages go to the newest listener. A failed send
        // keeps the previous one. Unlike doRegister, the call and store are not under a lock.
        if (null == listener) return false;

        try {
            if (nSendMessage(contact, message, messageId)) {
                mSendMessageResultListener = listener;
                return true;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    private static native boolean nSendMessage(String contact, String message, int messageId);

}
