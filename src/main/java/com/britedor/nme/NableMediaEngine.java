/*
 * Java side of a native media engine. The private constructor loads the native library once, on
 * the first call to getSingleton, so that call must come before any native method runs. The
 * engine-level wrappers (log, compress log, property, create, destroy) each call a static native
 * method, log and swallow any Exception, and return a default. Public static listener tables,
 * indexed by channel id, hold Java callbacks; native code reaches them through the private static
 * cb* methods, which look up the slot and forward the event. The protected native declarations are
 * the entry points for the audio and video classes in this package.
 */
package com.britedor.nme;

import android.os.Build;
import android.util.Log;

public class NableMediaEngine 
{
	//-----------------------------------------------------------------------------
	//
	//							Constants
	//
	//-----------------------------------------------------------------------------
	// the Max number of media sessions
	public static int MAX_CHANNELID			= 20;
	/**
	 * Tag used by every Log call in this class.
	 */
	private static String _tag				= "NME";

	// IP Version
	public static class IPVersion
	{
		/**
		 * The values are the IP version numbers themselves.
		 */
		public static int IPv4				= 4;
		public static int IPv6				= 6;
	};

	// Media Data Type
	public static class MediaDataType
	{
		/**
		 * Audio values are 0 and 1 and video values are 10 and 11, so one int can tell all four
		 * kinds apart.
		 */
		public static int Audio_Raw			= 0;
		public static int Audio_Encoded		= 1;
		public static int Video_Raw			= 10;
		public static int Video_Encoded		= 11;
	};

	// Protocol
	public static class Protocol
	{
		public static int RTP				= 0;
		public static int RTCP				= 1;
	};
	
	// SRTPAlgorithm
	public static class SRTPAlgorithm
	{
		/**
		 * Selector values passed as ints. Nothing in this class checks them, so an out-of-range
		 * value reaches native code unchanged.
		 */
		public static int AES_CM_128_HMAC_SHA1_80 	= 0;
		public static int AES_CM_128_HMAC_SHA1_32 	= 1;
		public static int AES_CM_128_NULL_AUTH		= 2;
		public static int NULL_CIPHER_HMAC_SHA1_80 	= 3;
		public static int NULL_CIPHER_NULL_AUTH		= 4;
	};
	
	// RTPStatistics
	public static class RTPStatistics
	{
		/**
		 * Selects which RTP counter a get*RTPStatistics native returns for a channel.
		 */
		public static int RecvLastSeq				= 0;	
		public static int RecvCumulativeLost		= 1;
		public static int RecvFractionLost			= 2;
	};
	
	// RTCPStatistics
	public static class RTCPStatistics
	{
		/**
		 * A separate selector set for the RTCP getters. Indexes 1 and 2 reuse the numbers of the
		 * RTP set, so the getter chosen decides their meaning.
		 */
		public static int RoundTrip					= 0;
		public static int RecvCumulativeLost		= 1;
		public static int RecvFractionLost			= 2;
		public static int RecvExtendedMaxSeq		= 3;
		public static int RecvJitter				= 4;
		public static int SendCumulativeLost		= 5;
		public static int SendFractionLost			= 6;
		public static int SendExtendedMaxSeq		= 7;
		public static int SendJitter				= 8;
	};
	
	// SocketOption
	public static class SocketOption
	{
		/**
		 * Only option value defined for the socket option natives.
		 */
		public static int ToS						= 0;
	};
	
	// Log Level
	public static class LogLevel
	{
		/**
		 * Levels rise from None to Error and are passed as logLevel to setLog.
		 */
		public static int None						= 0;
		public static int Information				= 1;
		public static int Warning					= 2;
		public static int Error						= 3;
	};
	
	// Channel State
	public static class ChannelState
	{
		/**
		 * Each state sits on its own bit (1, 16, 256, 4096), so an int from a get*ChannelState
		 * native can hold several at once and is tested with &. For example, 4113 = 4096 + 16 + 1
		 * means Tx started, Rx started and Rx paused.
		 */
		public static int Tx_Start					= 1;
		public static int Tx_Pause					= 1<<8;
		public static int Rx_Start					= 1<<4;
		public static int Rx_Pause					= 1<<12;
	};
	
