/*
 * Plays a video file through a MediaPlayer onto this view's surface, and on its own HandlerThread
 * repeatedly copies the shown frame into a bitmap and hands it to the bound VideoSink. loadUri,
 * onStart and onSurfaceTextureAvailable all funnel into startRendering, which needs a surface, a
 * uri and no running player. mediaPlayerInit prepares the player asynchronously and starts the
 * RenderHandler loop; the prepared listener then plays, or tears everything down if the view was
 * stopped meanwhile. isStarted, isRendering and mpState together gate every player call through
 * isMediaPlayerReady. Each play, pause, resume and stop is announced through DataChannelAction and
 * then again on the UI thread through playerCallback, which must be a CallActivity.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ui.CallActivity;

import app.annotation.AnnotationView.DrawingMode;
import app.call.SpokenLanguagesProvider;
import app.call.AppContext;
import app.support.AnnotationController;
import app.capability.CapabilityManager;
import app.main.sdk.media.player.HideBarListener;
import app.session.state.CallOptions.Attachment;
import uvc.producer.MediaPlayerController;
import uvc.producer.Producer;


import io.xoi.visionlive.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;

import app.call2.Sink;
import app.call2.VideoProducer;
import app.util.MeasuredSize;
import app.util.Logger2;
import app.util.ScaleType;
import app.util.BitmapUtils;

/**
 * A {@link TextureView} which plays a video file and sends its frames to a {@link Sink.VideoSink}.
 * You need to call {@link #onBind(Call, Sink.VideoSink)}/{@link #onUnbind()} to set/unset the corresponding sink.
 *
 * @see Surface
 * @see Sink.VideoSink
 */
