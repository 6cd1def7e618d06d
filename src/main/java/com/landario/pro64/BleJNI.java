/*
 * Loads the native library in a static initializer the first time the class is used, so every
 * native method below is callable on any instance.
 */
package com.landario.pro64;

public class BleJNI {
    private static final String LIB_NAME = "ble-jni";

    static {
        System.loadLibrary(LIB_NAME);
    }

    public native String stringFromJNI();

    public native int file64ByteTxLineData(byte[] lineData, byte[] bodyData, int bodyLength);

    public native int check64ByteRxDataError(byte[] rx64ByteData, int checkByte);

    public native int getLibraryVersion();

    public native void active64Pro();
}
