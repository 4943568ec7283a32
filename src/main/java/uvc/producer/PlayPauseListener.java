/*
 * Toggles playback of the player bar's controller on each click and then has the bar redraw its
 * play state; a click before any controller is attached does nothing.
 */
package uvc.producer;

import android.view.View;

import com.lanmezo.universal.internal.view.VideoPlayerBar;

/**
 * Play/pause button of the player bar: pauses a playing video, resumes a paused one.
 */
public class PlayPauseListener implements View.OnClickListener {

    public final VideoPlayerBar bar;

    public PlayPauseListener(VideoPlayerBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        MediaPlayerController controller = bar.playerController;
        if (controller == null) {
            return;
        }
        // The state is read on every click, so each click inverts it: a playing video pauses and
        // any other state resumes.
        if (controller.isPlaying()) {
            controller.pause();
        } else {
            controller.resume();
        }
        bar.updatePlayState();
    }
}
