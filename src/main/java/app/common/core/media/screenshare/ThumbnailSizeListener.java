/*
 * Single-method callback, so a lambda can implement it.
 */
package app.common.core.media.screenshare;

/**
 * Told when the thumbnail strip changes size, while the strip is set to notify on resize.
 */
public interface ThumbnailSizeListener {
    void onSizeChanged(boolean animate);
}
