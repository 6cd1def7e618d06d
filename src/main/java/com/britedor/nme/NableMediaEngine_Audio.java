package com.britedor.nme;

import android.util.Log;

/**
 * Every instance method is synchronized on the single instance, so calls through this wrapper
 * never overlap.
 */
public class NableMediaEngine_Audio
{
	// Singleton instance
	private static NableMediaEngine_Audio _singleton = null;

	private static String _tag = "NME_AUDIO";

	/**
	 * Get singleton instance
	 */
	public static synchronized NableMediaEngine_Audio getSingleton()
	{
		// Because the method is static synchronized, concurrent first calls still build only one
		// instance.
		if (null == _singleton)
		{
			_singleton = new NableMediaEngine_Audio();
		}
		return _singleton;
	}

	/**
	 * Ctor
	 */
	private NableMediaEngine_Audio()
	{
		// Make sure the media engine singleton exists
		NableMediaEngine.getSingleton();
	}

	// Audio Codec
	public static class Codec
	{
		/**
		 * These values are passed unchanged as nCodec. The fields are not final, so reassigning
		 * one changes what every later caller sends.
		 */
		public static int G711U = 0;	// mu law
		public static int G711A = 1;	// a law
		public static int G729 = 2;
		public static int ILBC = 3;
		public static int AMRNB_OA = 4;
		public static int AMRWB_OA = 5;
		public static int AMRNB_BE = 6;
		public static int AMRWB_BE = 7;
		public static int SPEEXNB = 8;
		public static int SPEEXWB = 9;
		public static int SPEEXSWB = 10;
		public static int OPUSNB = 11;
		public static int OPUSWB = 12;
		public static int EVSNB = 13;
		public static int EVSWB = 14;
	}

	// DTMF key values
	public static class DTMF
	{
		/**
		 * Digits map to their own value, and *, #, A to D follow as 10 to 15. sendDTMF passes the
		 * value unchanged.
		 */
		public static int Key0 = 0;
		public static int Key1 = 1;
		public static int Key2 = 2;
		public static int Key3 = 3;
		public static int Key4 = 4;
		public static int Key5 = 5;
		public static int Key6 = 6;
		public static int Key7 = 7;
		public static int Key8 = 8;
		public static int Key9 = 9;
		public static int KeyStar = 10;		// *
		public static int KeyPound = 11;	// #
		public static int KeyA = 12;		// A
		public static int KeyB = 13;		// B
		public static int KeyC = 14;		// C
		public static int KeyD = 15;		// D
	}

	// DTMF detect callback receiver
	public interface IDTMFDetectListener
	{
		/**
		 * Kept per channel in NableMediaEngine.m_dtmfListener. setDTMFListener sets it and
		 * destroyChannel clears it.
		 */
		public void onReceiveDTMF(int dtmfChannelID, int nDTMFID);
	};

	// End-of-file callback receiver to notify file sending or playing done
	public interface IUserDateFileEOFListener
	{
		/**
		 * Kept per channel in m_audioSendUserEOFCallback or m_audioPlayUserEOFCallback, depending
		 * on whether the file is sent or played.
		 */
		public void onUserEndoffile(int uuFileStrmChannelId);
	};

	// File format for file sending or file recording
	public static class UserFileFormat
	{
		/**
		 * Passed unchanged as nFormat to the start-sending and start-playing file calls.
		 */
		public static int Wav = 0;
	}

