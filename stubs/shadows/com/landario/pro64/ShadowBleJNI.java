package com.landario.pro64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for BleJNI's native library ble-jni (the door lock's frame codec), which can't be had: a frame is
 * passed on as it is and every received frame checks out. Registered in robolectric.properties.
 */
@Implements(BleJNI.class)
public class ShadowBleJNI {

    @Implementation
    protected int file64ByteTxLineData(byte[] lineData, byte[] bodyData, int bodyLength) {
        System.arraycopy(lineData, 0, bodyData, 0, Math.min(lineData.length, bodyData.length));
        return 0;
    }

    @Implementation
    protected int check64ByteRxDataError(byte[] rx64ByteData, int checkByte) {
        return 0;
    }

    @Implementation
    protected int getLibraryVersion() {
        return 1;
    }

    @Implementation
    protected void active64Pro() {
    }
}
