/*
 * Receives media state changes; the STATE_ constants are the state values passed.
 */
package com.landario.mobile.call.lib;

public interface RecorderIndicatorListener {

	int STATE_START = 0;
	int STATE_ING = 1;
	int STATE_STOP = 2;

	

	public void onRecevieMediaData(int state, byte[] frame,
			int frame_length);
	
}