	/**
	 * Create audio channel
	 * 
	 * @return : Channel ID, -1 on failure
	 */
	public synchronized int createChannel()
	{
		// -1 is returned only when the native create throws. Otherwise the value from
		// nMediaCreateAudio is returned as is.
		int ret = -1;
		try
		{
			ret = NableMediaEngine.nMediaCreateAudio();
		}
		catch (Exception e)
		{
			// Only Exception is caught, so an Error thrown by the call still propagates. Every
			// method in this class follows the same pattern: it logs, then returns its failure
			// default.
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Destroy audio channel
	 * 
	 * @param nChannelID : id of audio channel returned by createChannel.
	 */
	public synchronized boolean destroyChannel(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaDestroyAudio(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		
		// Listener slots are cleared for IDs from 0 to MAX_CHANNELID - 1. They are cleared
		// whether the native destroy returned false or threw, so the Java side always drops its
		// callbacks for the channel.
		if (nChannelID >= 0 && nChannelID < NableMediaEngine.MAX_CHANNELID)
		{
			NableMediaEngine.m_dtmfListener[nChannelID]				= null;
			NableMediaEngine.m_audioRTPListener[nChannelID]			= null;
			NableMediaEngine.m_audioRTCPListener[nChannelID]		= null;
			NableMediaEngine.m_audioSendUserCallback[nChannelID]	= null;
			NableMediaEngine.m_audioPlayUserCallback[nChannelID]	= null;
			NableMediaEngine.m_audioSendUserEOFCallback[nChannelID]	= null;	
			NableMediaEngine.m_audioPlayUserEOFCallback[nChannelID]	= null;
			NableMediaEngine.m_audioRxDataCallback[nChannelID]		= null;
		}

		return ret;
	}

	/**
	 * Set negotiation info
	 * 
	 * @param nChannelID :	Channel ID of audio channel
	 * @param nCodec :		Codec ID, refer to Codec
	 * @param nPayload :	Payload type of audio codec
	 * @param nPtime :		Packet time in milliseconds, e.g. 20ms, 30ms, etc.
	 * @param nDTMFPayload:	Payload type of DTMF
	 * @param nRtcpInter :	RTCP interval time
	 * @param nLocalIp :	Local IPv4 address, e.g. 0xC0A8010A = "192.168.1.10"
	 * @param nRemoteIp :	Remote IPv4 address, e.g. 0xC0A80114 = "192.168.1.20"
	 * @param nLocalPort :	Local RTP port
	 * @param nRemotePort :	Remote RTP port
	 * @param bSendEnable :	Enable sending over RTP for this channel
	 * @param bRecvEnable :	Enable receiving over RTP for this channel
	 */
	public synchronized void setNegoInfo
	(
		int		nChannelID, 	
		int		nCodec,			 
		int		nPayload,		
		int		nPtime,			
		int		nDTMFPayload,	
		int		nRtcpInter,		
		int		nLocalIp,		
		int		nRemoteIp,		
		int		nLocalPort,		
		int		nRemotePort,	
		boolean	bSendEnable,	
		boolean	bRecvEnable
	)
	{
		// Both addresses are converted before the try, so an exception from the conversion is not
		// covered by the catch and reaches the caller.
		String strLocalIp	= Utility.intIpToStringIp(nLocalIp);
		String strRemoteIp	= Utility.intIpToStringIp(nRemoteIp);
		try
		{
			NableMediaEngine.nMediaSetAudioNegoInfo
			(
				nChannelID,
				nCodec,
				nPayload,
				nPtime,
				nDTMFPayload,
				nRtcpInter,
				strLocalIp,
				strRemoteIp,
				nLocalPort,
				nRemotePort,
				bSendEnable,
				bRecvEnable
			);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
	}

	/**
	 * Set negotiation info
	 * 
	 * @param nChannelID : Channel ID of audio channel
	 * @param nCodec:		Codec ID, refer to Codec
	 * @param nPayload :	Payload type of audio codec
	 * @param nPtime :		Packet time in milliseconds, e.g. 20ms, 30ms, etc.
	 * @param nDTMFPayload:	Payload type of DTMF
	 * @param nRtcpInter :	RTCP interval time
	 * @param strLocalIp :	IPv4 address
	 * @param strRemoteIp :	IPv4 address
	 * @param nLocalPort :	Local RTP port
	 * @param nRemotePort :	Remote RTP port
	 * @param bSendEnable :	Enable sending over RTP for this channel
	 * @param bRecvEnable :	Enable receiving over RTP for this channel
	 */
	public synchronized void setNegoInfo
	(
		int		nChannelID, 	
		int		nCodec,			 
		int		nPayload,		
		int		nPtime,			
		int		nDTMFPayload,	
		int		nRtcpInter,		
		String	strLocalIp,
		String	strRemoteIp,		
		int		nLocalPort,		
		int		nRemotePort,	
		boolean	bSendEnable,	
		boolean	bRecvEnable
	)
	{
		try
		{
			// The int-address overload converts its addresses and then makes this same native
			// call.
			NableMediaEngine.nMediaSetAudioNegoInfo
			(
				nChannelID,
				nCodec,
				nPayload,
				nPtime,
				nDTMFPayload,
				nRtcpInter,
				strLocalIp,
				strRemoteIp,
				nLocalPort,
				nRemotePort,
				bSendEnable,
				bRecvEnable
			);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
	}

	/**
	 * Encrypt RTP/RTCP with SRTP.
	 * 
	 * @param nChannelID : Channel ID of audio channel
	 * @param nSecurityType : Security key type
	 * @param bDisableEncrypt : Disable SRTP
	 * @param bDisableAuth : Disable SRTP Authentication
	 * @param pMaster : SRTP Master key
	 * @param pSalt : SRTP Master salt
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean setSecurity(int nChannelID, int nSecurityType, boolean bDisableEncrypt, boolean bDisableAuth, String pMaster, String pSalt)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaSetAudioSecurity(nChannelID, nSecurityType, bDisableEncrypt, bDisableAuth, pMaster, pSalt);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Start sending and receiving data on this channel
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return Return value, true for success, false for failure
	 */
	public synchronized boolean startChannel(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStartAudio(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Start sending data on this channel
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return Return value, true for success, false for failure
	 */
	public synchronized boolean startChannelTx(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStartAudioTx(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Start receiving data on this channel
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return Return value, true for success, false for failure
	 */
	public synchronized boolean startChannelRx(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStartAudioRx(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Stop channel
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean stopChannel(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStopAudio(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Stop sending data on this channel
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean stopChannelTx(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStopAudioTx(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Stop receiving data on this channel
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean stopChannelRx(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStopAudioRx(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Pause sending data on this channel.
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean pauseChannelTx(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaPauseAudioTx(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Pause receiving data on this channel.
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean pauseChannelRx(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaPauseAudioRx(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Resume sending data on this voice channel.
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean resumeChannelTx(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaResumeAudioTx(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Resume receiving data on this voice channel.
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean resumeChannelRx(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaResumeAudioRx(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Dump received audio data.
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @param strFilePath : Dump file path
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean dumpChannel(int nChannelID, String strFilePath)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaDumpAudio(nChannelID, strFilePath);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}

		return ret;
	}

	/**
	 * Capture audio data to file.
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @param strFile : Wav format record file name
	 * @param nWavFmt : Wav format
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean startRecord(int nChannelID, String strFile, int nWavFmt)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediastartAudioRecord(nChannelID, strFile, nWavFmt);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Stop capturing audio data to file
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean stopRecord(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediastopAudioRecord(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Send DTMF
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @param DTMF :	key index, refer to DTMF
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean sendDTMF(int nChannelID, int DTMF)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaSendDTMF(nChannelID, DTMF);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Set VAD mode
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @param nVadMode : VAD mode
	 * @param nVadLevel : VAD level
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean setVADMode(int nChannelID, int nVadMode, int nVadLevel)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaSetVADMode(nChannelID, nVadMode, nVadLevel);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Set mute status
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @param bEnable : true to mute, false to unmute
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean setMute(int nChannelID, boolean bEnable)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaSetMute(nChannelID, bEnable);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Get DTMF event if you need to handle incoming DTMF.
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @param listener : Callback receiver
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean setDTMFListener(int nChannelID, IDTMFDetectListener listener)
	{
		boolean ret = false;
		// The range checks must come before the array store below, because an out-of-range index
		// would throw ArrayIndexOutOfBoundsException outside the try and escape to the caller.
		if (nChannelID < 0)
		{
			return false;
		}
		if (nChannelID >= NableMediaEngine.MAX_CHANNELID)
		{
			return false;
		}
		try
		{
			ret = NableMediaEngine.nMediaSetDTMFListener(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}

		// The listener is stored even when the native registration returned false or threw.
		// Passing null empties the slot.
		NableMediaEngine.m_dtmfListener[nChannelID] = listener;

		return ret;
	}

	/**
	 * Push audio data for transmission
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @param nPayloadType : Payload type of audio codec
	 * @param pData : Data buffer
	 * @param nLen : Data length
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean putData(int nChannelID, int nPayloadType, byte[] pData, int nLen)
	{
		boolean ret = false;
		try
		{
			// nLen is passed separately from pData and is not checked against pData.length here.
			ret = NableMediaEngine.nMediaPutAudioData(nChannelID, nPayloadType, pData, nLen);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Set external transport
	 * 
	 * @param nChannelID : Id of audio channel returned by createChannel.
	 * @param rtpListener : RTP callback reciever
	 * @param rtcpListener : RTCP callback reciever
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean setExtTransportListener
	(
		int nChannelID, 
		NableMediaEngine.IExtTransportListener rtpListener,
		NableMediaEngine.IExtTransportListener rtcpListener
	)
	{
		boolean ret = false;
		// Same bounds rule as setDTMFListener, checked before the arrays are indexed below.
		if (nChannelID < 0)
		{
			return false;
		}
		if (nChannelID >= NableMediaEngine.MAX_CHANNELID)
		{
			return false;
		}

		try
		{
			ret = NableMediaEngine.nMediaSetAudioExtTransportListener(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}

		// Both slots are overwritten together, even when the native call failed, so passing null
		// for one listener empties that slot.
		NableMediaEngine.m_audioRTPListener[nChannelID]  = rtpListener;
		NableMediaEngine.m_audioRTCPListener[nChannelID] = rtcpListener;

		return ret;
	}

	/**
	 * Get RTCP statistics of the given type, -1 on failure
	 */
	public synchronized int getRTCPStatistics(int nChannelID, int nType)
	{
		int ret = -1;
		try
		{
			ret = NableMediaEngine.nMediaGetAudioRTCPStatistics(nChannelID, nType);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Get RTP statistics of the given type, -1 on failure
	 */
	public synchronized int getRTPStatistics(int nChannelID, int nType)
	{
		int ret = -1;
		try
		{
			ret = NableMediaEngine.nMediaGetAudioRTPStatistics(nChannelID, nType);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Start sending audio from a user file.
	 * 
	 * @param nChannelID	: Channel ID
	 * @param strFileName	: File name
	 * @param nFormat		: File format, refer to UserFileFormat
	 * @param bLoop			: Loop the file
	 * @param listener		: Notify that the file sending is finished
	 * @return 				: Return value, true for success, false for failure
	 */
	public synchronized boolean startSendingUserFile
	(
		int						nChannelID,
		String					strFileName,
		int						nFormat,
		boolean					bLoop,
		IUserDateFileEOFListener listener
	)
	{
		boolean ret = false;
		if (nChannelID < 0 || nChannelID >= NableMediaEngine.MAX_CHANNELID)
			return false;
		try
		{
			ret = NableMediaEngine.nMediaStartAudioSendUserFile(nChannelID, strFileName, nFormat, bLoop);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		
		// The listener is kept even if the start failed. stopSendingUserFile leaves it in place,
		// and only destroyChannel clears it.
		NableMediaEngine.m_audioSendUserEOFCallback[nChannelID] = listener;
		return ret;
	}

	/**
	 * Stop sending the user file.
	 * 
	 * @param nChannelID 	: Channel ID
	 * @return 				: Return value, true for success, false for failure
	 */
	public synchronized boolean stopSendingUserFile(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStopAudioSendUserFile(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}
	
	/**
	 * Start sending audio supplied by a user callback.
	 * 
	 * @param nChannelID	: Channel ID
	 * @param callback		: User data callback
	 * @return 				: Return value, true for success, false for failure
	 */
	public synchronized boolean startSendingUserCallback(int nChannelID, NableMediaEngine.IUserDataCallback callback)
	{
		boolean ret = false;
		if (nChannelID < 0 || nChannelID >= NableMediaEngine.MAX_CHANNELID)
			return false;
		try
		{
			ret = NableMediaEngine.nMediaStartAudioSendUserCallback(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		// Same rule as the file listener: stored regardless of the native result, and it stays set
		// after stopSendingUserCallback until destroyChannel clears it.
		NableMediaEngine.m_audioSendUserCallback[nChannelID] = callback;
		return ret;
	}
	
	/**
	 * Stop sending audio supplied by the user callback.
	 */
	public synchronized boolean stopSendingUserCallback(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStopAudioSendUserCallback(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Start playing a user file.
	 * 
	 * @param nChannelID	: Channel ID
	 * @param strFileName	: Play file name
	 * @param nFormat		: File format, refer to UserFileFormat
	 * @param bLoop			: Loop the file
	 * @param listener		: Notify that the file play is finished
	 * @return 				: Return value, true for success, false for failure
	 */
	public synchronized boolean startPlayingUserFile
	(
		int						nChannelID,
		String					strFileName,
		int						nFormat,
		boolean					bLoop,
		IUserDateFileEOFListener listener
	)
	{
		boolean ret = false;
		if (nChannelID < 0 || nChannelID >= NableMediaEngine.MAX_CHANNELID)
			return false;
		try
		{
			ret = NableMediaEngine.nMediaStartAudioPlayUserFile(nChannelID, strFileName, nFormat, bLoop);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		
		// The listener is stored even if the play start failed. Only destroyChannel clears this slot.
		NableMediaEngine.m_audioPlayUserEOFCallback[nChannelID] = listener;
		
		return ret;
	}

	/**
	 * Stop playing the user file.
	 * 
	 * @param nChannelID 	: Channel ID
	 * @return 				: Return value, true for success, false for failure
	 */
	public synchronized boolean stopPlayingUserFile(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStopAudioPlayUserFile(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}
	
	/**
	 * Start playing audio supplied by a user callback.
	 * 
	 * @param nChannelID	: Channel ID
	 * @param callback		: User data callback
	 * @return 				: Return value, true for success, false for failure
	 */
	public synchronized boolean startPlayingUserCallback(int nChannelID, NableMediaEngine.IUserDataCallback callback)
	{
		boolean ret = false;
		if (nChannelID < 0 || nChannelID >= NableMediaEngine.MAX_CHANNELID)
			return false;
		try
		{
			ret = NableMediaEngine.nMediaStartAudioPlayUserCallback(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		
		// Stored regardless of the native result. stopPlayingUserCallback does not clear this
		// slot, only destroyChannel does.
		NableMediaEngine.m_audioPlayUserCallback[nChannelID] = callback;
		
		return ret;
	}
	
	/**
	 * Stop playing audio supplied by the user callback.
	 * 
	 * @param nChannelID 	: Channel ID
	 * @return 				: Return value, true for success, false for failure
	 */
	public synchronized boolean stopPlayingUserCallback(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStopAudioPlayUserCallback(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Rx data callback
	 * 
	 * @param nChannelID 	: Channel ID
	 * @param PayloadType 	: Payload Type
	 * @param callback	: Call back   
	 * @return 				: Return value, true for success, false for failure
	 */
	public synchronized boolean startRxDataCallback(int nChannelID, int PayloadType, NableMediaEngine.IMediaRxDataCallback callback)
	{
		boolean ret = false;
		if (nChannelID < 0 || nChannelID >= NableMediaEngine.MAX_CHANNELID)
			return false;
		try
		{
			ret = NableMediaEngine.nMediaStartAudioRxDataCallback(nChannelID, PayloadType);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		// Stored regardless of the native result. stopRxDataCallback leaves it set.
		NableMediaEngine.m_audioRxDataCallback[nChannelID] = callback;
		return ret;
	}
	
	/**
	 * Stop the Rx data callback.
	 * 
	 * @param nChannelID	: Channel ID
	 * @return 				: Return value, true for success, false for failure
	 */
	public synchronized boolean stopRxDataCallback(int nChannelID)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaStopAudioRxDataCallback(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}
	
	/**
	 * Set keep-alive.
	 * 
	 * @param nChannelID 	: Channel ID
	 * @param bEnable		: Enable keep-alive
	 * @param nKeepAliveType	: Keep-alive type
	 * @return 				: Return value, true for success, false for failure
	 */
	public synchronized boolean setKeepAlive(int nChannelID, boolean bEnable, int nKeepAliveType)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaSetAudioKeepAlive(nChannelID, bEnable, nKeepAliveType);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Set RTCP packet send
	 * 
	 * @param nChannelID : Channel ID of Audio channel
	 * @param bEnable : RTCP packet send
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean setRTCPSend(int nChannelID, boolean bEnable)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaSetAudioRTCPSend(nChannelID, bEnable);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Set socket option
	 * 
	 * @param nChannelID : Channel ID of audio channel
	 * @param level : Nest level
	 * @param optionname : Option name
	 * @param optionvalue : Option value
	 * @return : Return value, true for success, false for failure
	 */
	public synchronized boolean setSocketOption(int nChannelID, int level, int optionname, byte[] optionvalue)
	{
		boolean ret = false;
		try
		{
			// A null optionvalue throws NullPointerException here. The catch logs it and the
			// method returns false without reaching the native call. The length always covers the
			// whole array.
			ret = NableMediaEngine.nMediaSetAudioSocketOption(nChannelID, level, optionname, optionvalue, optionvalue.length);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}	

	/**
	 * Property
	 */
	public static class Property
	{
		/**
		 * Passed unchanged as nProperty to setProperty and getProperty.
		 */
		public static int DTMFDuration = 1;
		public static int BitRate = 0;
		public static int Voice_Quality = 30001;
	}

	/**
	 * Set property
	 */
	public synchronized boolean setProperty(int nChannelID, int nProperty, long lValue)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaSetAudioProperty(nChannelID, nProperty, lValue);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Get property
	 */
	public synchronized long getProperty(int nChannelID, int nProperty)
	{
		// -1 is the failure default, so a property whose real value is -1 cannot be told apart
		// from a failed call.
		long ret = -1;
		try
		{
			ret = NableMediaEngine.nMediaGetAudioProperty(nChannelID, nProperty);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Get channel state
	 */
	public synchronized int getChannelState(int nChannelID)
	{
		// 0 is returned when the call throws, which looks the same as a channel whose state is 0.
		int ret = 0;
		try
		{
			ret = NableMediaEngine.nMediaGetAudioChannelState(nChannelID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Audio Path
	 */
	public static class Path
	{
		/**
		 * Passed unchanged to nMediaSetAudioPath. setPath takes no channel ID.
		 */
		public static int Handset	= 0;
		public static int Speaker	= 1;
		public static int Headset	= 2;
		public static int Bluetooth	= 3;
	}

	/**
	 * Set audio path
	 */
	public synchronized boolean setPath(int nPath)
	{
		boolean ret = false;
		try
		{
			ret = NableMediaEngine.nMediaSetAudioPath(nPath);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Get audio codec count
	 */
	public synchronized int getCodecCount()
	{
		// -1 means the call threw.
		int ret = -1;
		try
		{
			ret = NableMediaEngine.nMediaGetAudioCodecCnt();
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

	/**
	 * Get audio codec name
	 */
	public synchronized String getCodecName(int nCodecID)
	{
		// The empty string is what the caller gets when the call throws.
		String ret = "";
		try
		{
			ret = NableMediaEngine.nMediaGetAudioCodecName(nCodecID);
		}
		catch (Exception e)
		{
			Log.e(_tag, e.toString());
		}
		return ret;
	}

}
