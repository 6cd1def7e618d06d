/*
 * Connects the app to the AllLink client SDK. It configures and registers a SIP account over TLS,
 * places and accepts calls, and turns SDK callbacks into integer codes for one UI listener.
 * startService hands this object to the SDK singleton as listener for incoming calls, call state,
 * received messages and registration, so those callbacks arrive here. mCallId, mCallerName,
 * mIncomMediaType and mCodec describe the one current call: startCall or onCallIncoming set them,
 * and acceptCall, disconnectCall, sendMessage and the main-thread media handler read them. Media
 * for a call starts only after the UI calls setIncallViewCheck(true).
 */
package com.landario.mobile.call.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landario.hiddenmenu.HiddenMenuActivity;
import com.landario.smartone.Log;
import com.britedor.alllink.AllLinkCallIncomingListener;
import com.britedor.alllink.AllLinkCallStateListener;
import com.britedor.alllink.AllLinkClientSdk;
import com.britedor.alllink.AllLinkClientSdk.CallConfig;
import com.britedor.alllink.AllLinkClientSdk.CallType;
import com.britedor.alllink.AllLinkClientSdk.CodecResolution;
import com.britedor.alllink.AllLinkClientSdk.ErrorCode;
import com.britedor.alllink.AllLinkClientSdk.LogLevel;
import com.britedor.alllink.AllLinkClientSdk.MediaChannel;
import com.britedor.alllink.AllLinkClientSdk.MediaDataType;
import com.britedor.alllink.AllLinkClientSdk.MediaDirection;
import com.britedor.alllink.AllLinkConfiguration;
import com.britedor.alllink.AllLinkDataListener;
import com.britedor.alllink.AllLinkMediaDataListener;
import com.britedor.alllink.AllLinkRecvMessageListener;
import com.britedor.alllink.AllLinkRegisterStateListener;
import com.britedor.alllink.AllLinkSendMessageResultListener;

import java.util.HashMap;