	//-----------------------------------------------------------------------------
	//
	//							Interfaces
	//
	//-----------------------------------------------------------------------------
	public interface IExtTransportListener
	{
		/**
		 * Reached from the cb*ExtTransportCallback methods, which pass the channel id, buffer and
		 * length from native code through unchanged.
		 */
		void onExtTransportListener(int ChannelId, byte pData[], int dataLen);
	};
	
	/**
	 * Receives per-channel user data from the send/play user-data callbacks, with the native
	 * buffer and length passed through.
	 */
	public interface IUserDataCallback
	{
		void onUserDataCallback(int ChannelId, byte pData[], int dataLen);
	};
		
	/**
	 * Receives per-channel display data from cbonGroupVideoDataCallback.
	 */
	public interface IGroupVideoDisplayListener
	{
		void onGroupVideoDisplayListener(int ChannelId, byte pData[], int dataLen);
	};
		
	/**
	 * Gets a boolean that cbonGroupAudioVADCallback converts from a native int. It takes no
	 * channel id, because the group VAD event has none.
	 */
	public interface IGroupAudioVADListener
	{
		void onGroupAudioVADListener(boolean isVoice);
	};
	
	/**
	 * The type argument is forwarded from native code as is, letting one listener tell kinds of
	 * data apart.
	 */
	public interface IMediaRxDataCallback
	{
		void onRxDataCallback(int ChannelId, int type, byte pData[], int dataLen);
	};
	
	//-----------------------------------------------------------------------------
	//
	//						Private Variables
	//
	//-----------------------------------------------------------------------------
	private static NableMediaEngine _singleton = null;

	// DTMF
	public static NableMediaEngine_Audio.IDTMFDetectListener[] m_dtmfListener				= new NableMediaEngine_Audio.IDTMFDetectListener[MAX_CHANNELID];

	// Audio External Transport
	public static NableMediaEngine.IExtTransportListener[] m_audioRTPListener			= new NableMediaEngine.IExtTransportListener[MAX_CHANNELID];
	/**
	 * The RTP and RTCP tables are filled separately, so a channel can have an RTP listener without
	 * an RTCP one. A null slot makes the matching callback drop the event.
	 */
	public static NableMediaEngine.IExtTransportListener[] m_audioRTCPListener			= new NableMediaEngine.IExtTransportListener[MAX_CHANNELID];

	// Video External Transport
	public static NableMediaEngine.IExtTransportListener[] m_videoRTPListener			= new NableMediaEngine.IExtTransportListener[MAX_CHANNELID];
	/**
	 * Video counterparts of the audio transport tables, also indexed by channel id.
	 */
	public static NableMediaEngine.IExtTransportListener[] m_videoRTCPListener			= new NableMediaEngine.IExtTransportListener[MAX_CHANNELID];

	// Audio Send/Play UserCallback/File
	public static NableMediaEngine.IUserDataCallback[] m_audioSendUserCallback			= new NableMediaEngine.IUserDataCallback[MAX_CHANNELID];
	/**
	 * Play-side user-data listeners per channel. They sit apart from the send-side table so each
	 * direction can be set or cleared on its own.
	 */
	public static NableMediaEngine.IUserDataCallback[] m_audioPlayUserCallback			= new NableMediaEngine.IUserDataCallback[MAX_CHANNELID];
	/**
	 * End-of-file listeners for the send and play user files. They are reached through
	 * cbonSendUserEndoffile and cbonPlayUserEndoffile, which pass only the channel id.
	 */
	public static NableMediaEngine_Audio.IUserDateFileEOFListener[] m_audioSendUserEOFCallback		= new NableMediaEngine_Audio.IUserDateFileEOFListener[MAX_CHANNELID];
	public static NableMediaEngine_Audio.IUserDateFileEOFListener[] m_audioPlayUserEOFCallback			= new NableMediaEngine_Audio.IUserDateFileEOFListener[MAX_CHANNELID];

	// Video Send/Play UserCallback
	public static NableMediaEngine.IUserDataCallback[] m_videoSendUserCallback			= new NableMediaEngine.IUserDataCallback[MAX_CHANNELID];
	/**
	 * Video play-side user-data listeners. Unlike audio, video has no end-of-file table here.
	 */
	public static NableMediaEngine.IUserDataCallback[] m_videoPlayUserCallback			= new NableMediaEngine.IUserDataCallback[MAX_CHANNELID];

