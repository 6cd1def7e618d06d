/*
 * Groups four int result codes, numbered 0 through 3 in declaration order.
 */
package com.landario.Kyrie;

public class FFMPEGDecodeResult {
    public static final int drNotInit = 0;
    public static final int drFail = 1;
    public static final int drDecoding = 2;
    public static final int drSuccess = 3;
}
