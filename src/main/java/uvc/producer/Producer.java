/*
 * Adds pause, resume and a preview size query to a video producer, so callers can hold and size
 * each source in the same way.
 */
package uvc.producer;

import android.graphics.Point;

import app.call2.VideoProducer;

/**
 * Video producer that can be paused and has a preview size: the camera, the video player and the
 * USB camera.
 */
public interface Producer extends VideoProducer {

    Point getPreviewSize();

    boolean isPaused();

    void pause();

    void resume();
}
