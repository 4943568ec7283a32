package app.call.sharing;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lanmezo.universal.internal.model.DataChannelAction;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import net.midanex.sdk.Call;

import app.call.AppContext;
import app.call.Universal;
import app.capability.CapabilityManager;
import app.call2.ScreenshareModule;
import app.call2.ScreenshareProducer;
import app.call2.Sink;
import app.util.AppInfo;

/**
 * Screen sharing producer that mirrors the display through MediaProjection into an ImageReader and
 * feeds the frames to the bound sink.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreencastManager implements ScreenshareProducer {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    public static volatile ScreencastManager instance;

    public final WindowManager windowManager; // final
    public final Handler handler; // final
    public final ScreencastSurfaceView overlayView; // final
    public final Capturer capturer; // final
    public boolean started;

    public ScreencastManager(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity.
        context = context.getApplicationContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        handler = Universal.MAIN_HANDLER;
        overlayView = new ScreencastSurfaceView(context);
        capturer = new Capturer(context);
    }

    /**
     * Lazily builds one shared instance; the lock is taken only while it is still null.
     */
    public static ScreencastManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreencastManager.class) {
                if (instance == null) {
                    instance = new ScreencastManager(context);
                }
            }
        }
        return instance;
    }

    public static WindowManager.LayoutParams createLayoutParams(ScreencastManager owner) {
        final Point size = AppContext.getDisplaySize(owner.windowManager);
        // Full-screen overlay that takes neither focus nor touches, so input passes through to the
        // apps beneath it.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                size.x,
                size.y,
                AppInfo.isAtLeastOreo()
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT
        );
        lp.gravity = Gravity.TOP | Gravity.START;
        return lp;
    }

    /**
     * Clears the projection grant, so start returns false until a new result is stored.
     */
    public static void resetCapturer(Context context) {
        final Capturer capturer = ScreencastManager.getInstance(context).capturer;
        capturer.resultCode = Activity.RESULT_CANCELED;
        capturer.resultData = null;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void onBind(Call call, Sink.ScreenshareSink consumer) {
        this.capturer.consumer = consumer;

        // The call option "share.profile" caps the capture size; it may be absent.
        ScreenshareModule.Resolution profile =
                (ScreenshareModule.Resolution) call.options.bundle.get("share.profile");
        if (profile == null) {
            profile = Call.CallOptions.defaultResolution;
        }
        this.capturer.profile = profile;
    }

    @Override
    public void onStart() {
        // Capabilities are removed before capture starts and added back in onStop, so the two
        // lists must stay identical.
        started = true;
        CapabilityManager capabilityManager = CapabilityManager.getInstance();
        String[] capabilities = {"sn", "zo", "fl", "ga", "oc", "cb", "ns", "uh", "cc", "cp"};
        capabilityManager.pendingRemove.addAll(Arrays.asList(capabilities));
        capabilityManager.flushCapabilities();
        // The start event and the overlay are only sent when capture really began, so both are
        // skipped when no grant is held or capture is already running.
        if (capturer.start()) {
            DataChannelAction.STARTED_SCREENCAST.send();
            handler.post(new AddOverlayTask(this));
        }
    }

    @Override
    public void onStop() {
        // Only a running capture sends the stop event and removes the overlay; started is cleared
        // and capabilities restored in all cases.
        if (capturer.stop()) {
            DataChannelAction.STOPPED_SCREENCAST.send();
            handler.post(new RemoveOverlayTask(this));
        }
        started = false;
        CapabilityManager capabilityManager = CapabilityManager.getInstance();
        String[] capabilities = {"sn", "zo", "fl", "ga", "oc", "cb", "ns", "uh", "cc", "cp"};
        capabilityManager.pendingAdd.addAll(Arrays.asList(capabilities));
        capabilityManager.flushCapabilities();
    }

    @Override
    public void onUnbind() {
        // Frames that arrive after unbinding are dropped, because the image listener checks for a
        // null consumer.
        this.capturer.consumer = null;
    }

    public class ScreencastSurfaceView extends View {
        public ScreencastSurfaceView(Context context) {
            super(context);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Always measures to the full display size, whatever the parent asks for.
            final Point size = AppContext.getDisplaySize(windowManager);
            setMeasuredDimension(size.x, size.y);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Zero sizes mean the first layout or a detach; only a real resize from a non-zero
            // size restarts capture at the new dimensions.
            if (w != 0 && h != 0 && oldw != 0 && oldh != 0) {
                final Capturer capturer = ScreencastManager.this.capturer;
                if (capturer.resultData != null) {
                    // restart capturing if the view has been resized
                    if (capturer.capturing) {
                        capturer.stop();
                    }
                    capturer.start();
                }
            }
        }
    }

    /**
     * Holds the projection grant and the capture pipeline; lock serialises frame delivery against
     * teardown in stop.
     */
    public static class Capturer {
        public final Context context; // final
        public final Object lock; // final
        public ScreenshareModule.Resolution profile;
        public boolean capturing;
        public int resultCode;
        public Intent resultData;
        public VirtualDisplay virtualDisplay;
        public ImageReader imageReader;
        public MediaProjection mediaProjection;
        public Sink.ScreenshareSink consumer;
        public Handler handler;
        public HandlerThread handlerThread;

        public Capturer(Context context) {
            this.lock = new Object();
            this.context = context;
        }

        /**
         * Returns true only when a grant is present and capture was not already running.
         */
        public boolean start() {
            if (resultData != null && !capturing) {
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

                final ScreenshareModule.Resolution profile = this.profile;
                final int width = displayMetrics.widthPixels;
                final int height = displayMetrics.heightPixels;
                // 2073600 = 1920 x 1080 pixels
                final int shareBounds = profile == null
                        ? 2073600
                        : Math.min(2073600, profile.width * profile.height);
                // A 2560x1440 screen gives 3686400 pixels, above the 2073600 cap, so it is scaled
                // down.
                final int resolutionBounds = width * height;

                Point targetSize;
                if (resolutionBounds > shareBounds) {
                    // The scale is computed against shareBounds, so a smaller profile sets the
                    // target size.
                    final double scaleFactor = Sink.computeScaleFactor(width, height, shareBounds);
                    targetSize = new Point(
                            (int) (width * scaleFactor),
                            (int) (height * scaleFactor)
                    );
                } else {
                    targetSize = new Point(width, height);
                }
                final int imageWidth = targetSize.x;
                final int imageHeight = targetSize.y;

                // Frames are delivered on a dedicated thread, so the image callback never runs on
                // the main thread.
                handlerThread = new HandlerThread("ScreencastHandlerThread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());

                final MediaProjectionManager manager =
                        (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mediaProjection = manager.getMediaProjection(resultCode, resultData);

                // Two buffers let one frame be read while the next is written.
                imageReader = ImageReader.newInstance(imageWidth, imageHeight, PixelFormat.RGBA_8888, 2);
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                    // One permit allows at most one frame to be sent at a time; a frame that
                    // arrives while it is held is dropped.
                    public final Semaphore permits = new Semaphore(1);

                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        synchronized (lock) {
                            Semaphore semaphore = null;
                            // acquireLatestImage skips stale frames; try-with-resources closes the
                            // image on every path.
                            try (Image image = reader.acquireLatestImage()) {
                                if (image == null) {
                                    return;
                                }
                                // Frames still queued after stop cleared capturing are discarded.
                                if (!capturing) {
                                    return;
                                }
                                if (permits.tryAcquire()) {
                                    semaphore = permits;
                                    final int height = reader.getHeight();
                                    final int width = reader.getWidth();
                                    final Image.Plane plane = image.getPlanes()[0];
                                    final ByteBuffer buffer = plane.getBuffer();
                                    final Sink.ScreenshareSink consumer = Capturer.this.consumer;
                                    if (consumer != null && buffer != null) {
                                        consumer.sendByteBuffer(buffer, width, height, plane.getRowStride(), 0, 3);
                                    }
                                }
                            } catch (Exception e) {
                                Universal.LOG.error(e);
                            }

                            // The permit is released only when it was taken, even after an
                            // exception.
                            if (semaphore != null) {
                                semaphore.release();
                            }
                        }
                    }
                }, handler);

                // The virtual display is created last, once the reader and its listener are ready
                // to receive frames.
                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "universal_screencast",
                        imageWidth, imageHeight, displayMetrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                        imageReader.getSurface(), null, null
                );

                capturing = true;
                return true;
            }
            return false;
        }

        public boolean stop() {
            if (!capturing) {
                return false;
            }
            // Cleared and the listener removed before taking the lock, so any running callback
            // finishes and no new frame is handled while resources are released.
            capturing = false;
            imageReader.setOnImageAvailableListener(null, null);
            synchronized (lock) {
                virtualDisplay.release();
                virtualDisplay = null;

                mediaProjection.stop();
                mediaProjection = null;

                imageReader.close();
                imageReader = null;

                handlerThread.quit();
                handlerThread = null;
                handler = null;
                return true;
            }
        }
    }
}
