/*
 * Loads the FFMPEGDecoder native library once, when the class loads, and forwards each call to
 * native code together with a stored integer handle. open stores whatever openDecoder returns, and
 * close releases that handle.
 */
package com.landario.Kyrie;

/**
 * Wraps one native decoder handle. Every public call returns 0 or false while the handle is 0,
 * i.e. before open succeeds or after close.
 */
public class FFMPEGDecoder {
    /**
     * Handle returned by openDecoder; 0 means no decoder is held.
     */
    private int decoderInstance_ = 0;

    static {
        // If the library cannot be found, class initialization fails with an UnsatisfiedLinkError
        // and no instance can be created.
        System.loadLibrary("FFMPEGDecoder");
    }

    public boolean open(int codecId) {
        decoderInstance_ = openDecoder(codecId);
        // Success needs a strictly positive handle.
        return decoderInstance_ > 0;
    }

    public void close() {
        if (decoderInstance_ == 0) return;
        closeDecoder(decoderInstance_);
        // Resetting to 0 makes a second close, or any later decode or convert call, return at once
        // without reaching native code.
        decoderInstance_ = 0;
    }
    public int decode(byte[] pData, int dataLength, byte[] pResultBuffer, int bufferLength, int[] decodeInfo) {
        if (decoderInstance_ == 0) return 0;
        return this.decode(decoderInstance_, pData, dataLength, pResultBuffer, bufferLength, decodeInfo);
    }

    public int decodeToYuv420(byte[] pData, int dataLength, byte[] yBuff, byte[] uBuff, byte[] vBuff) {
        if (decoderInstance_ == 0) return 0;
        return this.decodeToYuv420(decoderInstance_, pData, dataLength, yBuff, uBuff, vBuff);
    }

    public boolean convertYuv420ToRGB16(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height, byte[] result, int srcLineSize, int resultStride)
    {
        if (decoderInstance_ == 0) return false;
        return convertYuv420ToRGB16(decoderInstance_, yPlane, uPlane, vPlane, width, height, result, srcLineSize, resultStride);
    }

    private native int openDecoder(int codecId);

    private native void closeDecoder(int decoderInstance_);

    private native int decode(int decoderInstance_, byte[] pData, int dataLength, byte[] pResultBuffer, int bufferLength, int[] decodeInfo);

    private native int decodeToYuv420(int decoderInstance_, byte[] pData, int dataLength, byte[] yBuff, byte[] uBuff, byte[] vBuff);

    private native boolean convertYuv420ToRGB16(int decoderInstance_, byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height, byte[] result, int srcLineSize, int resultStride);

}
