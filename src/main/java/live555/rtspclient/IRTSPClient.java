/*
 * Callback contract through which RTSP command outcomes, received media frames and the end of all
 * streams reach the application.
 */
package live555.rtspclient;

public interface IRTSPClient {
	//由RTSPClient转发的回调
	public abstract void onRecvMediaStream(int rtspClientID, int mediaID, boolean marker,
			RTSPClient.RTSPMediaCodec rmc, byte[] data, int data_length, int presentationTime);
	public abstract void onCommandResult(int rtspClientID, RTSPClient.RTSPChannelCommand rcc, boolean success);	
	public abstract void onClosedAllStream();	
}
