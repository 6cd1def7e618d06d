/*
 * Dumps media buffers to one file as length-prefixed records. setDumpEnable(true) must come before
 * init, which opens the file; write then appends records, and close releases the stream.
 */
package com.landario.mobile.call.tools;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaDump {
	private static FileOutputStream mFos;
	private static BufferedOutputStream mBos;
	private static byte[] mItToBytes ;

	private static boolean isDumpEnabled=false;

	public static void setDumpEnable(boolean enable){
		isDumpEnabled=enable;
	}
	public static void init(String fileName) {
		if(isDumpEnabled==false)return;
		mItToBytes = new byte[4];
		try {
			mFos = new FileOutputStream(fileName);
			mBos = new BufferedOutputStream(mFos);
		} catch (FileNotFoundException e1) {
			
			e1.printStackTrace();
		}
	}

	/**
	 * Each record is a 4-byte big-endian length, then len data bytes; len 300 writes 00 00 01 2C
	 * first.
	 */
	public static void write(byte[] bytes, int len) {
		if(isDumpEnabled==false)return;
		// stream was never opened or was closed after a failed write
		if (mBos == null) return;
		mItToBytes[0] = (byte)(((len) >> 24) & 0xFF);
		mItToBytes[1] = (byte)(((len) >> 16) & 0xFF);
		mItToBytes[2] = (byte)(((len) >> 8) & 0xFF);
		mItToBytes[3] = (byte)((len) & 0xFF);
		try {
			mBos.write(mItToBytes);
			mBos.write(bytes, 0, len);
			mBos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// After a failed write the stream is nulled, so later writes return until init runs
			// again.
			try {
				mBos.close();
				mBos = null;
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
	}

	public static void close() {
		// Still closes a stream that remains open after dumping was disabled.
		if(isDumpEnabled==false && mBos == null)return;
		try {
			if (mBos != null) {
				mBos.close();
				mBos = null;
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
