/*
 * Stand-in for the absent USB (UVC) camera library com.lanmezo.uvc: receives the camera frames.
 */
package com.lanmezo.uvc;

import java.nio.ByteBuffer;

public interface FrameCallback {

    void onFrame(ByteBuffer frame);
}
