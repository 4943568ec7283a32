package app.common.core.annotations;

/**
 * Listener slot of the thumbnail strip for its scrolling.
 */
public interface ThumbnailScrollListener {
}
