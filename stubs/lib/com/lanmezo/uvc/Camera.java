/*
 * Stand-in for the absent USB (UVC) camera library com.lanmezo.uvc: the camera of a device, which
 * only keeps the settings it is given and never delivers frames.
 */
package com.lanmezo.uvc;

import android.view.Surface;

public class Camera {

    private Surface previewDisplay;
    private Size previewSize;
    private FrameCallback frameCallback;
    private int pixelFormat;
    private int zoom;
    private boolean autoFocus;
    private boolean previewing;

    public void setPreviewDisplay(Surface surface) {
        previewDisplay = surface;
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
        this.pixelFormat = pixelFormat;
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
        this.autoFocus = autoFocus;
    }
}