	// Group Audio External Transport
	public static NableMediaEngine.IExtTransportListener m_groupaudioRTPListener		= null;

	// Group Video External Transport
	public static NableMediaEngine.IExtTransportListener m_groupvideoRTPListener		= null;
	/**
	 * The group audio and video transport listeners are single fields shared by all channels.
	 * Group video display, by contrast, keeps one listener per receiving channel id.
	 */
	public static NableMediaEngine.IGroupVideoDisplayListener[] m_videoRxDisplayListener= new NableMediaEngine.IGroupVideoDisplayListener[MAX_CHANNELID];
	/**
	 * Single listener for group voice activity; it has no per-channel slot.
	 */
	public static NableMediaEngine.IGroupAudioVADListener m_groupaudioVADListener		= null;
	
	// Data Callback
	public static NableMediaEngine.IMediaRxDataCallback[] m_audioRxDataCallback			= new NableMediaEngine.IMediaRxDataCallback[MAX_CHANNELID];
	/**
	 * Per-channel receive-data listeners for video, matching the audio table above.
	 */
	public static NableMediaEngine.IMediaRxDataCallback[] m_videoRxDataCallback			= new NableMediaEngine.IMediaRxDataCallback[MAX_CHANNELID];

	
	//-----------------------------------------------------------------------------
	//
	//							Public Functions
	//
	//-----------------------------------------------------------------------------
	// Singleton
	public static synchronized NableMediaEngine getSingleton() {
		// The static synchronized method locks the class, so concurrent first calls create only
		// one instance. Every callback calls this method too, so each native callback briefly
		// takes the class lock.
		if ( _singleton == null ) {
			_singleton = new NableMediaEngine();
		}			
		return _singleton;
	}
	
	//-----------------------------------------------------------------------------
	//
	//						Constructors/Destructors
	//
	//-----------------------------------------------------------------------------
	private NableMediaEngine()
	{
		// A caught exception is only logged. Construction still completes, and the instance is
		// stored as the singleton.
		try {
			System.loadLibrary("NableMediaEngine");
		} catch (Exception E) {
			Log.e(_tag, E.toString());
		}
	}
	
	//-----------------------------------------------------------------------------
	//
	//							Native methods
	//
	//-----------------------------------------------------------------------------
	private static String fnGetAndroidModel() {
		// Returns the device model string. Being private static, it can be reached from native
		// code through JNI.
		return Build.MODEL;
	}
	
	private static String fnGetAndroidBrand() {
		// Lowercased with the default locale, so the brand string is already normalised when
		// native code compares it.
		return Build.BRAND.toLowerCase();
	}
	
	/**
	 * Instance methods lock the singleton, not the class, so these wrappers do not contend with
	 * getSingleton's lock. Only one thread at a time runs any of them.
	 */
	public synchronized void setLog(int logLevel, String fileName)
	{
		try {
			// The call is logged at debug level before reaching native code, so the attempt
			// appears even if the native call throws.
			Log.d(_tag, "[API Call] setLog, level = " + logLevel + ", file = " + fileName);
			nMediaSetLog(logLevel, fileName);
		} catch (Exception E) {
			Log.e(_tag, E.toString());
		}
	}
	private native static void nMediaSetLog(int logLevel, String fileName);
	
	/**
	 * Both paths go to native code unchanged. The method returns false when the native call
	 * throws, as well as when it reports failure.
	 */
	public synchronized boolean compressLog(String srcZipFilePath, String dstTxtFilePath)
	{
		boolean b = false;
		try {
			b = nMediaCompressLog(srcZipFilePath, dstTxtFilePath);
		} catch (Exception E) {
			Log.e(_tag, E.toString());
		}
		return b;
	}
	private native static boolean nMediaCompressLog(String srcZipFilePath, String dstTxtFilePath);

