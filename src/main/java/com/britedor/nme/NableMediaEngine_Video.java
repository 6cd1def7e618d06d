package com.britedor.nme;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Video API via Singleton pattern.
 * Get singleton instance of NableMediaEngine_Video through below code.
 * 	NableMediaEngine_Video videoObject = NableMediaEngine_Video.getSingleton()
 */

public class NableMediaEngine_Video {
	/* Constants */
	// camera
	public static class Camera {
	/**
	 * Values intended for setCamera's camera_type argument.
	 */
	public static int FRONT = 0x1;
	public static int REAR = 0x0;
	}
	
	// codec
	public static class Codec {
	public static int H263 = 0x0;
	public static int H263P = 0x1;
	public static int H264 = 0x2;
	public static int VP8 = 0x3;
	public static int Mpeg4 = 0x4;	
	}
	
	
	/* Singleton instance */
	private static NableMediaEngine_Video _singleton = null;
	private static String _tag = "NME_VIDEO"; // For debuging 
	
	/** 
	 * Get singleton instance of NME Video API.
	 * @return NableMediaEngine_Video instance
	 */
	public synchronized static NableMediaEngine_Video getSingleton() { 
		if(_singleton == null) {
			_singleton = new NableMediaEngine_Video();
		}
	
		return _singleton;
	}
	
	/**
	 * Creating the core engine singleton here ensures it exists before any native video call made
	 * through this wrapper.
	 */
	private NableMediaEngine_Video() {
		NableMediaEngine.getSingleton();
	}
   
