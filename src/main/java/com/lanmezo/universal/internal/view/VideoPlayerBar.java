/*
 * Shows a playback strip for a media player: a play/pause button and a seek bar whose progress is
 * the player's position in thousandths of its duration. show syncs the button and progress, fades
 * the bar in and starts a self-rescheduling ProgressHandler loop. If a callback is set, show casts
 * it to CallActivity to reveal the call buttons. While not scrubbing, the loop polls the
 * MediaPlayerController about once a second. PlayPauseListener and SeekListener are given this
 * bar.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanmezo.universal.internal.ui.CallActivity;

import uvc.producer.MediaPlayerController;
import uvc.producer.PlayPauseListener;
import uvc.producer.SeekListener;

import io.xoi.visionlive.R;

import java.lang.ref.WeakReference;

public class VideoPlayerBar extends LinearLayout {

  public static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator(1.5f);
  public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);
  public SeekBar progressBar;
  public AppCompatImageView playPauseButton;
  /**
   * While true, updateProgress leaves the seek bar alone and the handler loop stops rescheduling.
   */
  public boolean scrubbing;
  /**
   * Set by show(); the player clears it when it fades the bar out.
   */
  public boolean showing;

  public MediaPlayerController playerController;
  public Callback callback;

  public ProgressHandler progressHandler;

  /**
   * Set on the first show after one progress update; the handler loop reschedules only once it is
   * true.
   */
  public boolean initialized;

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  public void setMediaPlayerController(MediaPlayerController controller) {
    this.playerController = controller;
  }

  public VideoPlayerBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(getContext()).inflate(R.layout.universal_view_video_player_bar, this, true);
    playPauseButton = findViewById(R.id.universal_video_player_play_pause);
    playPauseButton.setOnClickListener(new PlayPauseListener(this));
    progressBar = findViewById(R.id.universal_video_player_progress);
    progressBar.setOnSeekBarChangeListener(new SeekListener(this));
    // Layout previews get the inflated views and listeners but no handler, so show cannot run
    // there.
    if (isInEditMode()) {
      return;
    }
    this.progressHandler = new ProgressHandler(this);
  }

  public void show() {
    if (!this.initialized) {
      this.updateProgress();
      this.initialized = true;
    }
    this.updatePlayState();
    this.showing = true;
    this.progressHandler.sendEmptyMessage(1);
    this.animate().setListener(null).alpha(1f)
        .setInterpolator(decelerateInterpolator).start();
    this.setVisibility(View.VISIBLE);
    if (this.callback != null) {
      // The callback must be a CallActivity; any other implementation fails this cast.
      CallActivity activity = (CallActivity) this.callback;
      activity.showCallButtons();
      if (activity.systemUiHelper.visibility.autoHide) {
        activity.refreshConsumers();
      }
    }
  }

  public final void updatePlayState() {
    // Needs playerController to be set, since show calls this without a null check.
    this.playPauseButton.setActivated(!this.playerController.isPlaying());
  }

  /**
   * Returns the elapsed position, or 0 when there is no controller or while scrubbing.
   */
  public final int updateProgress() {
    if (this.playerController == null || this.scrubbing) {
      return 0;
    }
    int elapsed = this.playerController.getCurrentPosition();

    int duration = this.playerController.getDuration();

    // For example, 45000 of 180000 gives 250; a zero or negative duration shows 0.
    if (duration > 0) {
      // use long to avoid overflow
      long pos = 1000L * elapsed / duration;
      this.progressBar.setProgress((int) pos);
    } else {
      this.progressBar.setProgress(0);
    }
    return elapsed;
  }

  public static class ProgressHandler extends Handler {

    public final WeakReference<VideoPlayerBar> barRef;

    public ProgressHandler(VideoPlayerBar bar) {
      this.barRef = new WeakReference<>(bar);
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        // Drops queued ticks so that show and the reschedule below never leave two loops running.
        this.removeMessages(1);
        VideoPlayerBar bar = barRef.get();
        if (bar == null) {
          return;
        }
        // update state
        bar.updatePlayState();
        int elapsed = bar.updateProgress();
        if (!bar.scrubbing && bar.initialized) {
          // Update progress at least once per second
          Message m = this.obtainMessage(1);
          // While playing, the next tick lands on the next whole second of the position, so
          // elapsed 2350 waits 650; when paused, it waits a full 1000.
          int delay = 1000 - (bar.playerController.isPlaying() ? (elapsed % 1000) : 0);
          this.sendMessageDelayed(m, delay);
        }
      }
    }
  }

  public interface Callback {

  }
}