	/**
	 * Returns false when the native call throws, so a thrown exception and a refused property look
	 * the same to callers.
	 */
	public synchronized boolean setProperty(int id, long value)
	{
		boolean b = false;
		try {
			b = nMediaSetProperty(id, value);
		} catch (Exception E) {
			Log.e(_tag, E.toString());
		}
		return b;
	}
	private native static boolean nMediaSetProperty(int id, long value);

	/**
	 * The result starts at -1 and stays there if the native call throws. A property whose real
	 * value is -1 cannot be told apart from that failure.
	 */
	public synchronized long getProperty(int id)
	{
		long b = -1;
		try {
			b = nMediaGetProperty(id);
		} catch (Exception E) {
			Log.e(_tag, E.toString());
		}
		return b;
	}
	private native static long nMediaGetProperty(int id);

	/**
	 * Returns false on a thrown exception as well as on native failure.
	 */
	public synchronized boolean createEngine()
	{
		boolean b = false;
		try {
			b = nMediaCreateEngine();
		} catch (Exception E) {
			Log.e(_tag, E.toString());
		}
		return b;
	}
	private native static boolean nMediaCreateEngine();
	
	/**
	 * Tears down the native engine. The Java singleton and all listener tables stay as they are,
	 * so slots set earlier still receive events if native code calls back later.
	 */
	public synchronized boolean destroyEngine()
	{
		boolean b = false;
		try {
			b = nMediaDestroyEngine();
		} catch (Exception E) {
			Log.e(_tag, E.toString());
		}
		return b;
	}
	private native static boolean nMediaDestroyEngine();
	
	//-----------------------------------------------------------------------------
	//
	//			   Private CallBack methods (Called from Native Code!)
	//
	//-----------------------------------------------------------------------------
	private static void cbonReceiveDTMF(int channelId, int digit) {
		// Static fields are read through the singleton expression, which returns the same shared
		// arrays. The channel id is used as a raw index, and a null slot means the digit is
		// dropped without notice.
		if(NableMediaEngine.getSingleton().m_dtmfListener[channelId] != null) {
			NableMediaEngine.getSingleton().m_dtmfListener[channelId].onReceiveDTMF(channelId, digit);
		}
	}
	
