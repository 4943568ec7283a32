/*
 * Captures a View into a bitmap about once a second and hands each frame to a ScreenshareSink on a
 * background thread. Message 1 on this main-looper handler draws the frame and passes it as
 * message 1 to the worker on its own HandlerThread. The worker calls sendBitmap and then schedules
 * the next capture back here, so only one frame is in flight at a time. The bitmap, canvas and
 * stopped flag are shared by both threads, and stop() queues message 0 so the worker frees the
 * bitmap and quits.
 */
package screenshare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import app.call2.Sink;

public class ScreenshareSender extends Handler {
    /**
     * Receiving end.
     */
    public final Sink.ScreenshareSink listener;
    /**
     * View being captured.
     */
    public final WeakReference<View> viewRef;

    public final HandlerThread thread;
    public final ScreenshareWorker worker;

    /**
     * Kept between captures so a frame of unchanged size reuses the same bitmap and canvas; the
     * worker reads lastBitmap to decide what to recycle.
     */
    public Bitmap lastBitmap;
    public Canvas canvas;

    /**
     * Flag set when screenshare is stopped.
     */
    public boolean stopped;

    public ScreenshareSender(View view, Sink.ScreenshareSink listener) {
        // Bound to the main looper, so every capture and view.draw runs on the UI thread whatever
        // thread builds the sender.
        super(Looper.getMainLooper());
        // save references
        this.listener = listener;
        // Held weakly so the sender does not keep the view alive.
        viewRef = new WeakReference<>(view);
        // setup worker
        thread = new HandlerThread("ScreenshareSenderHandlerThread");
        thread.start();
        worker = new ScreenshareWorker(thread.getLooper());
        // start!
        sendEmptyMessage(1);
    }

    public void stop() {
        if (stopped)
            return;
        stopped = true;
        // remove callbacks
        removeCallbacksAndMessages(null);
        // Clearing both queues drops any pending capture and any unsent frame, so the dispose
        // message queued next is the worker's only remaining work.
        worker.removeCallbacksAndMessages(null);
        worker.sendEmptyMessage(0);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            synchronized (this) {
                // check if stopped
                if (stopped)
                    return;
                // get objects
                Bitmap bmp = lastBitmap;
                Canvas canvas = this.canvas;
                // get view
                View view = viewRef.get();
                // A collected view ends the loop, because nothing is rescheduled.
                if (view == null) {
                    return;
                }
                boolean instanceofWebview = view instanceof WebView;
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                int viewArea = viewWidth * viewHeight;
                // A view not yet laid out has zero width or height, so capture retries after one
                // second instead of creating an empty bitmap.
                if (viewWidth <= 0 || viewHeight <= 0) {
                    // nothing to draw yet; try again after a second
                    sendEmptyMessageDelayed(1, 1000L);
                    return;
                }
                // perform rescaling
                double scaleFactor;
                // A 2560 by 1440 view has area 3,686,400, above the limit, and is rescaled; a 1280
                // by 720 view (921,600) keeps factor 1.0.
                if (viewArea > 2073600) { // 1920 x 1080 pixels
                    // rescale
                    scaleFactor = Sink.computeScaleFactor(viewWidth, viewHeight, 2073600);
                    viewWidth = (int) (viewWidth * scaleFactor);
                    viewHeight = (int) (viewHeight * scaleFactor);
                } else {
                    // no rescale
                    scaleFactor = 1.0;
                }
                // create objects if they don't exist
                if (canvas == null) {
                    canvas = new Canvas();
                }
                // create bitmap if size is different
                if (bmp == null
                        || bmp.getWidth() != viewWidth
                        || bmp.getHeight() != viewHeight) {
                    // recycle if not null
                    if (bmp != null) {
                        bmp.recycle();
                    }
                    // create new bitmap
                    bmp = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    // bitmap is opaque
                    bmp.setHasAlpha(false);
                    // set bitmap
                    canvas.setBitmap(bmp);
                }
                // offset by the web view's scroll position
                if (instanceofWebview) {
                    canvas.save();
                    // The translation is applied before scaling, so the scroll offsets are
                    // multiplied by the factor to move the content by the right number of bitmap
                    // pixels.
                    canvas.translate(
                            -view.getScrollX() * (float) scaleFactor,
                            -view.getScrollY() * (float) scaleFactor
                    );
                }
                // scale canvas if needed
                if (scaleFactor < 1.0) {
                    canvas.save();
                    canvas.scale((float) scaleFactor, (float) scaleFactor);
                }
                // draw
                view.draw(canvas);
                // restore canvas if scaling
                if (scaleFactor < 1.0) {
                    // Restores undo the saves in reverse order, so the reused canvas starts
                    // unscaled and untranslated on the next capture.
                    canvas.restore();
                }
                if (instanceofWebview) {
                    canvas.restore();
                }
                // set references
                lastBitmap = bmp;
                this.canvas = canvas;
                // remove old messages
                worker.removeMessages(1);
                // prepare to send bitmap
                if (!stopped) {
                    // Also drops any queued capture, since the worker schedules the next one after
                    // it sends this frame.
                    removeMessages(1);
                    worker.sendMessage(worker.obtainMessage(1, bmp));
                }
            }
            return;
        }
        super.handleMessage(msg);
    }

    public class ScreenshareWorker extends Handler {
        public ScreenshareWorker(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // stopped?
                    if (stopped)
                        return;
                    // start time
                    long then = SystemClock.elapsedRealtime();
                    // send bitmap
                    Sink.ScreenshareSink listener = ScreenshareSender.this.listener;
                    Bitmap bmp = (Bitmap) msg.obj;
                    // Returning here skips scheduling the next capture.
                    if (bmp == null || bmp.isRecycled())
                        return;
                    boolean success = listener.sendBitmap(bmp);
                    // Only a bitmap that is no longer the current lastBitmap is recycled; the
                    // current one stays for reuse by the next capture.
                    if (bmp != lastBitmap) {
                        bmp.recycle();
                    }
                    // stopped check
                    if (stopped)
                        return;
                    // delay in ms
                    long delay;
                    if (success) {
                        long now = SystemClock.elapsedRealtime();
                        // Aims for one capture per second, measured from the start of the send: a
                        // 300 ms send waits 700 ms, and a 1200 ms send waits 0.
                        delay = Math.max(0L, 1000L - (now - then));
                    } else {
                        delay = 1000L;
                    }
                    // schedule next capture
                    ScreenshareSender.this.sendEmptyMessageDelayed(1, delay);
                    return;
                }
                case 0: {
                    // dispose resources
                    if (lastBitmap != null) {
                        // Runs on the worker thread after stop() and frees the last frame; the
                        // later thread.quit discards any messages still queued.
                        lastBitmap.recycle();
                        lastBitmap = null;
                    }
                    if (canvas != null) {
                        canvas = null;
                    }
                    thread.quit();
                    // release viewRef
                    viewRef.clear();
                    return;
                }
            }
            super.handleMessage(msg);
        }
    }
}
