/*
 * Holds integer codec identifier constants, with -1 meaning Unknown.
 */
package com.landario.Kyrie;

public class FFMPEGCodecId {
    public static final int Unknown = -1;
    public static final int H264 = 28;
    public static final int MJPEG = 8;
}
