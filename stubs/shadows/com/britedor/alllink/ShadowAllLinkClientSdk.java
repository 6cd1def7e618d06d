package com.britedor.alllink;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the call SDK's native library (nxAllLinkClientSDK), which can't be had. It plays the
 * SIP server and the door station in this process, with no network: register checks the id and
 * password against the server's accounts, calls get ids, the station rings, answers a call to an
 * account it knows, sends one video frame and takes messages, and every state comes back through
 * the SDK's own callbacks on the main thread, as the native library would call them.
 */
@Implements(AllLinkClientSdk.class)
public class ShadowAllLinkClientSdk {
    private static final Map<String, String> accounts = new HashMap<>();
    private static final Map<String, String> config = new HashMap<>();
    /** Live calls: call id to the other side's name. */
    private static final Map<Integer, String> calls = new HashMap<>();
    private static final List<String> stationMessages = new ArrayList<>();
    private static boolean started;
    private static boolean registered;
    private static int lastCallId;

    /** The server's user accounts. */
    public static void addAccount(String id, String password) {
        accounts.put(id, password);
    }

    /** The door station named caller calls the registered user; returns the call id, or -1. */
    public static int ring(String caller, AllLinkClientSdk.CallType type) {
        if (!registered) {
            return -1;
        }
        int callId = ++lastCallId;
        calls.put(callId, caller);
        int[] offer = {AllLinkClientSdk.CodecResolution.H264Qvga.getValue(), AllLinkClientSdk.CodecResolution.H264Vga.getValue()};
        callback("cbOnCallIncoming", ClassParameter.from(String.class, caller), ClassParameter.from(int.class, callId),
                ClassParameter.from(int.class, type.getValue()), ClassParameter.from(int[].class, offer));
        return callId;
    }

    /** The door station named sender sends the user a text message. */
    public static void send(String sender, String message) {
        callback("cbOnRecvMessage", ClassParameter.from(String.class, sender), ClassParameter.from(String.class, message));
    }

    /** The server drops the user's registration, as when its keep-alive times out. */
    public static void dropRegistration() {
        registered = false;
        callback("cbOnRegisterState", ClassParameter.from(int.class, AllLinkRegisterStateListener.RegisterState.DeregisteredTimeout.getValue()));
    }

    /** The messages the door station got. */
    public static List<String> stationMessages() {
        return stationMessages;
    }

    @Resetter
    public static void reset() {
        accounts.clear();
        config.clear();
        calls.clear();
        stationMessages.clear();
        started = false;
        registered = false;
    }

    @Implementation
    protected static boolean nSetLogger(int logLevel, String logFullName) {
        return true;
    }

    @Implementation
    protected static boolean nSetIMSConfiguration(String[] keys, String[] values) {
        for (int i = 0; i < keys.length; i++) {
            config.put(keys[i], values[i]);
        }
        return true;
    }

    @Implementation
    protected static boolean nSetStunServerAddr(String ip, int port) {
        return true;
    }

    @Implementation
    protected static boolean nSetTurnServerAddr(String ip, int port) {
        return true;
    }

    @Implementation
    protected static boolean nSetCallConfig(int callConfig, int value) {
        return true;
    }

    @Implementation
    protected static boolean nStart(String userName) {
        started = true;
        return true;
    }

    @Implementation
    protected static void nStop() {
        started = false;
        registered = false;
        calls.clear();
    }

    /** Without a proxy host there is no server to send the request to. */
    @Implementation
    protected static boolean nRegister(boolean bWebsocket) {
        String proxy = config.get(AllLinkConfiguration.KeySipOutboundProxy);
        if (!started || proxy == null || proxy.startsWith("sips:;")) {
            return false;
        }
        String password = accounts.get(config.get(AllLinkConfiguration.KeySipPrivateUri));
        registered = password != null && password.equals(config.get(AllLinkConfiguration.KeySipPassword));
        AllLinkRegisterStateListener.RegisterState state = registered
                ? AllLinkRegisterStateListener.RegisterState.Registered
                : AllLinkRegisterStateListener.RegisterState.DeregisteredAuthFail;
        callback("cbOnRegisterState", ClassParameter.from(int.class, state.getValue()));
        return true;
    }

