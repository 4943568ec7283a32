/*
 * Builds and maintains a row of call buttons for either the local or the remote side of a call.
 * build picks a button set from the session's usecase by role and side, and inflate turns that set
 * into CallButtonImageView children, adding a share-stop button in front of the share group when
 * the set has none. update reads an active Call plus the stored RemoteState and sets each child's
 * enabled and activated state, which the children show by collapsing or highlighting. Clicks on
 * children go to one Listener together with the bar's side, and show and hide fade the whole bar.
 * build has to run before update, otherwise the remote state is null and every remote flag reads
 * as false.
 */
package com.lanmezo.universal.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.model.GpsRequest;

import app.remote.session.RemoteState;
import uvc.producer.Producer;
import uvc.producer.UvcVideoProducer;
import app.session.state.UsecaseBuilder;

import io.xoi.visionlive.R;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;

import app.call2.AudioModule;
import app.call2.RecordingModule;
import app.call2.ScreenshareModule;
import app.call2.VideoModule;
import app.call2.VideoProducer;

import net.midanex.sdk.Call;

@Keep
public class CallButtonBar extends LinearLayout implements View.OnClickListener {
    /**
     * Shared by every bar; the factor 1.5 makes both curves steeper than the default of 1.
     */
    public static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator(1.5f);
    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator(1.5f);
    /**
     * White, centred label text, configured in init and drawn in dispatchDraw.
     */
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by build and passed with every click, so one listener can serve a local and a remote
     * bar.
     */
    private boolean isRemote;
    private Listener listener;
    /**
     * Taken from the session in build and read by update; null until build runs.
     */
    private RemoteState remoteState;
    private UsecaseBuilder session;
    private String localLabel;
    private String remoteLabel;

    @Keep
    public interface Listener {
        void onCallButtonClick(CallButtonImageView view, CallButton type, boolean isRemote);
    }

    public CallButtonBar(Context context) {
        super(context);
        init();
    }

    public CallButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallButtonBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returning false shows a child's pressed state at once instead of after the tap delay used
     * for scrolling containers.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    private void init() {
        // In the layout editor there is no session, so a fixed sample set of buttons is shown.
        if (isInEditMode()) {
            inflate(
                    CallButton.MICRO,
                    CallButton.AUDIO_SOURCE,
                    CallButton.VIDEO,
                    CallButton.VIDEO_PAUSE_RESUME,
                    CallButton.VIDEO_SOURCE,
                    CallButton.FLASH,
                    CallButton.SHARE_MEDIA,
                    CallButton.HANGUP);
        }

        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // Scales 14 by densityDpi / 160, so a 480 dpi screen gets 14 * 480 / 160 = 42 px text.
        labelPaint.setTextSize(14 * getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);

        localLabel = getContext().getString(R.string.universal_call_local_bar_label);
        remoteLabel = getContext().getString(R.string.universal_call_remote_bar_label);
    }

    public void build(UsecaseBuilder session, boolean remote) {
        this.session = session;
        this.remoteState =session.captureSettings;
        this.isRemote = remote;
        // Only the remote bar turns view drawing on.
        setWillNotDraw(!remote);

        CallButton[] buttons = null;
        // A remote bar gets buttons only for the HOST role; any other role leaves buttons null,
        // which inflate turns into an empty bar.
        if (remote) {
            switch (session.state.role) {
                case HOST:
                    buttons = session.usecase.getButtons(Usecase.Bar.Role.REMOTE);
                    break;
                default:
                    break;
            }
        } else {
            switch (session.state.role) {
                case HOST:
                    buttons = session.usecase.getButtons(Usecase.Bar.Role.LOCAL);
                    break;
                case GUEST:
                    buttons = session.usecase.getButtons(Usecase.Bar.Role.MOBILE);
                    break;
                case ATTENDEE:
                    buttons = session.usecase.getButtons(Usecase.Bar.Role.ATTENDEE);
                    break;
                default:
                    break;
            }
        }

        // Replaces every existing child, so calling build again rebuilds the whole bar.
        inflate(buttons);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Labels are centred horizontally; the remote label sits one font height below the bar's
        // bottom edge and the local one at y = 0.
        int cx = canvas.getWidth() / 2;
        float fontHeight = labelPaint.descent() - labelPaint.ascent();
        if (isRemote) {
            if (!TextUtils.isEmpty(remoteLabel)) {
                canvas.drawText(remoteLabel, cx, canvas.getHeight() + fontHeight, labelPaint);
            }
        } else {
            if (!TextUtils.isEmpty(localLabel)) {
                canvas.drawText(localLabel, cx, 0, labelPaint);
            }
        }
    }

