package app.call2;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;

import app.util.Preconditions;
import app.util.Logger2;
import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;
import app.call.ErrorReporter;

public abstract class Sink {

    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.SINK);

    public final Rtcc rtcc;
    public final Call call;

    /**
     * Whether this sink has been torn down; checked before each send.
     */
    public volatile boolean tornDown;

    public Sink(Rtcc rtcc, Call call) {
        this.rtcc = rtcc;
        this.call = call;
    }

    /**
     * Computes scale factor to keep size of a
     * {@code width} x {@code height} rectangle below {@code maxArea}
     * @param width of the rectangle
     * @param height of the rectangle
     * @param maxArea the maximum area allowed for the rectangle
     * @return a scale factor keeping size of the rectangle below {@code maxArea}
     */
    public static double computeScaleFactor(int width, int height, int maxArea) {
        // Zero or negative sizes give a factor of 1, which also avoids dividing by zero below.
        if (width <= 0 || height <= 0) {
            return 1;
        }

        // n is the aspect ratio, always at least 1. Example: 1920x1080 with maxArea 921600 gives n
        // ≈ 1.778, newWidth = 720, newHeight = 1280, factor 720/1080 ≈ 0.667, i.e. 1280x720.
        double n = (double) Math.max(width, height) / (double) Math.min(width, height);
        double newWidth = Math.sqrt(maxArea / n);
        double newHeight = newWidth * n;

        double scaleWidthBy = newWidth / Math.min(width, height);
        double scaleHeightBy = newHeight / Math.max(width, height);

        // The smaller factor is taken so neither side exceeds its target; the result can be above
        // 1 when the rectangle is already smaller than maxArea.
        return Math.min(scaleWidthBy, scaleHeightBy);
    }

    /**
     * Expected to be called by overriding method to check we are not currently
     * calling any of the {@link Sink} method from the main thread
     */
    public void checkBackgroundThread() {
        // Do not [send] from UI thread
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // The exception is reported before being thrown, so the misuse is recorded even if a
            // caller catches it.
            IllegalStateException exception = new IllegalStateException("[Sink] " +
                                                                        "must be use from a " +
                                                                        "background thread");
            ErrorReporter.report(exception);
            throw exception;
        }
    }

    /**
     * Expected to be called before sending anything from a [Sink] object
     * @return {@code true} if the {@link Sink} is ready to send
     */
    public boolean canSend() {
        // tornDown is volatile so a teardown from another thread is seen by the next send.
        if (tornDown) {
            if (LOG.infoEnabled) Log.i(LOG.tag, "Sink must not be [teardown]");
            return false;
        }

        if (!(rtcc.status() == Rtcc.Status.CONNECTED)) {
            return false;
        }

        if (!Preconditions.checkCallStatus(LOG, call, Call.CallStatus.ACTIVE)) {
            return false;
        }

        return true;
    }

    /**
     * Sink allowing sending video frames to other participant.
     */
    public static class VideoSink extends Sink {

        public VideoSink(Rtcc rtcc, Call call) {
            super(
                    rtcc,
                    call);
        }

        /**
         * Send a bitmap to this {@link Sink}
         * <p>
         * This method must be called from a <b>BACKGROUND</b> thread
         *
         * @param bitmap - the {@link Bitmap} to send, must be not null and not recycled
         * @return <p>
         * true: frame successfully sent to jni
         * false: frame not sent to jni
         * @see #sendVideoByteBuffer
         * @see #sendVideoByteArray
         */
        public boolean sendBitmap(Bitmap bitmap) {
            checkBackgroundThread();

            if (bitmap == null) {
                throw Preconditions.illegalArgument("[bitmap] must not be null");
            }

            if (!canSend()) {
                return false;
            }

            // The video sink waits on the call's video module being alive; the screenshare sink
            // below checks the screenshare module instead.
            if (!call.videoModule.isAlive()) {
                if (LOG.errorEnabled)
                    Log.e(LOG.tag, "[Call] is not ready to send video");
                return false;
            }

            if (bitmap.isRecycled()) {
                if (LOG.errorEnabled)
                    Log.e(LOG.tag, "[bitmap] must not be recycled");
                return false;
            }

            if (!Preconditions.checkVideoSize(LOG, bitmap.getWidth(), bitmap.getHeight())) {
                return false;
            }

            // Width and height are already checked, so the native call gets only a live bitmap of
            // accepted size.
            return Jni.nSendVideoBitmap(bitmap, 0, 0, 3);
        }

        /**
         * Send a video frame embedded as {@link ByteBuffer} to this {@link Sink}.
         * <p>
         * This method must be called from a <b>BACKGROUND</b> thread.
         * <p>
         * @param data        - the video as {@link ByteBuffer}, must not be null
         * @param width       - width of the video in pixels
         * @param height      - height of the video in pixels
         * @param stride      - stride of the data
         * @param orientation - orientation of the data in degrees, must be included in range [0 - 360]
         * @param format      - format of the data
         * @return <p>
         * true: frame successfully sent to jni
         * false: frame not sent to jni
         * @see #sendBitmap(Bitmap)
         * @see #sendVideoByteArray
         */
        public boolean sendVideoByteBuffer(ByteBuffer data, int width, int height, int stride, int orientation, int format) {
            checkBackgroundThread();

            if (data == null) {
                throw Preconditions.illegalArgument("[data] must not be null");
            }

            if (!canSend()) {
                return false;
            }

            if (!call.videoModule.isAlive()) {
                if (LOG.errorEnabled)
                    Log.e(LOG.tag, "[Call] is not ready to send video");
                return false;
            }

            if (!Preconditions.checkVideoSize(LOG, width, height)) {
                return false;
            }

            // Both 0 and 360 are accepted.
            if (orientation < 0 || orientation > 360) {
                LOG.error("[orientation] must be in range [0 - 360] but is [%d]", orientation);
                return false;
            }

            return Jni.nSendVideoByteBuffer(data, width, height, stride, orientation, format);
        }

        /**
         * Send a video frame embedded as {@code byte[]} to this {@link Sink}.
         * <p>
         * This method must be called from a <b>BACKGROUND</b> thread.
         * <p>
         * @param data        - The byte array containing the data, must not be null
         * @param width       - width of the video in pixels
         * @param height      - height of the video in pixels
         * @param stride      - stride of the data
         * @param orientation - orientation of the data in degrees, must be included in range [0 - 360]
         * @param format      - format of the data
         * @return <p>
         * true: frame successfully sent to jni
         * false: frame not sent to jni
         * @see #sendBitmap(Bitmap)
         * @see #sendVideoByteBuffer
         */
        public boolean sendVideoByteArray(byte[] data, int width, int height, int stride, int orientation, int format) {
            checkBackgroundThread();

            if (data == null) {
                throw Preconditions.illegalArgument("[data] must not be null");
            }

            if (!canSend()) {
                return false;
            }

            if (!call.videoModule.isAlive()) {
                if (LOG.errorEnabled)
                    Log.e(LOG.tag, "[Call] is not ready to send video");
                return false;
            }

            if (!Preconditions.checkVideoSize(LOG, width, height)) {
                return false;
            }

            if (orientation < 0 || orientation > 360) {
                LOG.error("[orientation] must be in range [0 - 360] but is [%d]", orientation);
                return false;
            }

            return Jni.nSendVideoByteArray(data, width, height, stride, orientation, format);
        }
    }

    /**
     * Sink allowing sending Screenshare frame to other participant.
     * This sink must be used from a background thread
     */
    public static class ScreenshareSink extends Sink {

        public ScreenshareSink(Rtcc rtcc, Call call) {
            super(rtcc,
                  call
            );
        }

        /**
         * See {@link VideoSink#sendVideoByteArray(byte[], int, int, int, int, int)} for parameters information.
         * <p>This method must be called from a background thread
         * <p>
         * @return true: frame successfully sent to jni
         * false: frame not sent to jni
         */
        @TargetApi(19)
        public boolean sendByteBuffer(ByteBuffer data,
                                      int width, int height,
                                      int stride, int orientation,
                                      int format) {
            checkBackgroundThread();

            // This method has no null check on data; a null buffer is passed through to the native
            // call.
            if (!canSend()) {
                return false;
            }

            if (!call.screenshareModule.isUsable()) {
                if (LOG.errorEnabled)
                    Log.e(LOG.tag, "[Call] is not ready to send screenshare");
                return false;
            }

            if (!Preconditions.checkScreenshareSize(LOG, width, height)) {
                return false;
            }

            return Jni.nSendShareByteBuffer(data,
                                 width,
                                 height,
                                 stride,
                                 orientation,
                                 format);
        }

        /**
         * Send a bitmap to this {@link Sink}
         * <p>
         * This method must be called from a background thread
         *
         * @param bitmap - the [Bitmap] to send, must not be recycled
         * @return true: frame successfully sent to jni
         * false: frame not sent to jni
         */
        public boolean sendBitmap(Bitmap bitmap) {
            checkBackgroundThread();

            if (!canSend()) {
                return false;
            }

            if (!call.screenshareModule.isUsable()) {
                if (LOG.errorEnabled)
                    Log.e(LOG.tag, "[Call] is not ready to send screenshare");
                return false;
            }

            // bitmap is not null-checked here, so a null bitmap throws NullPointerException at
            // this line.
            if (bitmap.isRecycled()) {
                if (LOG.errorEnabled)
                    Log.e(LOG.tag, "[bitmap] must not be recycled");

                return false;
            }

            if (!Preconditions.checkScreenshareSize(LOG, bitmap.getWidth(), bitmap.getHeight())) {
                return false;
            }

            return Jni.nSendShareBitmap(bitmap, 0, 0, 3);
        }
    }

    /**
     * Sink allowing sending DataChannel frame to other participant.
     * <p>
     * This sink must be used from a background thread
     */
    public static class DataChannelSink extends Sink {

        public DataChannelSink(Rtcc rtcc, Call call) {
            super(rtcc,
                  call
            );
        }

        /**
         * Send a bitmap to this {@link Sink}
         * <p>
         * The bitmap is assumed to have 4 bytes per pixel. Stride is the bitmap width * 4.
         * This method must be called from a background thread.
         *
         * @return true: frame successfully sent
         * false: frame not sent
         */
        public boolean sendBitmap(Bitmap bitmap) {
            checkBackgroundThread();

            // Connection and call state are checked before the null check, so a null bitmap
            // returns false instead of throwing while the sink cannot send.
            if (!canSend()) {
                return false;
            }

            if (bitmap == null) {
                throw Preconditions.illegalArgument("[bitmap] must not be null");
            } else if (bitmap.isRecycled()) {
                if (LOG.errorEnabled)
                    Log.e(LOG.tag, "[bitmap] must not be recycled");
                return false;
            }

            // allocate a new java array to put the bitmap into
            ByteBuffer data = ByteBuffer.allocate(bitmap.getByteCount());

            // extract bitmap into data
            bitmap.copyPixelsToBuffer(data);

            // set buffer position to 0 for use
            data.rewind();

            // The stride of width * 4 assumes 4 bytes per pixel; e.g. a 100-pixel-wide bitmap
            // gives stride 400. The array is the whole buffer since it came from allocate.
            return Jni.nDCShareSend(data.array(),
                                bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 4,
                                3, -1);
        }
    }
}