    @Implementation
    protected static boolean nDeregister() {
        if (!registered) {
            return false;
        }
        registered = false;
        callback("cbOnRegisterState", ClassParameter.from(int.class, AllLinkRegisterStateListener.RegisterState.Deregistered.getValue()));
        return true;
    }

    @Implementation
    protected static int nCreateCall() {
        return started ? ++lastCallId : -1;
    }

    /** The station rings; a call to an account it knows is answered a second later, any other waits for the caller to hang up. */
    @Implementation
    protected static boolean nDialUp(final int callId, String remoteName, int callType, String strPrivateUrn, boolean bSrtp) {
        if (!registered || callId != lastCallId) {
            return false;
        }
        String name = remoteName.substring(remoteName.indexOf(':') + 1, remoteName.indexOf('@'));
        calls.put(callId, name);
        callState(callId, AllLinkCallStateListener.CallState.Connecting);
        if (accounts.containsKey(name)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (calls.containsKey(callId)) {
                        callState(callId, AllLinkCallStateListener.CallState.Connected);
                        callState(callId, AllLinkCallStateListener.CallState.MediaStart);
                    }
                }
            }, 1000);
        }
        return true;
    }

    @Implementation
    protected static boolean nAccept(int callId, int codecResolution) {
        if (!calls.containsKey(callId)) {
            return false;
        }
        callState(callId, AllLinkCallStateListener.CallState.Connected);
        callState(callId, AllLinkCallStateListener.CallState.MediaStart);
        return true;
    }

    @Implementation
    protected static boolean nMediaStart(int callId, boolean bAudio, boolean bVideo) {
        return calls.containsKey(callId);
    }

    @Implementation
    protected static boolean nSetMediaDataListener(int callId) {
        return calls.containsKey(callId);
    }

    /** The station's camera sends its first frame. */
    @Implementation
    protected static boolean nStartMediaDataListen(int callId, int dataType) {
        if (!calls.containsKey(callId)) {
            return false;
        }
        byte[] frame = {0, 0, 0, 1, 0x65, 0};
        callback("cbOnMediaData", ClassParameter.from(int.class, callId), ClassParameter.from(int.class, AllLinkClientSdk.MediaDirection.Rx.getValue()),
                ClassParameter.from(int.class, dataType), ClassParameter.from(byte[].class, frame), ClassParameter.from(int.class, frame.length));
        return true;
    }

    @Implementation
    protected static boolean nHangup(int callId) {
        if (!calls.containsKey(callId)) {
            return false;
        }
        callState(callId, AllLinkCallStateListener.CallState.Disconnected);
        calls.remove(callId);
        return true;
    }

    /** The station takes a message from the registered user it is in a call with. */
    @Implementation
    protected static boolean nSendMessage(String contact, String message, int messageId) {
        String name = contact.substring(contact.indexOf(':') + 1, contact.indexOf('@'));
        AllLinkClientSdk.ErrorCode result = AllLinkClientSdk.ErrorCode.NotAvailable;
        if (registered && calls.containsValue(name)) {
            stationMessages.add(message);
            result = AllLinkClientSdk.ErrorCode.None;
        }
        callback("cbOnSendMessageResult", ClassParameter.from(String.class, String.valueOf(messageId)),
                ClassParameter.from(String.class, contact), ClassParameter.from(int.class, result.getValue()));
        return true;
    }

    private static void callState(int callId, AllLinkCallStateListener.CallState state) {
        callback("cbOnCallState", ClassParameter.from(String.class, calls.get(callId)), ClassParameter.from(int.class, callId),
                ClassParameter.from(int.class, state.getValue()), ClassParameter.from(int.class, AllLinkClientSdk.ErrorCode.None.getValue()));
    }

    private static void callback(final String name, final ClassParameter<?>... arguments) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callStaticMethod(AllLinkClientSdk.class, name, arguments);
            }
        });
    }
}