	/**
	 * Create video channel
	 * @return channel id
	 */
	public synchronized int createChannel() {
		int ret = -1;
		try {
			ret = NableMediaEngine.nMediaCreateVideo();
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		
		return ret;
	}
    
	/**
	 * Destroys video channel.
	 * @param iChannel
	 * @return true if successful, false otherwise.
	 */
	public synchronized boolean destroyChannel(int iChannel) {
		boolean b = false;
		
		// The listener slots below are cleared whether the native destroy returns true, false or
		// throws.
		try {
			b = NableMediaEngine.nMediaDestroyVideo(iChannel);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		
		// Release listeners registered for this channel.
		if(iChannel >= 0 && iChannel < NableMediaEngine.MAX_CHANNELID) {
			// Ids 0 to MAX_CHANNELID - 1 are cleared here.
			NableMediaEngine.m_videoRTPListener[iChannel] = null;
			NableMediaEngine.m_videoRTCPListener[iChannel] = null;
			NableMediaEngine.m_videoRxDataCallback[iChannel] = null;
		}
		
		return b;
	}

	/** Create and configure video transmission/recv module through JNI glue.
	 *
	 * @param video codec, width, height, fps, codec IP type
	 * 
	 * @param localIP - in ip int
	 * @param remoteIP - in ip int
	 * @param localPort - in
	 * @param remotePort - in
	 * @param modeTx - in
	 * @param modeRx - in
	 */
	public synchronized void setNegoInfo(int channel_id, int codec, int width, 
	int height, int fps, int bitrate, int codecType, int ipType, int localIP,
	int remoteIP, int localPort, int remotePort, boolean modeTx, boolean modeRx) {
		
		String localIP_ = Utility.intIpToStringIp(localIP);
		String remoteIP_ = Utility.intIpToStringIp(remoteIP);
		
		try {
			NableMediaEngine.nMediaSetVideoNegoInfo(channel_id, codec, width, 
			height, fps, bitrate, codecType, ipType, localIP_, 
			remoteIP_, localPort, remotePort, modeTx, modeRx);
		}
		catch(Exception e) {
			Log.e(_tag, e.toString());
		}
	}
	
	/** Create and configure video transmission/recv module through JNI glue (String Type)
	 *
	 * @param video properties, local/remote ip, port, codecType
	 * 
	 * @param localIP_ - in String type
	 * @param remoteIP_ - in String type
	 * @param localPort - in
	 * @param remotePort - in
	 * @param modeTx - in
	 * @param modeRx - in
	 */
	public synchronized void setNegoInfo(int channel_id, int codec, int width, 
	int height, int fps, int bitrate, int codecType, int ipType, String localIP_,
	String remoteIP_, int localPort, int remotePort, boolean modeTx, boolean modeRx) {
		
		// The address strings are passed through unchanged, with no parsing or checking here.
		try {
			NableMediaEngine.nMediaSetVideoNegoInfo(channel_id, codec, width, 
			height, fps, bitrate, codecType, ipType, localIP_, 
			remoteIP_, localPort, remotePort, modeTx, modeRx);
		}
		catch(Exception e) {
			Log.e(_tag, e.toString());
		}
	}

	/** Set video security.
	 * @param cipher type (salt key size is media dependent)
	 * @param encryption and authentication
	 * @param keys
	 * @return true if successful, false otherwise.
	 */
	public synchronized boolean setSecurity(int channel_id, int type, 
	boolean remoteCryption, boolean localCryption, String remoteSrtp, String localSrtp) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaSetVideoSecurity(channel_id, type, remoteCryption, localCryption, remoteSrtp, localSrtp);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}

	/** Start video transmission/recv (componen)
     * @return true if successful, false otherwise.
     */
	public synchronized boolean startChannel(int channel_id) {
	    // Returns false both when the native call reports failure and when it throws.
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaStartVideo(channel_id);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** Start video transmission (componen)
     * @return true if successful, false otherwise.
     */
	public synchronized boolean startChannelTx(int channel_id) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaStartVideoTx(channel_id);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** Start video recv (componen)
     * @return true if successful, false otherwise.
     */
	public synchronized boolean startChannelRx(int channel_id) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaStartVideoRx(channel_id);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
		
	/** Stop video transmission/recv (component) 
     * @return true if successful, false otherwise.
     */
	public synchronized boolean stopChannel(int channel_id) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaStopVideo(channel_id);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** Stop video transmission (component)
     * @return true if successful, false otherwise.
     */
	public synchronized boolean stopChannelTx(int channel_id) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaStopVideoTx(channel_id);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** Stop video recv (component) 
     * @return true if successful, false otherwise.
     */
	public synchronized boolean stopChannelRx(int channel_id) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaStopVideoRx(channel_id);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** Pause video transmission (component)
     * @return true if successful, false otherwise.
     */
	public synchronized boolean pauseChannelTx(int channel_id) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaPauseVideoTx(channel_id);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** pause video recv (component) 
     * @return true if successful, false otherwise.
     */
	public synchronized boolean pauseChannelRx(int channel_id) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaPauseVideoRx(channel_id);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** Resume video transmission (component)
     * @return true if successful, false otherwise.
     */
	public synchronized boolean resumeChannelTx(int channel_id) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaResumeVideoTx(channel_id);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** resume video recv (component) 
     * @return true if successful, false otherwise.
     */
	public synchronized boolean resumeChannelRx(int channel_id) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaResumeVideoRx(channel_id);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	
	/** Set front/rear camera type 
     * @return true if successful, false otherwise.
     */
	public synchronized boolean setCamera(int camera_type) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaSetCamera(camera_type);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** Get currently used front/rear camera type
     * @return camera type
     */
	public synchronized int getCamera() {
	    // A failed call returns 0, which equals Camera.REAR, so failure and rear camera look the
	    // same to the caller.
	    int b = 0;
		try {
			b = NableMediaEngine.nMediaGetCamera();
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** Get number of cameras 
     * @return camera count
     */
	public synchronized int getCameraCnt() {
	    int b = 0;
		try {
			b = NableMediaEngine.nMediaGetCameraCnt();
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	
	/** Get the number of video codecs */
	public synchronized int getCodecCount() {
		// The -1 default lets a failed call be told apart from a count of zero.
		int count = -1;

		try {
			count = NableMediaEngine.nGetVideoCodecCount();
	    } catch(Exception e) {
			Log.e(_tag, e.toString());
	    }
	    
	    return count;
	}

	/** Get video codec name by the index */
	public synchronized String getCodecName(int playbackIndex) {
		// A failed call returns an empty string, not null.
		String codecName = "";

		try {
			codecName = NableMediaEngine.nGetVideoCodecName(playbackIndex);
	    } catch(Exception e) {
			Log.e(_tag, e.toString());
	    }
	    
	    return codecName;
	}

	/** Capture - Local view (preview)
	 * 
	 * @param context
	 * @return local view
	 */
	public synchronized View createLocalView(Context context) {
		// Returns null if VideoController throws, so callers must check before using the view.
		View view = null;
		try {
			view = VideoController.getSingleton().createLocalView(context);
	    } catch(Exception e) {
			Log.e(_tag, e.toString());
	    }
		
		return view;
	}
	
	/** Rendering - Remote view
	 * 
	 * @param context
	 * @return remote view
	 */
	public synchronized View createRemoteView(Context context) {
		View view = null;
		
		try {
			view = VideoController.getSingleton().createRemoteView(context);
	    } catch(Exception e) {
			Log.e(_tag, e.toString());
	    }
		
		return view;
	}
	
	/** Set keep alive 
     */
	public synchronized boolean setKeepAlive(int channel_id, boolean bEnable, int millisecond) {
	    boolean b = false;
		try {
			b = NableMediaEngine.nMediaSetVideoKeepAlive(channel_id, bEnable, millisecond);
		} catch(Exception e) {
			Log.e(_tag, e.toString());
		}
		return b;
	}
	
	/** Sets video property */
	public synchronized boolean setProperty(int channel_id, int type, long value) {

		boolean bRet = false;

	    try {
	    	bRet = NableMediaEngine.nMediaSetVideoProperty(channel_id, type, value);
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }

	    return bRet;
	}

	/**Gets video property */
	public synchronized long getProperty(int channel_id, int type) {

		// The -1 default cannot be told apart from a property whose value is -1.
		long bRet = -1;

	    try {
	    	bRet = NableMediaEngine.nMediaGetVideoProperty(channel_id, type);
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }

	    return bRet;
	}
	
	/**Get current state of channel */
	public synchronized int getChannelState(int channel_id) {
		int state = 0;

	    try {
	    	state = NableMediaEngine.nMediaGetVideoChannelState(channel_id);
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }

	    return state;
	}
	
	/**Get current RTCP Statistics data */
	public synchronized int getRTCPStatistics(int channel_id, int type) {
		int statistics = 0;

	    try {
	    	statistics = NableMediaEngine.nMediaGetVideoRTCPStatistics(channel_id, type);
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }

	    return statistics;
	}
	
	/**Get current RTP Statistics data */
	public synchronized int getRTPStatistics(int channel_id, int type) {
		int statistics = 0;

	    try {
	    	statistics = NableMediaEngine.nMediaGetVideoRTPStatistics(channel_id, type);
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }

	    return statistics;
	}
	
	/** Set option to let RTCP sending through socket */
	public synchronized boolean setRTCPSend(int channel_id, boolean bSend) {

		boolean bRet = false;

	    try {
	    	bRet = NableMediaEngine.nMediaSetVideoRTCPSend(channel_id, bSend);
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }

	    return bRet;
	}
	
	/** Sets socket option */
	public synchronized boolean setSocketOption(int channel_id, int level, int optionName, byte[] optionValue) {

		boolean bRet = false;

	    try {
	    	// A null optionValue throws NullPointerException here, which is caught, so the method
	    	// returns false.
	    	bRet = NableMediaEngine.nMediaSetVideoSocketOption(channel_id, level,
	    			optionName, optionValue, optionValue.length);

        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }

	    return bRet;
	}
	
	/**put existing data to video module */
	public synchronized boolean putData(int channel_id, int type, byte[] data, int length) {

		boolean bRet = false;

	    try {
	    	bRet = NableMediaEngine.nMediaPutVideoData(channel_id, type , data, length);
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }

	    return bRet;
	}
	
	/**  Set external transport listener  */
	public synchronized boolean setExtTransportListener(int channel_id, NableMediaEngine.IExtTransportListener rtpListener, NableMediaEngine.IExtTransportListener rtcpListener) {

		boolean bRet = false;

    	// Range-checked first because the id indexes the static listener arrays below, so an
    	// out-of-range id returns false without reaching native code.
    	if(channel_id < 0) { return false; }
    	if(channel_id >= NableMediaEngine.MAX_CHANNELID) { return false; }

	    try {
	    	bRet = NableMediaEngine.nMediaSetVideoExtTransportListener(channel_id);
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }

    	// The listeners are stored even when native registration returned false or threw;
    	// destroyChannel is the only place shown that clears them.
    	NableMediaEngine.m_videoRTPListener[channel_id] = rtpListener;
    	NableMediaEngine.m_videoRTCPListener[channel_id] = rtcpListener;

	    return bRet;
	}
	
	/** Start receiving data callback for the channel */
	public synchronized boolean startRxDataCallback(int channel_id, int type, NableMediaEngine.IMediaRxDataCallback callback) {

		boolean bRet = false;
    	if(channel_id < 0) { return false; }
    	if(channel_id >= NableMediaEngine.MAX_CHANNELID) { return false; }

	    try {
	    	bRet = NableMediaEngine.nMediaStartVideoRxDataCallback(channel_id, type);
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }
	    
	    // The callback is stored regardless of what the native start returned.
	    NableMediaEngine.m_videoRxDataCallback[channel_id] = callback;

	    return bRet;
	    
	}
	
	/** Stop receiving data callback for the channel */
	public synchronized boolean stopRxDataCallback(int channel_id) {

		boolean bRet = false;

	    try {
	    	// The stored callback stays in place after stopping; destroyChannel is where it is
	    	// cleared.
	    	bRet = NableMediaEngine.nMediaStopVideoRxDataCallback(channel_id);
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }

	    return bRet;
	}
	
	/** Pause camera interface (use in background)
	 */
	public synchronized boolean pauseCamera() {
		boolean b = false;
		
		try {
			VideoController videoController = VideoController.getSingleton();
	    	b = videoController.pauseCamera();
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }
	    
		return b;
	}
	
	/**
	 * Resume camera interface (use in foreground)
	 */
	public synchronized boolean resumeCamera() {
		boolean b = false;
		
		try {
			VideoController videoController = VideoController.getSingleton();
	    	b = videoController.resumeCamera();
        } catch(Exception e) {
        	Log.e(_tag, e.toString());
	    }
	    
		return b;
	}
}
