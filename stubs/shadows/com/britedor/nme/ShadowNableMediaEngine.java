package com.britedor.nme;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the media engine's native library (NableMediaEngine), which can't be had. The app
 * only takes the video views from the engine and calls none of its natives; this shadow has the
 * engine's class load without its library, its natives answering nothing.
 */
@Implements(NableMediaEngine.class)
public class ShadowNableMediaEngine {
}