    /**
     * Linear scan of the children; returns the first button of that type, or null when the bar has
     * none.
     */
    public CallButtonImageView find(CallButton type) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CallButtonImageView) {
                CallButtonImageView button = (CallButtonImageView) child;
                if (button.getType() == type) {
                    return button;
                }
            }
        }
        return null;
    }

    public void hide() {
        // Fades out with the accelerating curve and sets GONE only when the fade ends; a cancelled
        // fade leaves the bar VISIBLE at its current alpha.
        animate()
                .alpha(0)
                .setInterpolator(ACCELERATE_INTERPOLATOR)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * Removes all children first, so null or empty input leaves an empty bar.
     */
    public void inflate(@Nullable CallButton... buttons) {
        removeAllViews();

        if (buttons == null || buttons.length == 0) {
            return;
        }

        Context context = getContext();

        // Types that count as share buttons for placing the share-stop button.
        EnumSet<CallButton> shares = EnumSet.of(
                CallButton.SHARE_MEDIA,
                CallButton.SHARE_PHOTO,
                CallButton.SHARE_PICTURE,
                CallButton.SCREENCAST,
                CallButton.SNAPSHOT
        );

        boolean shareButtonInserted = false;
        // LinkedHashSet drops duplicate types but keeps first-seen order; for example MICRO,
        // SHARE_MEDIA, MICRO, SCREENCAST, HANGUP gives MICRO, SHARE_STOP, SHARE_MEDIA, SCREENCAST,
        // HANGUP.
        LinkedHashSet<?> buttonSet = new LinkedHashSet<>(Arrays.asList(buttons));
        for (Object item : buttonSet) {
            // Null entries in the varargs array are skipped instead of failing the cast.
            if (item == null) continue;

            CallButton type = (CallButton) item;

            // A stop button goes before the first share button unless one is already configured.
            if (!shareButtonInserted && shares.contains(type) && !buttonSet.contains(CallButton.SHARE_STOP)) {
                shareButtonInserted = true;
                addView(CallButton.SHARE_STOP.inflate(context, this));
            }

            // A type whose inflate returns null adds no view.
            CallButtonImageView button = type.inflate(context, this);
            if (button != null) {
                addView(button);
            }
        }
    }

    public boolean isRemote() {
        return isRemote;
    }

    /**
     * Only CallButtonImageView children are forwarded; with no listener set, clicks are dropped.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof CallButtonImageView) {
            if (listener != null) {
                CallButtonImageView view = (CallButtonImageView) v;
                CallButton type = view.getType();
                listener.onCallButtonClick(view, type, isRemote);
            }
        }
    }

    public void setOnCallButtonClickListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        // Clearing the listener first removes the hide callback, so the fade-out ending cannot set
        // GONE after the bar is shown again.
        animate()
                .setListener(null)
                .alpha(1)
                .setInterpolator(DECELERATE_INTERPOLATOR)
                .start();
        setVisibility(VISIBLE);
    }

    /**
     * Returns without changes when there is no call or it is not ACTIVE, so buttons keep their
     * previous state.
     */
    public void update(@Nullable Call call) {
        if (call == null || call.status != Call.CallStatus.ACTIVE) {
            return;
        }

        AudioModule audio = call.audioModule;
        VideoModule video = call.videoModule;
        VideoProducer mute = video.getProducer();
        // producer is the same object as mute when that is a camera view, otherwise null; its uses
        // below check instanceof first.
        MyVideoProducerCameraView producer = (MyVideoProducerCameraView) (mute instanceof MyVideoProducerCameraView ? mute : null);
        ScreenshareModule screenshare = call.screenshareModule;
        RecordingModule recording = call.statsCollector.recorder;

        // Local flags come from this device's modules; remoteCapable means the video producer is a
        // player view.
        boolean localMediaSending = video.isSending();
        boolean localMediaRecording = recording.state == RecordingModule.RecordingState.RECORDING;
        boolean localMediaSharing = screenshare.isSending() || ProgressivexImageView.isSending();

        boolean remoteMediaSharing = screenshare.isReceiving() || ProgressivexImageView.isReceiving();
        boolean remoteMediaViewing = video.isReceiving();
        boolean remoteCapable = mute instanceof MyVideoProducerPlayerView;

        RemoteState state = this.remoteState;

        final boolean activity;
        final boolean mediaMuted;
        final boolean mediaEnabled;
        final boolean mediaPaused;
        final boolean mediaSharing;
        final boolean mediaViewing;
        final boolean shareable;

        // Without a RemoteState every remote setting below reads as false.
        boolean remoteSettingAvailable = state != null;

        mediaMuted = remoteSettingAvailable && state.muted;
        mediaEnabled = remoteSettingAvailable && state.cameraEnabled;
        mediaPaused = remoteSettingAvailable && state.cameraPaused;
        boolean remoteProducerAvailable = remoteSettingAvailable && state.flashAvailable;
        boolean remoteProducerEnabled = remoteSettingAvailable && state.playerEnabled;
        boolean remoteProducerPaused = remoteSettingAvailable && state.playerPaused;
        boolean remoteFlashEnabled = remoteSettingAvailable && state.flashEnabled;

        // Local sharing also counts as sending video while the producer is a player view.
        mediaSharing = localMediaSharing || (localMediaSending && remoteCapable);
        // Remote viewing counts only when the remote player is enabled, or when shared media is
        // received.
        mediaViewing = remoteMediaSharing || (remoteMediaViewing && remoteProducerEnabled);

        // Any sharing or viewing in progress disables the share buttons below so a second share
        // cannot start.
        shareable = mediaSharing | mediaViewing;

        // True if any media flows in either direction; only SAVE_MEDIA uses it.
        activity = localMediaSending |
                remoteMediaViewing |
                localMediaSharing |
                remoteMediaSharing;

        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (!(child instanceof CallButtonImageView)) {
                continue;
            }

            CallButtonImageView button = (CallButtonImageView) child;
            CallButton type = button.getType();
            switch (type) {
                case VIDEO_PAUSE_RESUME:
                    // The remote bar mirrors the remote camera state; the local bar allows pause
                    // only for camera or UVC producers that are sending.
                    if (isRemote) {
                        button.setActivated(mediaPaused);
                        button.setEnabled(mediaEnabled);
                    } else {
                        boolean lightweight = mute instanceof MyVideoProducerCameraView || mute instanceof UvcVideoProducer;
                        button.setActivated(lightweight && mute instanceof Producer && ((Producer) mute).isPaused());
                        button.setEnabled(lightweight && localMediaSending);
                    }
                    break;
                case VIDEO:
                    // While ProgressivexImageView is running the button is disabled and keeps its
                    // last activated state.
                    if (ProgressivexImageView.isRunning()) {
                        button.setEnabled(false);
                    } else {
                        button.setActivated(isRemote ? mediaEnabled : localMediaSending);
                        // The local video toggle is blocked while a player view is the producer.
                        button.setEnabled(isRemote || !remoteCapable);
                    }
                    break;
                case FLASH:
                    if (isRemote) {
                        button.setActivated(remoteFlashEnabled);
                        // Flash on the remote side needs a flash there and an unpaused camera;
                        // locally it needs a camera view with flash that is not paused.
                        button.setEnabled(remoteProducerAvailable && !mediaPaused);
                    } else {
                        button.setEnabled(producer instanceof MyVideoProducerCameraView && producer.isFlashAvailable() && !producer.isPaused());
                        button.setActivated(producer instanceof MyVideoProducerCameraView && producer.isFlashEnabled());
                    }
                    break;
                case RECORDING_PAUSE_RESUME:
                    button.setActivated(localMediaRecording);
                    button.setEnabled(true);
                    break;
                case AUDIO_SOURCE:
                    // Level 0 for the headset route and 1 for any other route selects the drawable
                    // level.
                    button.setImageLevel(audio.audioRoute == AudioModule.AudioRoute.HEADSET ? 0 : 1);
                    button.setEnabled(!isRemote);
                    break;
                case MESSAGES:
                    button.setEnabled(true);
                    break;
                // The stop button is always highlighted and is usable only while the side it
                // controls is sharing or viewing.
                case SHARE_STOP:
                    button.setActivated(true);
                    if (isRemote) {
                        button.setEnabled(mediaViewing);
                    } else {
                        button.setEnabled(mediaSharing);
                    }
                    break;
                case VIDEO_SOURCE:
                    // Switching source needs the remote camera enabled, or locally a sending
                    // camera view.
                    button.setEnabled(isRemote ? mediaEnabled : localMediaSending && producer instanceof MyVideoProducerCameraView);
                    break;
                case MICRO:
                    if (isRemote) {
                        button.setActivated(!mediaMuted);
                    } else if (audio.state == AudioModule.AudioState.STARTED) {
                        button.setActivated(!audio.recorderMuted);
                    }
                    button.setEnabled(true);
                    break;
                case SCREENCAST:
                    button.setEnabled(!shareable);
                    break;
                case SHARE_MEDIA:
                    button.setEnabled(!shareable);
                    if (isRemote) {
                        button.setActivated(remoteMediaSharing);
                    } else {
                        button.setActivated(localMediaSharing);
                    }
                    break;
                case SHARE_PHOTO:
                    button.setEnabled(!shareable);
                    break;
                case SHARE_PICTURE:
                    button.setEnabled(!shareable);
                    break;
                case SNAPSHOT:
                    // Local bar: disabled while remote media is shared, otherwise enabled when
                    // sending from an unpaused Producer. Remote bar: disabled while local media is
                    // shared, otherwise enabled when receiving video with neither the remote
                    // camera nor the player paused.
                    button.setEnabled(!isRemote && remoteMediaSharing ? false : (isRemote && localMediaSharing ? false : (isRemote ? remoteMediaViewing && !mediaPaused && !remoteProducerPaused : (localMediaSending && mute instanceof Producer && !((Producer) mute).isPaused()))));
                    break;
                case HANGUP:
                    button.setEnabled(true);
                    break;
                case GEOLOCATION:
                    button.setEnabled(isRemote);
                    // With no remote state there is no GPS request to show.
                    GpsRequest gpsRequest = remoteSettingAvailable ? state.getGpsRequest() : null;
                    button.setActivated(isRemote && gpsRequest != null && gpsRequest.requested);
                    break;
                case ERASE:
                    // Enabled during any sharing, when the local producer is paused, or for a host
                    // whose remote camera or player is enabled and paused; session is checked
                    // because build may not have run.
                    button.setEnabled(
                            localMediaSharing || remoteMediaSharing ||
                                    (mute instanceof Producer && ((Producer) mute).isPaused()) ||
                                    (session != null && session.state.role == UsecaseBuilder.Role.HOST && ((mediaEnabled && mediaPaused) || (remoteProducerEnabled && remoteProducerPaused)))
                    );
                    break;
                case SAVE_MEDIA:
                    button.setEnabled(activity);
                    break;
                // Types not handled above are always enabled.
                default:
                    button.setEnabled(true);
                    break;
            }
        }
    }
}
