package app.common.core.media.screenshare;

/**
 * Listener slot of the thumbnail strip for gestures on the thumbnails.
 */
public interface ThumbnailGestureListener {
}