public class AllLinkManager implements AllLinkCallIncomingListener,
        AllLinkCallStateListener, AllLinkDataListener,
        AllLinkRecvMessageListener, AllLinkSendMessageResultListener,
        AllLinkMediaDataListener, AllLinkRegisterStateListener {

    /**
     * Created lazily by getInstance. The media handler registers getInstance() as the SDK media
     * data listener, so callers are expected to use this shared instance rather than constructing
     * another.
     */
    private static AllLinkManager mManager;

    public static AllLinkManager getInstance() {
        if (mManager == null) {
            mManager = new AllLinkManager();
        }
        return mManager;
    }

    /**
     * Static, so getLoginID works without an instance. startService sets it once its SDK setup
     * steps succeed, and a deregistration event clears it.
     */
    private static String mLoginId;
    /**
     * Values passed as "what" to callStateCB: 1 to 4 are call lifecycle, 5 and 6 registration
     * results (the name argument then carries state text), 7 and 8 media progress.
     */
    public static final int CALL_INCOMMING = 1;
    public static final int CALL_OUTGOINGCALL = 2;
    public static final int CALL_INCALL = 3;
    public static final int CALL_DISCONNECT = 4;
    public static final int REG_STATE_SUCESS = 5;
    public static final int REG_STATE_FAIL = 6;
    public static final int MEDIA_START = 7;
    public static final int MEDIA_DATA_START = 8;

    /**
     * Describes the single current call. A new incoming or outgoing call overwrites these fields,
     * and before any call mCallId is 0.
     */
    private int mCallId;
    private String mCallerName;
    private CallType mIncomMediaType;
    private CodecResolution mCodec;

    /**
     * When false, the next onMediaData reports MEDIA_DATA_START once and sets it back to true.
     * Only acceptCall clears it, so outgoing calls never produce that event.
     */
    private boolean mIsDataStart = true;
    private AllLinkCallStateUpdateListener mUiCallStateUpdateListener = null;
    private AllLinkMessageReceivedListener mMessageReceivedListener = null;
    private RecorderIndicatorListener mRecorderIndicatorListener = null;
    /**
     * Set in startService. startCall and onCallState build "sips:" URIs from it, so before
     * startService those URIs contain "null".
     */
    private String mDomain = null;

    /**
     * Peer URI used by sendMessage. startCall sets it to the dialled target, and every onCallState
     * event rebuilds it from that event's callerId.
     */
    private String participantUrl = null;
    private boolean isConnectedService = false;
    /**
     * Volatile because setIncallViewCheck writes it from the app while the MediaStart polling
     * thread reads it.
     */
    private volatile boolean isIncallViewCheck = false;
    /** A call that startCall placed, which reaches the in-call screen when the other side answers. */
    private boolean isOutgoingCall = false;

    /**
     * Returns false on a null key without touching the SDK. Otherwise it returns the SDK's own
     * start result.
     */
    public boolean startSDK(String key) {
        boolean resultStart = false;

        if (key == null) {
            Log.d("Failed SDK Start");
            return false;
        } else {
            resultStart = AllLinkClientSdk.getSingleton().start(key);
            if (resultStart == true) {
                Log.d("Success SDK Start");
                return true;
            } else {
                Log.d("Failed SDK Start");
                return false;
            }
        }
    }

    /**
     * Runs the SDK setup in a fixed order and returns false at the first failed step, except the
     * codec offer step, which only logs. A true return means the register request was accepted;
     * the real outcome arrives later in onRegisterState, which updates isConnectedService.
     */
    public boolean startService(String ip, String strId, String strPassword,
                                String gwDeviceDedicatedId) {

        mDomain = ServerData.DOMAIN;

        //set debuglevel
        if (HiddenMenuActivity.USE_LOG_ENABLED) {
            AllLinkClientSdk.getSingleton().setLogger(LogLevel.Debug, "");
        } else {
            AllLinkClientSdk.getSingleton().setLogger(LogLevel.Off, "");
        }

        // set turn server
        if (!AllLinkClientSdk.getSingleton().setTurnServerAddr(ServerData.TURN_ADDRESS, ServerData.TURN_PORT)) {
            Log.e("Failed Turn Server");
            return false;
        }

        // set stun server
        if (!AllLinkClientSdk.getSingleton().setStunServerAddr(ServerData.STUN_ADDRESS, ServerData.STUN_PORT)) {
            Log.e("Failed STun Server");
            return false;
        }

        //set call config relay
        if (!AllLinkClientSdk.getSingleton().setCallConfig(CallConfig.RelayCheckDelay, 2000)) {
            Log.e("Failed CallConfig");
            return false;
        }

        // OR-ing the four resolutions' getValue bits offers every listed codec and size to the
        // peer in one bitmask.
        if (!AllLinkClientSdk.getSingleton().setCallConfig(CallConfig.OfferCodecResoltion,
                CodecResolution.H264Qvga.getValue() | CodecResolution.H264Vga.getValue()
                        | CodecResolution.MpegQvga.getValue() | CodecResolution.MpegVga.getValue())) {

            Log.e("Failed OfferCodecResoltion ");
        }

        // The SIP identity is built from the arguments and the domain. For example, with strId
        // "1001" the public URI becomes "sips:1001@" followed by mDomain, and the outbound proxy
        // becomes "sips:" + ip + ";lr".
        HashMap<String, String> allLinkProperties = new HashMap<String, String>();
        allLinkProperties.put(AllLinkConfiguration.KeySipOutboundProxy, "sips:" + ip + ";lr");
        allLinkProperties.put(AllLinkConfiguration.KeySipPublicUri, "sips:" + strId + "@" + mDomain);
        allLinkProperties.put(AllLinkConfiguration.KeySipPrivateUri, strId);
        allLinkProperties.put(AllLinkConfiguration.KeySipPassword, strPassword);
        allLinkProperties.put(AllLinkConfiguration.KeySipHomeDomain, mDomain);
        allLinkProperties.put(AllLinkConfiguration.KeySipRegistrarUri, "sips:" + mDomain);
        allLinkProperties.put(AllLinkConfiguration.KeySipMtu, "2500");
        allLinkProperties.put(AllLinkConfiguration.KeySipUseTls, "1");
        allLinkProperties.put(AllLinkConfiguration.KeyLoggerEnable, "1");
        allLinkProperties.put(AllLinkConfiguration.KeyLoggerEnableDebugWindow,
                "1");
        allLinkProperties.put(AllLinkConfiguration.KeyRegiDeviceInfo, "1:"
                + gwDeviceDedicatedId);
        // The local SIP port is fixed at 5084 and passed as text, like every other value in this
        // map.
        allLinkProperties.put(AllLinkConfiguration.KeySipLocalPort,
                String.valueOf(5084));

        if (!AllLinkClientSdk.getSingleton().setIMSConfiguration(
                allLinkProperties)) {
            Log.e("Failed IMSConfiguration ");
            return false;
        }

        // The listeners are set before doRegister so that registration and incoming-call callbacks
        // already have a target.
        if (!AllLinkClientSdk.getSingleton().setCallIncomingListener(this)) {
            Log.e("Failed setCallIncomingListener");
            return false;
        }
        if (!AllLinkClientSdk.getSingleton().setCallStateListener(this)) {
            Log.e("Failed setCallStateListener");
            return false;
        }
        if (!AllLinkClientSdk.getSingleton().setRecvMessageListener(this)) {
            Log.e("Failed setRecvMessageListener");
            return false;
        }

        // This object also receives the registration result, through onRegisterState.
        if (!AllLinkClientSdk.getSingleton().doRegister(this, true)) {
            Log.e("Failed doRegister");
            return false;
        }

        mLoginId = strId;
        return true;
    }

    public static String getLoginID() {
        return mLoginId;
    }

    public boolean isConnectedService() {
        return isConnectedService;
    }

    public void setCallStateUpdateListener(
            AllLinkCallStateUpdateListener listener) {
        mUiCallStateUpdateListener = listener;

    }

    public void setMessageReceivedListener(
            AllLinkMessageReceivedListener listener) {
        mMessageReceivedListener = listener;

    }

    /**
     * Events are dropped if no UI listener is set. callStateCB runs on the caller's thread, which
     * may be an SDK thread or the MediaStart polling thread rather than the main thread.
     */
    private void sendCallState(int what, String callerName) {
        if (mUiCallStateUpdateListener != null) {
            mUiCallStateUpdateListener.callStateCB(what, callerName);
        }
    }

    private void sendMessageToApp(String message) {
        if (mMessageReceivedListener != null) {
            mMessageReceivedListener.onMessageReceive(message);
        }
    }

    public void setRecorderIndicatorListener(RecorderIndicatorListener listener) {
        mRecorderIndicatorListener = listener;
    }

    /**
     * Forwards to the recorder only for calls that are not audio-only. Before any call,
     * mIncomMediaType is null, which is not AudioOnly, so the event still passes.
     */
    private void sendMediaData(int state, byte[] data, int length) {
        if (mRecorderIndicatorListener != null
                && mIncomMediaType != CallType.AudioOnly) {
            mRecorderIndicatorListener.onRecevieMediaData(state, data, length);
        }
    }

    public void stopSDK() {
        AllLinkClientSdk.getSingleton().stop();
    }

    /**
     * The deregistration result comes back through onRegisterState, which clears the login id and
     * the connected flag.
     */
    public void stopService() {
        Log.d();

        AllLinkClientSdk.getSingleton().deRegister();

    }

    /**
     * Dials an audio-only call. On failure only participantUrl has changed and the UI gets no
     * event. On success the call fields are stored and CALL_OUTGOINGCALL is reported. CALL_INCALL
     * follows later, from the Connected state.
     */
    public void startCall(String targetId, String targetName, String extraData) {
        participantUrl = "sips:" + targetId + "@" + mDomain;
        int callId = AllLinkClientSdk.getSingleton().createCall();

        boolean isSuccessCall = AllLinkClientSdk.getSingleton().dialUp(callId, participantUrl, CallType.AudioOnly, extraData, true);

        if (!isSuccessCall) {
            Log.i("START CALL FAIL");
        } else {
            mCallId = callId;
            mCallerName = targetName;
            mIncomMediaType = CallType.AudioOnly;
            isOutgoingCall = true;
            sendCallState(CALL_OUTGOINGCALL, mCallerName);
            Log.i("START CALL SUCCESS : target Name : [" + targetId + "]");
        }

    }

    public CallType getMediaType() {
        return mIncomMediaType;
    }

    /**
     * Hangs up whatever mCallId holds. The UI learns of the end through the Disconnected callback,
     * not from this method.
     */
    public void disconnectCall() {
        Log.d();
        AllLinkClientSdk.getSingleton().hangUp(mCallId);

    }

    /**
     * Accepts with the codec chosen in onCallIncoming and reports CALL_INCALL straight away,
     * without waiting for Connected.
     */
    public void acceptCall() {
        Log.d();
        AllLinkClientSdk.getSingleton().accept(mCallId, mCodec);
        mIsDataStart = false;

        sendCallState(CALL_INCALL, mCallerName);

    }

    public void setIncallViewCheck(boolean checkState) {
        this.isIncallViewCheck = checkState;
    }

    public CodecResolution getCodecType() {
        return mCodec;
    }

    /**
     * Runs media start and stop on the main looper. msg.what carries a CallState value, which
     * CallState.get maps back. For video calls, start also registers the manager as media data
     * listener and listens for encoded video; stop tears down both the media and that listening.
     */
    private Handler mMediaHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d("handleMessage type : " + msg.what);

            switch (CallState.get(msg.what)) {
                case MediaStart:
                    sendMediaData(RecorderIndicatorListener.STATE_START, null, 0);
                    if (mIncomMediaType != CallType.AudioOnly) {
                        // The last flag is true only for calls that are not audio-only.
                        AllLinkClientSdk.getSingleton().mediaStart(mCallId, true, true);

                    } else {
                        AllLinkClientSdk.getSingleton().mediaStart(mCallId, true, false);
                    }

                    if (mIncomMediaType != CallType.AudioOnly) {
                        if (!AllLinkClientSdk.getSingleton().setMediaDataListener(mCallId, AllLinkManager.getInstance())) {
                            Log.d("Tag", "Failed MediaDataListener");
                        } else {
                            Log.d("Tag", "Success MediaDataListener");
                        }

                        AllLinkClientSdk.getSingleton().startMediaDataListen(mCallId, MediaDataType.VideoEncoded);
                    }

                    break;

                case MediaStop:
                    sendMediaData(RecorderIndicatorListener.STATE_STOP, null, 0);
                    AllLinkClientSdk.getSingleton().mediaStop(mCallId);
                    AllLinkClientSdk.getSingleton().stopMediaDataListen(mCallId, MediaDataType.VideoEncoded);
                    break;

                default:
                    break;
            }

        }
    };

    // call state receiver
    @Override
    public void onCallState(String callerId, int callId, CallState callState,
                            ErrorCode errorCode) {

        // Rebuilt on every state event, so sendMessage targets the peer of the most recent event.
        participantUrl = "sips:" + callerId + "@" + mDomain;
        switch (callState) {
            // Stop is posted to the main-thread handler. Media data listening is also stopped
            // here, on the callback thread, using this event's callId, and again in the handler
            // using mCallId.
            case MediaStop:
                Log.d("onCallState : " + callState.getValue());
                mMediaHandler.sendEmptyMessage(callState.getValue());
                AllLinkClientSdk.getSingleton().stopMediaDataListen(callId,
                        MediaDataType.VideoEncoded);
                break;
            case Disconnected:
                Log.d("onCallState : Disconnected");
                sendCallState(CALL_DISCONNECT, mCallerName);
                break;

            // Only outgoing calls report CALL_INCALL here, because acceptCall has already reported
            // it for incoming ones. Clearing the flag stops a repeat report.
            case Connected:
                Log.d("onCallState : Connected");
                if (isOutgoingCall) {
                    isOutgoingCall = false;
                    sendCallState(CALL_INCALL, mCallerName);
                }
                break;

            // The thread polls at most 200 times, about 20 seconds. If the in-call view never
            // signals, the thread ends and media is never started. An interrupt is caught and
            // polling continues. States without a case here are ignored.
            case MediaStart:
                // wait up to MAX * 100 ms for the in-call view before starting media
                Thread t = new Thread() {
                    final int MAX = 200;
                    int count = 0;

                    @Override
                    public void run() {
                        while (count++ < MAX) {

                            try {
                                Thread.sleep(100);

                                if (isIncallViewCheck) {
                                    mMediaHandler.sendEmptyMessage(callState.getValue());
                                    sendCallState(MEDIA_START, mCallerName);
                                    return;
                                }

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                };
                t.start();
                break;
        }

    }

    /**
     * Raw channel data is only logged. The media recorder path uses onMediaData instead.
     */
    @Override
    public void onData(int callId, MediaDirection mediaDirection,
                       MediaChannel mediaChannel, byte[] data, int length) {

        Log.d();
    }

    /**
     * Registered sets the connected flag. The three deregistered variants report their state name,
     * clear the flag and clear the login id. Any other state reports REG_STATE_FAIL with "state
     * None" but leaves the flag as it was.
     */
    @Override
    public void onRegisterState(RegisterState state) {
        Log.d("registerState : " + state);

        switch (state) {
            case Registered:
                sendCallState(REG_STATE_SUCESS, "Registered");
                this.isConnectedService = true;
                break;

            case Deregistered:
            case DeregisteredAuthFail:
            case DeregisteredTimeout:
                sendCallState(REG_STATE_FAIL, state.toString());
                this.isConnectedService = false;
                mLoginId = null;
                break;

            default:
                sendCallState(REG_STATE_FAIL, "state None");
                break;
        }
    }

    /**
     * participantUrl is null until a call starts or a call-state event arrives. The send result
     * comes back through onSendMessageResult.
     */
    public void sendMessage(String message) {
        Log.d(participantUrl + "> send message : " + message);
        AllLinkClientSdk.getSingleton().sendMessage(participantUrl, message, this, mCallId);

    }

    /**
     * A successful send echoes the sent text to the same listener that gets received messages. A
     * failure delivers null, which is how the app tells the two apart.
     */
    @Override
    public void onSendMessageResult(String caller, String message,
                                    ErrorCode errCode) {
        Log.d(caller + "> error code : " + errCode + ", message : " + message);
        if (errCode == ErrorCode.None) {
            sendMessageToApp(message);
        } else {
            sendMessageToApp(null);
        }
    }

    @Override
    public void onRecvMessage(String caller, String message) {
        Log.d(caller + "> message : " + message);
        sendMessageToApp(message);

    }

    /**
     * mIncomMediaType and mCodec are updated before the media-type check. The codec defaults to
     * H264Qvga and becomes the last offered H264Vga, MpegQvga or MpegVga. For example, an offer of
     * [H264Vga, MpegQvga] picks MpegQvga, while [H264Qvga] alone keeps the default.
     */
    @Override
    public void onCallIncoming(String callerName, int callId, CallType mediaType,
                               CodecResolution[] offerCodecResolutions) {
        mIncomMediaType = mediaType;
        mCodec = CodecResolution.H264Qvga;
        isOutgoingCall = false;

        for (int i = 0; i < offerCodecResolutions.length; i++) {

            if (offerCodecResolutions[i] == CodecResolution.H264Vga
                    || offerCodecResolutions[i] == CodecResolution.MpegQvga
                    || offerCodecResolutions[i] == CodecResolution.MpegVga) {
                mCodec = offerCodecResolutions[i];
            }

        }

        // Caller name and call id are stored, and the UI notified, only for these three media
        // types.
        switch (mediaType) {
            case AudioOnly:
            case VideoOnly:
            case AudioVideo:
                Log.d("onCallIncoming : " + mediaType + ", call id : " + callId + ", name : " + callerName);
                mCallerName = callerName;
                mCallId = callId;
                sendCallState(CALL_INCOMMING, mCallerName);
                break;
        }
    }

    /**
     * Only the first frame after acceptCall matters: it triggers a single MEDIA_DATA_START. The
     * frame data itself is not forwarded.
     */
    @Override
    public void onMediaData(int callId, MediaDirection mediaDirection,
                            MediaDataType mediaType, byte[] data, int length) {
        if (mIsDataStart == false) {
            mIsDataStart = true;
            sendCallState(MEDIA_DATA_START, mCallerName);
        }
    }

}