@Keep
public class MyVideoProducerPlayerView extends TextureView implements VideoProducer, MediaPlayerController, TextureView.SurfaceTextureListener, Producer {
    private static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.VIDEO_PRODUCER);

    /**
     * Dereferenced without a null check in onStart, onSizeChanged, pause and resume, so it must be
     * set before any of those run.
     */
    public AnnotationController advancedAnnotationsWrapper;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * FIT is passed to BitmapUtils.applyScaleType to place the video inside the view bounds.
     */
    private final ScaleType scaleType = ScaleType.FIT;
    /**
     * Reused by every updateScaling call, so no new objects are allocated per layout.
     */
    private final Matrix matrix = new Matrix();
    private final RectF src = new RectF();
    private final RectF dst = new RectF();
    /**
     * The measured view dimensions in pixels
     */
    private final MeasuredSize measureDim = new MeasuredSize();
    private VideoPlayerBar bar;
    /**
     * Cast to CallActivity in every posted status runnable, so it must be a non-null CallActivity
     * before the player starts, pauses, resumes or stops.
     */
    private PlayerCallback playerCallback;
    /**
     * True between onStart and onStop or onUnbind; the prepared listener destroys the player when
     * it is false.
     */
    private boolean isStarted;
    private boolean isPaused;
    /**
     * True from a successful mediaPlayerInit until mediaPlayerDestroy, including the asynchronous
     * prepare phase.
     */
    private boolean isRendering;
    /**
     * Read by the render thread on every tick; frames are sent only while it is non-null.
     */
    private Sink.VideoSink sink;
    /**
     * The preview size in pixel or null if not yet initialized
     */
    private Point previewSize;
    /**
     * Defaults until onBind; its framerate sets the render interval only at the next
     * mediaPlayerInit.
     */
    private Call.CallOptions parameters = new Call.CallOptions();
    private Call call;
    private String who;
    private RenderHandler senderHandler;
    private MediaPlayer mp;
    private Surface surface;
    private Uri uri;
    /**
     * Tracks which MediaPlayer calls are legal; IDLE and PREPARING make isMediaPlayerReady false.
     */
    private PlayerState mpState = PlayerState.IDLE;
    /**
     * Looping is off, so at the end playback is paused and rewound to 0, leaving the player
     * prepared for another play.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (log.debugEnabled) Log.d(log.tag, "onCompletion()");
            pause();
            seekTo(0);
        }
    };
    /**
     * Runs once prepareAsync finishes. If the view was stopped or rendering was torn down in the
     * meantime, the new player is destroyed instead of played.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (log.debugEnabled) Log.d(log.tag, "onPrepared()");
            mpState = PlayerState.PREPARED;
            if (isStarted && isRendering) {
                if (restored) {
                    log.debug("use restored values (seek:%d, paused:%b)", restoredSeekTo, restoredPaused);
                    seekTo(restoredSeekTo);
                    // Resume runs first so the player is actually playing when mediaPlayerPause
                    // checks isPlaying and calls pause. The saved position then ends up paused,
                    // with the bar shown and the paused notifications last.
                    if (restoredPaused) {
                        mediaPlayerResume();
                        mediaPlayerPause();
                    } else {
                        mediaPlayerResume();
                    }
                } else {
                    mediaPlayerResume();
                }
            } else {
                mediaPlayerDestroy();
            }
        }
    };
    /**
     * onStop tears down the player and render thread and clears any restored position. Returning
     * true marks the error as handled, so MediaPlayer does not also call the completion listener.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            log.info("onError(what:" + what + " extra:" + extra);
            onStop();
            return true;
        }
    };
    private final MediaPlayer.OnInfoListener infoListener = new NoOpInfoListener();
    /**
     * The size can arrive off the UI thread, so the relayout is posted rather than requested
     * directly.
     */
    private final MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            log.info("onVideoSizeChanged(width:" + width + " height:" + height);
            previewSize = new Point(width, height);
            postRequestLayout();
        }
    };
    /**
     * Playback position and paused flag kept across a surface loss or set by restore(). They are
     * applied in the prepared listener and cleared by onStop and resetState.
     */
    private boolean restored;
    private int restoredSeekTo;
    private boolean restoredPaused;

    public MyVideoProducerPlayerView(Context context) {
        super(context);
        init();
    }

    public MyVideoProducerPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoProducerPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Initializes the current view.
     */
    private void init() {
        // In the layout editor there is no app context to describe or inject from, so setup is
        // skipped.
        if (isInEditMode()) return;
        who = AppContext.describe(this);
        setSurfaceTextureListener(this);
        ((SpokenLanguagesProvider) AppContext.getCurrent()).component.injectPlayerView(this);
    }

    /**
     * True only for a live player while started and rendering, in PREPARED, STARTED or PAUSED
     * state.
     */
    private boolean isMediaPlayerReady(MediaPlayer mp) {
        return mp != null
            && isStarted
            && isRendering
            && (mpState != PlayerState.IDLE && mpState != PlayerState.PREPARING);
    }

    /**
     * Stops the render loop before releasing the player, so no further frame grab reads a released
     * surface. Pending RENDER messages are cleared, and RELEASE is queued once so the render
     * thread recycles its bitmap and quits.
     */
    private void mediaPlayerDestroy() {
        if (log.debugEnabled) Log.d(log.tag, "mediaPlayerDestroy()");
        hideBar();
        if (senderHandler != null) {
            senderHandler.removeCallbacksAndMessages(null);
            if (!senderHandler.released) {
                senderHandler.sendEmptyMessage(RenderHandler.RELEASE);
                senderHandler.released = true;
            }
            senderHandler = null;
        }
        // MediaPlayer.stop() throws in some states; that is caught so the teardown goes on.
        if (mp != null) {
            try {
                mp.stop();
            } catch (IllegalStateException e) {
                if (log.errorEnabled) Log.e(log.tag, "Error while stopping the MediaPlayer", e);
            }
            // reset() after stop() returns the player to idle, so release() runs from a known
            // state even when stop() threw.
            mp.reset(); // reset to uninitialized state
            mp.release();
            mp = null;
        }
        // reset state
        isRendering = false;
        isPaused = false;
        // With no preview size, onMeasure falls back to default measurement and the render loop
        // stops capturing.
        previewSize = null;
        mpState = PlayerState.IDLE;
        DataChannelAction.STOPPED_PLAYER.send();
        // The status update touches the activity, so it runs on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                CallActivity activity = (CallActivity) playerCallback;
                activity.inactivityTimer.reset();
                activity.refreshPlayerState();
                DataChannelAction.STOPPED_PLAYER.send(activity.dataChannel);
            }
        });
    }

    @SuppressLint("WrongThread")
    private void mediaPlayerInit() {
        PlayerState initialState = PlayerState.IDLE;
        if (log.debugEnabled) Log.d(log.tag, "mediaPlayerInit()");
        try {
            mpState = initialState;
            mp = new MediaPlayer();
            mp.setVolume(0f, 0f);
            mp.setOnCompletionListener(completionListener);
            mp.setOnPreparedListener(preparedListener);
            mp.setOnErrorListener(errorListener);
            mp.setOnInfoListener(infoListener);
            mp.setOnVideoSizeChangedListener(videoSizeChangedListener);
            // The application context keeps the player from holding this view's activity context.
            mp.setDataSource(getContext().getApplicationContext(), uri);
            mp.setSurface(surface);
            mp.setLooping(false);
            // Preparation finishes in preparedListener; until then mpState is PREPARING and every
            // player call is skipped.
            mp.prepareAsync();
            mpState = PlayerState.PREPARING;
        } catch (Exception e) {
            if (log.errorEnabled) Log.e(log.tag, "Error while creating the MediaPlayer", e);
            mpState = initialState;
            return;
        }
        // Set before preparation ends because the prepared listener checks it to decide whether to
        // play or destroy.
        isRendering = true;
        {
            int what = RenderHandler.DEFAULT_WHAT;
            // A new thread is created on every init and ends when the handler processes RELEASE.
            HandlerThread thread = new HandlerThread("VideoPlayerHandlerThread");
            thread.start();
            RenderHandler handler = new RenderHandler(thread, this);
            handler.sendEmptyMessage(RenderHandler.RENDER);
            senderHandler = handler;
            // Example: a rate of 15 from parameters.getFramerate() gives a 66 ms interval. A rate of 0 makes
            // the float division infinite, which casts to Long.MAX_VALUE. The first RENDER is
            // already queued, so it runs without waiting for this interval.
            handler.frameIntervalMs = (long) (1000f / parameters.getFramerate());
        }
        DataChannelAction.STARTED_PLAYER.send();
        post(new Runnable() {
            @Override
            public void run() {
                CallActivity activity = (CallActivity) playerCallback;
                activity.inactivityTimer.reset();
                activity.refreshPlayerState();
                DataChannelAction.STARTED_PLAYER.send(activity.dataChannel);
            }
        });
    }

    /**
     * Does nothing unless the player is ready. Setting isPaused slows the render loop to one frame
     * every 200 ms.
     */
    private void mediaPlayerPause() {
        if (log.debugEnabled) Log.d(log.tag, "mediaPlayerPause()");
        if (!isMediaPlayerReady(mp)) return;
        isPaused = true;
        CapabilityManager.getInstance().applyPresetE();
        if (mp.isPlaying()) mp.pause();
        // While paused, annotations switch to DrawDrop; resume switches them back to Pointer.
        advancedAnnotationsWrapper.onModeChange(this, DrawingMode.DrawDrop);
        mpState = PlayerState.PAUSED;
        DataChannelAction.PAUSED_PLAYER.send();
        post(new Runnable() {
            @Override
            public void run() {
                CallActivity activity = (CallActivity) playerCallback;
                activity.inactivityTimer.reset();
                activity.refreshPlayerState();
                DataChannelAction.PAUSED_PLAYER.send(activity.dataChannel);
            }
        });
    }

    /**
     * If start() throws, a toast is shown and unloadUri clears the uri and tears down rendering;
     * the early return skips the resumed notifications.
     */
    private void mediaPlayerResume() {
        if (log.debugEnabled) Log.d(log.tag, "mediaPlayerResume()");
        if (!isMediaPlayerReady(mp)) return;
        isPaused = false;
        CapabilityManager.getInstance().applyPresetF();
        if (!mp.isPlaying()) {
            try {
                mp.start();
            } catch (RuntimeException e) {
                Toast.makeText(getContext(), R.string.universal_call_error_video_file, Toast.LENGTH_SHORT).show();
                unloadUri();
                return;
            }
        }
        advancedAnnotationsWrapper.onModeChange(this, DrawingMode.Pointer);
        mpState = PlayerState.STARTED;
        showBar();
        DataChannelAction.RESUMED_PLAYER.send();
        post(new Runnable() {
            @Override
            public void run() {
                CallActivity activity = (CallActivity) playerCallback;
                activity.inactivityTimer.reset();
                activity.refreshPlayerState();
                DataChannelAction.RESUMED_PLAYER.send(activity.dataChannel);
            }
        });
    }

    /**
     * Lets callbacks from any thread ask for a relayout on the UI thread.
     */
    private void postRequestLayout() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Restart the rendering using the current uri
     */
    private void restartRendering() {
        if (log.debugEnabled) Log.d(log.tag, "restartRendering()");
        // Does nothing unless both started and rendering. loadUri has already stored the new uri,
        // so a later startRendering uses it.
        if (isStarted && isRendering) {
            stopRendering();
            startRendering();
        }
    }

    /**
     * Start rendering the current uri once a surface is available.
     * Does nothing if the rendering is already running.
     */
    private void startRendering() {
        log.info("startRendering() " + who);
        // isStarted is not checked here; if the view is not started, the prepared listener
        // destroys the new player instead of playing it.
        if (null == surface || isRendering || uri == null) return;
        mediaPlayerInit();
        post(
            new Runnable() {
                @Override
                public void run() {
                    // Posted so the transform and layout are recomputed on the UI thread after the
                    // player exists.
                    updateScaling();
                    requestLayout();
                }
            });
    }

    /**
     * Stop the rendering
     */
    private void stopRendering() {
        if (log.debugEnabled) Log.d(log.tag, "stopRendering()");
        // Does nothing when no player was initialised, so repeated stops are harmless.
        if (!isRendering) return;
        mediaPlayerDestroy();
        post(
            new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
    }

    /**
     * Maps the view bounds onto the rectangle the video should occupy, as computed by
     * applyScaleType, and applies that as the TextureView transform.
     */
    private void updateScaling() {
        // recomputed dst dimension according to scaling rules
        src.right = getWidth();
        src.bottom = getHeight();

        // Until the video size is known, the view's own size stands in for it.
        float mpW = previewSize != null ? previewSize.x : src.right;
        float mpH = previewSize != null ? previewSize.y : src.bottom;

        BitmapUtils.applyScaleType(scaleType, dst, mpW, mpH, src.right, src.bottom);

        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);

        setTransform(matrix);
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 while not ready, so a progress bar reads zero during preparation or after
        // teardown.
        if (!isMediaPlayerReady(mp)) return 0;
        return mp.getCurrentPosition();
    }

    @Override
    public int getDuration() {

        if (!isMediaPlayerReady(mp)) return 0;
        return mp.getDuration();
    }

    @Override
    public Point getPreviewSize() {
        return previewSize;
    }

    @SuppressLint("WrongThread")
    public void hideBar() {
        if (log.debugEnabled) Log.d(log.tag, "hideBar()");
        if (bar == null) return;
        // The bar is a view, so off the UI thread the call re-posts itself there.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // fade the bar out if it is shown and not being scrubbed
            if (bar.showing && !bar.scrubbing) {
                bar.progressHandler.removeMessages(1);
                bar.showing = false;
                bar.animate().alpha(0f).setInterpolator(VideoPlayerBar.accelerateInterpolator).setListener(new HideBarListener(bar)).start();
            }
        } else {
            post(
                new Runnable() {
                    @Override
                    public void run() {
                        hideBar();
                    }
                });
        }
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public boolean isPlaying() {
        return isMediaPlayerReady(mp) && mp.isPlaying();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * A null uri is allowed: startRendering then returns early, and a restart only stops the
     * current player.
     */
    public void loadUri(Uri uri) {
        log.debug("loadUri(%s)", uri);
        this.uri = uri;
        if (isRendering) restartRendering();
        else startRendering();
    }

    /**
     * Called when this view is attached to the current {@link android.view.Window}
     */
    @Override
    public void onAttachedToWindow() {
        if (log.debugEnabled) Log.d(log.tag, "onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    /**
     * Binds the current {@link Call} and the {@link Sink.VideoSink} the produced frames are sent to.
     * @param call the current call, now bound
     * @param sink the sink used to send the produced stream.
     */
    @Override
    public void onBind(Call call, Sink.VideoSink sink) {
        // The sink is picked up on the next render tick. call.options replaces parameters, so
        // binding before start lets its framerate set the frame interval.
        if (log.debugEnabled) Log.d(log.tag, "onBind()");
        this.call = call;
        this.sink = sink;
        this.parameters = call.options;
    }

    /**
     * Called when this view is detached from the current {@link android.view.Window}
     */
    @Override
    public void onDetachedFromWindow() {
        if (log.debugEnabled) Log.d(log.tag, "onDetachedFromWindow()");
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a known video size, measurement uses it; otherwise the default spec-based size is
        // used.
        if (previewSize != null) BitmapUtils.measureWithPreview(measureDim, previewSize, widthMeasureSpec, heightMeasureSpec);
        else BitmapUtils.measureDefault(measureDim, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureDim.width, measureDim.height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the view-to-video mapping, so the transform is recomputed and the
        // annotations are shown against the new bounds.
        updateScaling();
        advancedAnnotationsWrapper.onShow(this, this);
    }

    /**
     * Starts the producer and the rendering.
     */
    @Override
    public void onStart() {
        if (log.debugEnabled) Log.d(log.tag, "onStart()");
        // If the surface is not available yet, startRendering returns early and
        // onSurfaceTextureAvailable starts playback later.
        isStarted = true;
        isPaused = false;
        advancedAnnotationsWrapper.setAnchor(this);
        advancedAnnotationsWrapper.onShow(this, this);
        advancedAnnotationsWrapper.onDismiss(this);
        CapabilityManager.getInstance().applyPresetB();
        startRendering();
    }

    /**
     * Stops the producer and the rendering and clears the restored playback state.
     */
    @Override
    public void onStop() {
        if (log.debugEnabled) Log.d(log.tag, "onStop()");
        isStarted = false;
        isPaused = false;
        CapabilityManager.getInstance().applyPresetH();
        stopRendering();
        // Clearing the restored values means the next playback starts from the beginning, playing.
        restored = false;
        restoredPaused = false;
        restoredSeekTo = 0;
    }

    /**
     * @see TextureView.SurfaceTextureListener in order to get notified for the {@link TextureView} creation
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        log.debug("onSurfaceTextureAvailable(%d, %d)", width, height);
        // MediaPlayer needs a Surface, so the SurfaceTexture is wrapped before starting.
        this.surface = new Surface(surface);
        startRendering();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (log.debugEnabled) Log.d(log.tag, "onSurfaceTextureDestroyed()");
        // Position and paused state are saved before stopRendering destroys the player, so the
        // next prepare can seek back and keep the paused state.
        if (isMediaPlayerReady(mp)) {
            restored = true;
            restoredSeekTo = mp.getCurrentPosition();
            restoredPaused = !mp.isPlaying();
        }
        this.surface = null;
        stopRendering();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        log.debug("onSurfaceTextureSizeChanged(%d, %d)", width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Unbinds the current {@link Call} and its sink.
     */
    @Override
    public void onUnbind() {
        if (log.debugEnabled) Log.d(log.tag, "onUnbind()");
        isStarted = false;
        isPaused = false;
        // Does not stop the player. Clearing the sink stops frame sending on the next tick, and
        // parameters return to defaults.
        this.parameters = new Call.CallOptions();
        this.call = null;
        this.sink = null;
        this.previewSize = null;
        postRequestLayout();
    }

    /**
     * Pause the video file playback.
     */
    @Override
    public void pause() {
        if (log.debugEnabled) Log.d(log.tag, "pause()");
        mediaPlayerPause();
    }

    public void resetState() {
        restored = false;
        restoredSeekTo = 0;
        restoredPaused = false;
    }

    /**
     * Attachment.size is reused as the seek position in ms and cached as the paused flag; both are
     * applied once the loaded uri is prepared.
     */
    public void restore(Attachment attachment) {
        if (attachment != null && attachment.uri != null) {
            restored = true;
            restoredSeekTo = attachment.size;
            restoredPaused = attachment.cached;
            loadUri(attachment.uri);
        }
    }

    /**
     * Resume the video file playback.
     */
    @Override
    public void resume() {
        if (log.debugEnabled) Log.d(log.tag, "resume()");
        mediaPlayerResume();
    }

    /**
     * Inverse of restore: a player paused at 12000 ms gives size 12000 and cached true. When the
     * player is not ready, the uri is kept with position 0, playing.
     */
    public Attachment saveState() {
        if (uri == null) return null;
        Attachment attachment = new Attachment();
        attachment.uri = uri;
        if (isMediaPlayerReady(mp)) {
            attachment.size = getCurrentPosition();
            attachment.cached = !isPlaying();
        } else {
            attachment.size = 0;
            attachment.cached = false;
        }
        return attachment;
    }

    @Override
    public void seekTo(int millis) {
        log.debug("seekTo(%d)", millis);
        if (!isMediaPlayerReady(mp)) return;
        mp.seekTo(millis);
    }

    /**
     * Clamps the target to the clip. At 5000 ms with offset -10000 the target is 0; at 58000 ms
     * with offset 10000 in a 60000 ms clip it is 60000.
     */
    public void seekToRelative(int offset) {
        log.debug("seekToRelative(%d)", offset);
        if (!isMediaPlayerReady(mp)) return;
        mp.seekTo(Math.max(0, Math.min(mp.getCurrentPosition() + offset, mp.getDuration())));
    }

    public void setOnPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    /**
     * The bar must be non-null here. It takes this view's visibility, and the setVisibility
     * override keeps the two in step afterwards.
     */
    public void setVideoPlayerBar(VideoPlayerBar videoPlayerBar) {
        this.bar = videoPlayerBar;
        bar.setVisibility(getVisibility());
        bar.setMediaPlayerController(this);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (bar != null) bar.setVisibility(visibility);
    }

    public void showBar() {
        if (log.debugEnabled) Log.d(log.tag, "showBar()");
        // The bar stays hidden while there is no ready player.
        if (!isMediaPlayerReady(mp)) return;
        if (bar == null) return;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            bar.show();
        } else {
            post(
                new Runnable() {
                    @Override
                    public void run() {
                        showBar();
                    }
                });
        }
    }

    public Bitmap snapshot() {
        // Read once into a local because mediaPlayerDestroy can null the field from another
        // thread.
        RenderHandler senderHandler = this.senderHandler;
        if (senderHandler == null) return null;
        Bitmap lastFrame = senderHandler.lastFrame;
        if (lastFrame == null || lastFrame.isRecycled()) return null;
        ViewParent viewParent = getParent();
        // The copy is mutable only when the parent is a MyVideoProducerWrapper; the channel
        // conversion is then applied to the copy, leaving lastFrame untouched.
        Bitmap bitmap = lastFrame
            .copy(lastFrame.getConfig(), viewParent instanceof MyVideoProducerWrapper);
        Jni.nConvertBGR2RGB(bitmap);
        return bitmap;
    }

    @Override
    public void startSeek() {
        if (log.debugEnabled) Log.d(log.tag, "startSeek()");
        // Only resets the activity's inactivity timer, on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                ((CallActivity) playerCallback).inactivityTimer.reset();
            }
        });
    }

    public void unloadUri() {
        if (log.debugEnabled) Log.d(log.tag, "unloadUri()");
        // Does nothing unless a uri is loaded and rendering. The uri is cleared first, so nothing
        // restarts it.
        if (uri == null || !isRendering) return;
        uri = null;
        stopRendering();
    }

    /**
     * Holds no methods; every use casts it to CallActivity.
     */
    public interface PlayerCallback {
    }

    /**
     * Runs the frame capture loop on its own HandlerThread. The view is held weakly so a pending
     * loop does not keep it alive, and released makes teardown happen once.
     */
    public static class RenderHandler extends Handler {
        public static final int DEFAULT_WHAT = 0;
        public static final int RELEASE = DEFAULT_WHAT + 2;
        public static final int RENDER = DEFAULT_WHAT + 1;
        /**
         * Reused capture buffer; snapshot() reads it from another thread.
         */
        public Bitmap lastFrame;
        /**
         * Replaced in mediaPlayerInit with 1000 / framerate.
         */
        public long frameIntervalMs = 30;
        public final HandlerThread thread;
        public final WeakReference<MyVideoProducerPlayerView> viewRef;
        public boolean released;

        public RenderHandler(HandlerThread thread, MyVideoProducerPlayerView view) {
            super(thread.getLooper());
            this.thread = thread;
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once released is set, any message still queued other than RELEASE is ignored. This
            // includes RENDER messages posted before RELEASE.
            if (released && msg.what != RELEASE) return;
            MyVideoProducerPlayerView view;
            switch (msg.what) {
                case RENDER:
                    // Once the view has been collected, the handler drops its queue and releases
                    // itself.
                    if ((view = viewRef.get()) == null) {
                        removeCallbacksAndMessages(null);
                        if (!released) {
                            sendEmptyMessage(RELEASE);
                            released = true;
                        }
                        return;
                    }
                    // Start time, used to subtract the capture cost from the next delay.
                    final long timestamp = SystemClock.elapsedRealtime();
                    boolean send = false;
                    Sink.VideoSink videoSink = view.sink;
                    Point previewSize = view.previewSize;
                    try {
                        // Capturing needs an active player, a bound sink and a known video size.
                        if (view.isRendering && videoSink != null && previewSize != null) {
                            int width = view.getWidth();
                            int height = view.getHeight();
                            // scale the frame down to fit within 640x480
                            float factor = Math.min(640f / Math.max(width, height), 480f / Math.min(width, height));
                            width = (int) (width * factor);
                            height = (int) (height * factor);
                            // A new bitmap is allocated only when the target size changes or the
                            // old one was recycled.
                            if (lastFrame == null || lastFrame.isRecycled() || lastFrame.getWidth() != width || lastFrame.getHeight() != height) {
                                lastFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            }
                            lastFrame = view.getBitmap(lastFrame);
                            send = videoSink.sendBitmap(lastFrame);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                    // While paused, the loop ticks every 200 ms instead of at the frame rate.
                    long delay = view.isPaused ? 200 : frameIntervalMs;
                    // After a successful send, the time spent is subtracted: a 66 ms interval with
                    // a 20 ms capture waits 46 ms, and an 80 ms capture waits 0. After a failed or
                    // skipped send the full delay is used.
                    sendEmptyMessageDelayed(RENDER, (send ? Math.max(0, delay - (SystemClock.elapsedRealtime() - timestamp)) : delay));
                    break;
                case RELEASE:
                    if (lastFrame != null) {
                        lastFrame.recycle();
                        lastFrame = null;
                    }
                    // Ends the looper so the thread exits and later messages are dropped.
                    thread.quit();
                    viewRef.clear();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * The subset of MediaPlayer states this view tracks; only PREPARED, STARTED and PAUSED allow
     * player calls.
     */
    public static enum PlayerState {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED
    }

}
