/*
 * Maps user drags on the player bar's seek bar to controller seeks, and raises the bar's scrubbing
 * flag for the length of a drag so that its refresh loop pauses and then restarts.
 */
package uvc.producer;

import android.widget.SeekBar;

import com.lanmezo.universal.internal.view.VideoPlayerBar;

/**
 * Seek bar of the player bar. Progress runs from 0 to 1000 over the duration; while the user
 * drags, the bar stops refreshing the progress.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {

    public final VideoPlayerBar bar;

    public SeekListener(VideoPlayerBar bar) {
        this.bar = bar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MediaPlayerController controller = bar.playerController;
        // Progress set by code, such as the bar's own refresh, is ignored, so only drags seek; for
        // example, a 5,000,000 ms duration at progress 500 seeks to 2,500,000 ms.
        if (!fromUser || controller == null) {
            return;
        }
        // use long to avoid overflow
        controller.seekTo((int) ((long) controller.getDuration() * progress / 1000L));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The flag is set before the controller check, so the bar stops refreshing even when no
        // controller is attached.
        bar.scrubbing = true;
        if (bar.playerController != null) {
            bar.playerController.startSeek();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        bar.scrubbing = false;
        // Brings the shown progress up to date as soon as the drag ends.
        bar.updateProgress();
        // Restarts the refresh loop, which stops while scrubbing.
        bar.progressHandler.sendEmptyMessage(1);
    }
}
