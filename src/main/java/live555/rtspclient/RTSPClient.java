/*
 * Wraps a native RTSP client held as an opaque long handle, which the constructor gets from init
 * and each public control method passes to its native counterpart, doing nothing while the handle
 * is zero. Native code calls the on-methods, which map integer codes to enums and forward to the
 * listener given at construction.
 */
package live555.rtspclient;

public class RTSPClient {
	private IRTSPClient notifier_ = null;
	/**
	 * Zero means no native instance, because init failed or freeInstance has run.
	 */
	private long rtspInstance_ = 0;
	private native long init(int initParam);
	private native void startLiveVideo(long rtspInstance, String ip, int port, String user, String pass, String path,
			int channel, boolean tcp);
	private native void stopLiveVideo(long rtspInstance, int channel);
	private native void stopAllLiveVideo(long rtspInstance);
	private native boolean isVideoStreaming(long rtspInstance);
	private native void startLiveAudio(long rtspInstance, String ip, int port, String user, String pass, String path,
			int channel, boolean tcp);
	private native void stopLiveAudio(long rtspInstance);
	private native void freeInstance(long rtspInstance);
	public enum RTSPChannelCommand {rcDescription,rcSetup,rcPlay,rcTearDown,rcDisconnectionFromServer};
	public enum RTSPMediaCodec {rmcUnknown,rmcH264,rmcMJPEG,rmcPCM};
	class RTSPCallbackInfo {
	}
	static {
		// Runs at class load, so native methods are bound before any constructor calls init.
		System.loadLibrary("RTSPClient");
	}
	public RTSPClient(IRTSPClient cb, int initParam) {
		notifier_ = cb;
		rtspInstance_ = init(initParam);
		// A zero handle leaves the object inert: control methods return without effect and
		// isVideoStreaming reports false.
		if (rtspInstance_ == 0) {
			return;
		}
	}
	public void startLiveVideo(String ip, int port, String user, String pass, String path, int channel, boolean tcp) {
		if (rtspInstance_ == 0) {
			return;
		}
		startLiveVideo(rtspInstance_, ip, port, user, pass, path, channel, tcp);
	}
	public void stopLiveVideo(int channel) {
		if (rtspInstance_ == 0) {
			return;
		}
		stopLiveVideo(rtspInstance_, channel);
	}
	public void stopAllLiveVideo() {
		if (rtspInstance_ == 0) {
			return;
		}
		stopAllLiveVideo(rtspInstance_);
	}
	public boolean isVideoStreaming() {
		if (rtspInstance_ == 0) {
			return false;
		}
		return isVideoStreaming(rtspInstance_);
	}
    public void startLiveAudio(String ip, int port, String user, String pass, String path, int channel, boolean tcp) {
    	if (rtspInstance_ == 0) {
			return;
		}
    	startLiveAudio(rtspInstance_, ip, port, user, pass, path, channel, tcp);    	
    }
    public void stopLiveAudio() {
    	if (rtspInstance_ == 0) {
			return;
		}
    	stopLiveAudio(rtspInstance_);
    }
    public void freeInstance() {
    	if (rtspInstance_ == 0) {
			return;
		}
    	freeInstance(rtspInstance_);
    	// Resetting to zero makes a second freeInstance, or any later control call, return without
    	// using the freed handle.
    	rtspInstance_ = 0;
    }
	//以下方法由JNI回调
	public void onCommandResult(int statusCode,
			int rtspChannelCommand, boolean success) {
		RTSPChannelCommand rccVal = null;
		// Codes 0 to 4 follow the enum's declaration order; any other code is dropped without
		// notifying the listener.
		if (rtspChannelCommand == 0) {
			rccVal = RTSPChannelCommand.rcDescription;
		} else if (rtspChannelCommand == 1) {
			rccVal = RTSPChannelCommand.rcSetup;
		} else if (rtspChannelCommand == 2) {
			rccVal = RTSPChannelCommand.rcPlay;
		} else if (rtspChannelCommand == 3) {
			rccVal = RTSPChannelCommand.rcTearDown;
		} else if (rtspChannelCommand == 4) {
			rccVal = RTSPChannelCommand.rcDisconnectionFromServer;
		} else {
			return;
		}
		// The first argument reaches the listener as its rtspClientID; a null listener from the
		// constructor makes this throw NullPointerException.
		notifier_.onCommandResult(statusCode, rccVal, success);
	}
	//以下方法由JNI回调
	public void onRecvMediaStream(int statusCode,
			int mediaID, boolean marker, int rtspMediaCodec, byte[] data, int data_length, int presentationTime) {
		RTSPMediaCodec rmcVal = null;
		// Codes 0 to 3 follow RTSPMediaCodec order, e.g. 1 gives rmcH264; other codes discard the
		// frame.
		if (rtspMediaCodec == 0) {
			rmcVal = RTSPMediaCodec.rmcUnknown;
		} else if (rtspMediaCodec == 1) {
			rmcVal = RTSPMediaCodec.rmcH264;
		} else if (rtspMediaCodec == 2) {
			rmcVal = RTSPMediaCodec.rmcMJPEG;
		} else if (rtspMediaCodec == 3) {
			rmcVal = RTSPMediaCodec.rmcPCM;
		} else {
			return;
		}
		notifier_.onRecvMediaStream(statusCode,
				mediaID, marker, rmcVal, data, data_length, presentationTime);
	}			
	//以下方法由JNI回调
	public void onClosedAllStream() {
		notifier_.onClosedAllStream();
	}
}
