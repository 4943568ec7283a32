/*
 * Stand-in for the absent USB (UVC) camera library com.lanmezo.uvc: the camera of a device, which
 * keeps its preview size and zoom. While it previews, each frame the host gives it (frame) goes to
 * the frame callback on a capture thread, off the caller's thread, as the library delivers them.
 */
package com.lanmezo.uvc;

import android.view.Surface;

import java.nio.ByteBuffer;

public class Camera {

    private volatile Size previewSize;
    private volatile FrameCallback frameCallback;
    private volatile int zoom;
    private volatile boolean previewing;

    public void setPreviewDisplay(Surface surface) {
    }

    public void setPreviewSize(int width, int height) {
        previewSize = new Size(width, height);
    }

    /**
     * Null until a preview size is set.
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    public void startPreview() {
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void updateCameraParams() {
    }

    public void setFrameCallback(FrameCallback callback, int pixelFormat) {
        this.frameCallback = callback;
    }

    /**
     * The zoom is in hundredths, e.g. 150 for 1.5.
     */
    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getZoom() {
        return zoom;
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    /**
     * The camera captures a frame (host side): while it previews, the frame callback gets it on the
     * capture thread. Returns once it has been handed over; false when nobody took it.
     */
    public boolean frame(final ByteBuffer frame) throws InterruptedException {
        final FrameCallback callback = frameCallback;
        if (!previewing || callback == null) {
            return false;
        }
        final Thread capture = new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onFrame(frame);
            }
        }, "uvc-capture");
        capture.start();
        capture.join();
        return true;
    }
}