	/**
	 * The same lookup-and-forward pattern as the DTMF callback, using the audio RTP table.
	 */
	private static void cbonAudioRTPExtTransportCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_audioRTPListener[channelId] != null) {
			NableMediaEngine.getSingleton().m_audioRTPListener[channelId].onExtTransportListener(channelId, b, len);
		}
	}
	
	/**
	 * Looks up the audio RTCP table only; an RTP listener on the same channel does not receive
	 * these packets.
	 */
	private static void cbonAudioRTCPExtTransportCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_audioRTCPListener[channelId] != null) {
			NableMediaEngine.getSingleton().m_audioRTCPListener[channelId].onExtTransportListener(channelId, b, len);
		}
	}
	
	/**
	 * Video RTP packets go only to the video table, separate from audio even for the same channel
	 * id.
	 */
	private static void cbonVideoRTPExtTransportCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_videoRTPListener[channelId] != null) {
			NableMediaEngine.getSingleton().m_videoRTPListener[channelId].onExtTransportListener(channelId, b, len);
		}
	}
	
	/**
	 * Looks up the video RTCP table, so RTCP packets never reach a video RTP listener.
	 */
	private static void cbonVideoRTCPExtTransportCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_videoRTCPListener[channelId] != null) {
			NableMediaEngine.getSingleton().m_videoRTCPListener[channelId].onExtTransportListener(channelId, b, len);
		}
	}
	
	/**
	 * Forwards outgoing audio user data for the channel, or drops it if the slot is null.
	 */
	private static void cbonAudioSendUserDataCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_audioSendUserCallback[channelId] != null) {
			NableMediaEngine.getSingleton().m_audioSendUserCallback[channelId].onUserDataCallback(channelId, b, len);
		}
	}
	
	/**
	 * Play-side counterpart, using m_audioPlayUserCallback.
	 */
	private static void cbonAudioPlayUserDataCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_audioPlayUserCallback[channelId] != null) {
			NableMediaEngine.getSingleton().m_audioPlayUserCallback[channelId].onUserDataCallback(channelId, b, len);
		}
	}
	
	/**
	 * Forwards video send user data from its own per-channel table.
	 */
	private static void cbonVideoSendUserDataCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_videoSendUserCallback[channelId] != null) {
			NableMediaEngine.getSingleton().m_videoSendUserCallback[channelId].onUserDataCallback(channelId, b, len);
		}
	}
	
	/**
	 * Video play user data goes to its own table; nothing is forwarded when the slot is empty.
	 */
	private static void cbonVideoPlayUserDataCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_videoPlayUserCallback[channelId] != null) {
			NableMediaEngine.getSingleton().m_videoPlayUserCallback[channelId].onUserDataCallback(channelId, b, len);
		}
	}
	
	/**
	 * Only the channel id is passed, because end of file carries no data.
	 */
	private static void cbonSendUserEndoffile(int channelId) {
		if(NableMediaEngine.getSingleton().m_audioSendUserEOFCallback[channelId] != null) {
			NableMediaEngine.getSingleton().m_audioSendUserEOFCallback[channelId].onUserEndoffile(channelId);
		}
	}
	
	/**
	 * Uses the play-side end-of-file table, independent of the send side.
	 */
	private static void cbonPlayUserEndoffile(int channelId) {
		if(NableMediaEngine.getSingleton().m_audioPlayUserEOFCallback[channelId] != null) {
			NableMediaEngine.getSingleton().m_audioPlayUserEOFCallback[channelId].onUserEndoffile(channelId);
		}
	}
	
	/**
	 * The channel id is forwarded but not used for lookup. Every channel's group audio packets go
	 * to the one shared listener.
	 */
	private static void cbonGroupAudioRTPExtTransportCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_groupaudioRTPListener != null) {
			NableMediaEngine.getSingleton().m_groupaudioRTPListener.onExtTransportListener(channelId, b, len);
		}
	}
	
	/**
	 * Group video packets likewise all reach the single shared listener, whatever the channel.
	 */
	private static void cbonGroupVideoRTPExtTransportCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_groupvideoRTPListener != null) {
			NableMediaEngine.getSingleton().m_groupvideoRTPListener.onExtTransportListener(channelId, b, len);
		}
	}
	
	/**
	 * Unlike group transport, display data is routed per channel through m_videoRxDisplayListener.
	 */
	private static void cbonGroupVideoDataCallback(int channelId, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_videoRxDisplayListener[channelId] != null) {
			NableMediaEngine.getSingleton().m_videoRxDisplayListener[channelId].onGroupVideoDisplayListener(channelId, b, len);
		}
	}
	
	/**
	 * Any nonzero value counts as voice: 2 gives true and 0 gives false. The listener is called
	 * for both, not only when voice starts.
	 */
	private static void cbonGroupAudioVADCallback(int vad) {
		boolean b_vad = false;
		if(vad != 0)
			b_vad = true;
		if(NableMediaEngine.getSingleton().m_groupaudioVADListener != null) {
			NableMediaEngine.getSingleton().m_groupaudioVADListener.onGroupAudioVADListener(b_vad);
		}
	}
	
	/**
	 * The type argument from native code is passed through to the channel's listener unchanged.
	 */
	private static void cbonAudioRxDataCallback(int channelId, int type, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_audioRxDataCallback[channelId] != null) {
			NableMediaEngine.getSingleton().m_audioRxDataCallback[channelId].onRxDataCallback(channelId, type, b, len);
		}
	}
	
	/**
	 * Video counterpart, routed through m_videoRxDataCallback.
	 */
	private static void cbonVideoRxDataCallback(int channelId, int type, byte b[], int len) {
		if(NableMediaEngine.getSingleton().m_videoRxDataCallback[channelId] != null) {
			NableMediaEngine.getSingleton().m_videoRxDataCallback[channelId].onRxDataCallback(channelId, type, b, len);
		}
	}
	
	//-----------------------------------------------------------------------------
	//
	//				Protected Native methods (used by Audio/Video classes)
	//
	//-----------------------------------------------------------------------------
	// Codec / Camera
	protected native static int nGetVideoCodecCount();
	/**
	 * Each codec family has a count native and a by-index name native, letting callers list codec
	 * names.
	 */
	protected native static String nGetVideoCodecName(int index);
	/**
	 * Audio codec count; pairs with the name lookup below it.
	 */
	protected native static int nMediaGetAudioCodecCnt();
	protected native static String nMediaGetAudioCodecName(int index);
	protected native static int nMediaGetCamera();
	protected native static int nMediaGetCameraCnt();
	/**
	 * The camera id is chosen with this; the get natives report the current id and the count.
	 */
	protected native static boolean nMediaSetCamera(int cameraId);

	// Create / Destroy
	protected native static int nMediaCreateAudio();
	/**
	 * Channel-creating natives return an int, while the single group objects are created with a
	 * boolean result. That is why the group destroy natives take no channel id.
	 */
	protected native static boolean nMediaCreateGroupAudio();
	/**
	 * Returns an int for each group audio receive channel created.
	 */
	protected native static int nMediaCreateGroupAudioRx();
	protected native static boolean nMediaCreateGroupVideo();
	protected native static int nMediaCreateGroupVideoRx();
	/**
	 * Returns an int like nMediaCreateAudio. The destroy natives below take such an int back as
	 * channelId.
	 */
	protected native static int nMediaCreateVideo();
	protected native static boolean nMediaDestroyAudio(int channelId);
	protected native static boolean nMediaDestroyGroupAudio();
	/**
	 * Receive-side group channels are destroyed one by one by id, unlike the group object itself.
	 */
	protected native static boolean nMediaDestroyGroupAudioRx(int channelId);
	protected native static boolean nMediaDestroyGroupVideo();
	protected native static boolean nMediaDestroyGroupVideoRx(int channelId);
	protected native static boolean nMediaDestroyVideo(int channelId);

	// Audio
	protected native static boolean nMediaDumpAudio(int channelId, String fileName);
	/**
	 * Returns a bit set tested with the ChannelState values.
	 */
	protected native static int nMediaGetAudioChannelState(int channelId);
	protected native static long nMediaGetAudioProperty(int channelId, int id);
	protected native static int nMediaGetAudioRTCPStatistics(int channelId, int type);
	protected native static int nMediaGetAudioRTPStatistics(int channelId, int type);
	protected native static boolean nMediaPauseAudioRx(int channelId);
	protected native static boolean nMediaPauseAudioTx(int channelId);
	protected native static boolean nMediaPutAudioData(int channelId, int type, byte pData[], int dataLen);
	protected native static boolean nMediaResumeAudioRx(int channelId);
	protected native static boolean nMediaResumeAudioTx(int channelId);
	protected native static boolean nMediaSendDTMF(int channelId, int digit);
	/**
	 * Takes no Java object. The listener must be stored in m_audioRTPListener or
	 * m_audioRTCPListener for the callbacks to reach it.
	 */
	protected native static boolean nMediaSetAudioExtTransportListener(int channelId);
	protected native static boolean nMediaSetAudioKeepAlive(int channelId, boolean enable, int interval);
	/**
	 * Returns void, so a bad negotiation setting produces no result here.
	 */
	protected native static void nMediaSetAudioNegoInfo(int channelId, int ipVersion, int codec, int payloadType, int localPort, int remotePort,
			String localAddress, String remoteAddress, int dtmfPayloadType, int ptime, boolean rtcpMux, boolean enableRtcp);
	protected native static boolean nMediaSetAudioPath(int path);
	protected native static boolean nMediaSetAudioProperty(int channelId, int id, long value);
	protected native static boolean nMediaSetAudioRTCPSend(int channelId, boolean enable);
	/**
	 * Keys cross as Strings, and the algorithm is an SRTPAlgorithm value.
	 */
	protected native static boolean nMediaSetAudioSecurity(int channelId, int algorithm, boolean encryptRtp, boolean encryptRtcp, String txKey, String rxKey);
	/**
	 * The option value travels as raw bytes with an explicit length, and the option is a
	 * SocketOption value.
	 */
	protected native static boolean nMediaSetAudioSocketOption(int channelId, int protocol, int option, byte value[], int valueLen);
	/**
	 * Only turns on native delivery. The listener itself must be placed in
	 * m_dtmfListener[channelId].
	 */
	protected native static boolean nMediaSetDTMFListener(int channelId);
	protected native static boolean nMediaSetMute(int channelId, boolean mute);
	protected native static boolean nMediaSetVADMode(int channelId, int mode, int level);
	protected native static boolean nMediaStartAudio(int channelId);
	protected native static boolean nMediaStartAudioPlayUserCallback(int channelId);
	/**
	 * The user-file natives take a format and a loop flag, and end of file arrives through the EOF
	 * listener tables.
	 */
	protected native static boolean nMediaStartAudioPlayUserFile(int channelId, String fileName, int format, boolean loop);
	protected native static boolean nMediaStartAudioRx(int channelId);
	/**
	 * The type given here may come back as the type argument of cbonAudioRxDataCallback.
	 */
	protected native static boolean nMediaStartAudioRxDataCallback(int channelId, int type);
	protected native static boolean nMediaStartAudioSendUserCallback(int channelId);
	protected native static boolean nMediaStartAudioSendUserFile(int channelId, String fileName, int format, boolean loop);
	protected native static boolean nMediaStartAudioTx(int channelId);
	protected native static boolean nMediaStopAudio(int channelId);
	protected native static boolean nMediaStopAudioPlayUserCallback(int channelId);
	protected native static boolean nMediaStopAudioPlayUserFile(int channelId);
	protected native static boolean nMediaStopAudioRx(int channelId);
	protected native static boolean nMediaStopAudioRxDataCallback(int channelId);
	protected native static boolean nMediaStopAudioSendUserCallback(int channelId);
	protected native static boolean nMediaStopAudioSendUserFile(int channelId);
	protected native static boolean nMediaStopAudioTx(int channelId);
	/**
	 * The values array travels with an explicit count, so fewer entries than the array holds can
	 * be passed.
	 */
	protected native static boolean nMediaTuneAudio(int channelId, int type, int values[], int count);
	protected native static boolean nMediastartAudioRecord(int channelId, String fileName, int format);
	protected native static boolean nMediastopAudioRecord(int channelId);

	// Group Audio
	protected native static int nMediaGetGroupAudioChannelState(int channelId);
	/**
	 * Group property and statistics natives take a channel id, while the Tx controls below take
	 * none.
	 */
	protected native static long nMediaGetGroupAudioProperty(int channelId, int id);
	protected native static int nMediaGetGroupAudioRTCPStatistics(int channelId, int type);
	protected native static boolean nMediaPauseGroupAudioRx(int channelId);
	/**
	 * Group transmit is one stream, so pause and resume take no channel id.
	 */
	protected native static boolean nMediaPauseGroupAudioTx();
	/**
	 * Puts data into a group channel with no type argument, unlike nMediaPutAudioData.
	 */
	protected native static boolean nMediaPutGroupAudioData(int channelId, byte pData[], int dataLen);
	protected native static boolean nMediaResumeGroupAudioRx(int channelId);
	protected native static boolean nMediaResumeGroupAudioTx();
	/**
	 * Turns on group transport delivery to the single m_groupaudioRTPListener field.
	 */
	protected native static boolean nMediaSetGroupAudioExtTransportListener();
	protected native static boolean nMediaSetGroupAudioMute(boolean mute);
	/**
	 * Group negotiation carries only IP version, codec and payload type.
	 */
	protected native static void nMediaSetGroupAudioNegoInfo(int ipVersion, int codec, int payloadType);
	protected native static boolean nMediaSetGroupAudioProperty(int channelId, int id, long value);
	/**
	 * Enable is passed as an int rather than a boolean.
	 */
	protected native static boolean nMediaSetGroupAudioVADListener(int enable);
	protected native static boolean nMediaStartGroupAudioRx(int channelId);
	protected native static boolean nMediaStartGroupAudioTx();
	protected native static boolean nMediaStopGroupAudioRx(int channelId);
	protected native static boolean nMediaStopGroupAudioTx();

	// Video
	protected native static int nMediaGetVideoChannelState(int channelId);
	/**
	 * Video per-channel property, statistics and state natives mirror the audio set.
	 */
	protected native static long nMediaGetVideoProperty(int channelId, int id);
	protected native static int nMediaGetVideoRTCPStatistics(int channelId, int type);
	protected native static int nMediaGetVideoRTPStatistics(int channelId, int type);
	protected native static boolean nMediaPauseVideoRx(int channelId);
	protected native static boolean nMediaPauseVideoTx(int channelId);
	/**
	 * Takes a type argument, like the audio put native.
	 */
	protected native static boolean nMediaPutVideoData(int channelId, int type, byte pData[], int dataLen);
	protected native static boolean nMediaResumeVideoRx(int channelId);
	protected native static boolean nMediaResumeVideoTx(int channelId);
	/**
	 * The listener must be stored in m_videoRTPListener or m_videoRTCPListener.
	 */
	protected native static boolean nMediaSetVideoExtTransportListener(int channelId);
	protected native static boolean nMediaSetVideoKeepAlive(int channelId, boolean enable, int interval);
	/**
	 * The parameter order differs from the audio negotiation: addresses come before ports here.
	 */
	protected native static void nMediaSetVideoNegoInfo(int channelId, int ipVersion, int codec, int payloadType, int width, int height, int frameRate, int bitRate,
			String localAddress, String remoteAddress, int localPort, int remotePort, boolean rtcpMux, boolean enableRtcp);
	protected native static boolean nMediaSetVideoProperty(int channelId, int id, long value);
	protected native static boolean nMediaSetVideoRTCPSend(int channelId, boolean enable);
	protected native static boolean nMediaSetVideoSecurity(int channelId, int algorithm, boolean encryptRtp, boolean encryptRtcp, String txKey, String rxKey);
	protected native static boolean nMediaSetVideoSocketOption(int channelId, int protocol, int option, byte value[], int valueLen);
	protected native static boolean nMediaStartVideo(int channelId);
	protected native static boolean nMediaStartVideoRx(int channelId);
	/**
	 * Pairs with cbonVideoRxDataCallback and m_videoRxDataCallback.
	 */
	protected native static boolean nMediaStartVideoRxDataCallback(int channelId, int type);
	protected native static boolean nMediaStartVideoTx(int channelId);
	protected native static boolean nMediaStopVideo(int channelId);
	protected native static boolean nMediaStopVideoRx(int channelId);
	protected native static boolean nMediaStopVideoRxDataCallback(int channelId);
	protected native static boolean nMediaStopVideoTx(int channelId);

	// Group Video
	protected native static int nMediaGetGroupVideoChannelState(int channelId);
	/**
	 * Group video property and statistics are read per receiving channel id.
	 */
	protected native static long nMediaGetGroupVideoProperty(int channelId, int id);
	protected native static int nMediaGetGroupVideoRTCPStatistics(int channelId, int type);
	/**
	 * Takes no channel id and acts on the single group video transmit stream.
	 */
	protected native static boolean nMediaGroupVideoSendIntraFrame();
	protected native static boolean nMediaPauseGroupVideoRx(int channelId);
	protected native static boolean nMediaPauseGroupVideoTx();
	/**
	 * Group video data is put by channel id, again with no type argument.
	 */
	protected native static boolean nMediaPutGroupVideoData(int channelId, byte pData[], int dataLen);
	protected native static boolean nMediaResumeGroupVideoRx(int channelId);
	protected native static boolean nMediaResumeGroupVideoTx();
	/**
	 * Per channel, matching the m_videoRxDisplayListener table.
	 */
	protected native static boolean nMediaSetGroupVideoDisplayListener(int channelId);
	/**
	 * Turns on delivery to the single m_groupvideoRTPListener field.
	 */
	protected native static boolean nMediaSetGroupVideoExtTransportListener();
	/**
	 * Adds width, height and frame rate to the group audio negotiation fields.
	 */
	protected native static void nMediaSetGroupVideoNegoInfo(int ipVersion, int codec, int payloadType, int width, int height, int frameRate);
	protected native static boolean nMediaSetGroupVideoProperty(int channelId, int id, long value);
	protected native static boolean nMediaStartGroupVideoRx(int channelId);
	/**
	 * Transmit start and stop take no channel id, while the receive natives each name one.
	 */
	protected native static boolean nMediaStartGroupVideoTx();
	protected native static boolean nMediaStopGroupVideoRx(int channelId);
	protected native static boolean nMediaStopGroupVideoTx();
}
