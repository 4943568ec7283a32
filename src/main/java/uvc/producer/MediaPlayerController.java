/*
 * Lets the player bar read position, duration and play state and pause, resume or seek without
 * knowing the player behind it.
 */
package uvc.producer;

/**
 * Playback controls the player bar drives. Times are in milliseconds.
 */
public interface MediaPlayerController {

    int getCurrentPosition();

    int getDuration();

    boolean isPlaying();

    void pause();

    void resume();

    /**
     * Called when the user starts dragging the seek bar.
     */
    void startSeek();

    void seekTo(int millis);
}
