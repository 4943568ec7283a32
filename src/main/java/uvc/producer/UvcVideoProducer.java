/*
 * Drives a USB camera as a video source for a call. The public lifecycle calls (onStart, pause,
 * resume, onStop) post numbered messages to a SenderHandler on its own HandlerThread, and the
 * static capture methods run there one at a time, configuring the Camera and changing the shared
 * flags started, capturing and paused. Live frames arrive in SenderHandler.onFrame, which forwards
 * each one to the bound sink and keeps a copy; while paused that copy is re-sent on a timer, and
 * snapshots are written from it. Finished state changes are reported to the main thread through
 * mainHandler. onBind must come before capture, since startCapture needs a call, and onStart must
 * come before pause or resume, which do nothing without a handler.
 */
package uvc.producer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.uvc.Camera;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;
import com.lanmezo.uvc.FrameCallback;
import com.lanmezo.uvc.Size;

import app.call.sharing.ShareType;
import app.call.usb.CallUtils;
import app.sdk.core.call.usb.SnapshotUtils;
import app.session.state.CallOptions;
import app.session.state.UsecaseBuilder;
import app.call2.Sink;
import app.call2.VideoModule;
import app.util.Logger2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class UvcVideoProducer implements Producer, DeviceListener, ScaleDetector.ScaleListener {
    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.VIDEO_PRODUCER);

    public final Context context;

    /**
     * Replaced by the call's options in onBind and by a fresh instance in onUnbind. startCapture,
     * doUpdate and setZoom read the video profile, zoom and autofocus from whichever instance is
     * current.
     */
    public Call.CallOptions videoConfig = new Call.CallOptions();

    public Call call;

    public final Device device;
    /**
     * Created in onStart and set to null in onStop; while it is null, pause and resume do nothing
     * and doPause and doSnapshot return early.
     */
    public SenderHandler handler;

    public final UsecaseBuilder mediaSink;

    public WeakReference<MyVideoProducerCameraView.CameraCallback> previewViewRef;
    public WeakReference<TextureView> textureViewRef = new WeakReference<TextureView>(null);

    public SurfaceTexture surfaceTexture;
    public Surface surface;

    /**
     * Set from the camera's negotiated size when capture starts or is updated, and cleared on
     * stop; frames are dropped while it is null.
     */
    public Point previewSize;
    public Sink.VideoSink sink;

    /**
     * started is written on the caller's thread by onStart and onStop, while capturing and paused
     * are written by the capture methods on the handler thread.
     */
    public boolean started;

    public boolean paused;
    public boolean capturing;
    public ScaleDetector helper;

    /**
     * Capture work runs on the handler thread, so state-change runnables are posted here to run on
     * the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UvcVideoProducer(Context context, Device device, UsecaseBuilder mediaSink) {
        this.context = context;
        this.device = device;
        // The detector reports pinch scale through onScale, which ends in setZoom.
        helper = new ScaleDetector(context, this);
        this.mediaSink = mediaSink;
        DeviceManager deviceManager = DeviceManager.instance(context);
        // The listener is removed again only in onDeviceDetached for this producer's own device.
        deviceManager.addDeviceListener(this);
    }

    @Override
    public Point getPreviewSize() {
        return previewSize;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void onUnbind() {
        Log.d("UvcProducer", "onUnbind() called");
        call = null;
        sink = null;
        // A fresh options object means zoom written by setZoom after unbinding no longer lands in
        // the previous call's options.
        videoConfig = new Call.CallOptions();
        if (previewViewRef != null) {
            previewViewRef.clear();
        }
    }

    @Override
    public void onBind(Call call, Sink.VideoSink sink) {
        Log.d("UvcProducer", "onBind() called with: call = [" + call + "], sink = [" + sink + "]");
        this.call = call;
        this.sink = sink;
        this.videoConfig = call.options;
        // Carries the call's stored zoom into the gesture detector so the next pinch scales from
        // that value.
        helper.setZoom(videoConfig.getZoom());
    }

    @Override
    public void pause() {
        if (null != handler) {
            // Message 3 runs doPause on the handler thread.
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    public void resume() {
        if (null != handler) {
            // Message 4 runs doResume on the handler thread.
            handler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onStart() {
        Log.d("UvcProducer", "onStart() called");
        started = true;
        // Each start gets a new thread; onStop quits it through message -1.
        HandlerThread ht = new HandlerThread("UsbSenderHandlerThread");
        ht.start();
        handler = new SenderHandler(this, ht);
        // Message 1 runs startCapture, which returns early if the call, surface or connected
        // device is not there yet; onDevicePermissionGranted can send it again later.
        handler.sendEmptyMessage(1);
        DataChannelAction.USB_CAMERA_ENABLED.send();
    }

    @SuppressLint("WrongThread")
    @Override
    public void onStop() {
        Log.d("UvcProducer", "onStop() called");
        started = false;
        if (handler != null) {
            // Messages are handled in order, so stopCapture (2) finishes before -1 clears the
            // queue and quits the thread; the field is dropped while the thread drains.
            handler.sendEmptyMessage(2);
            handler.sendEmptyMessage(-1);
            handler = null;
        }
        textureViewRef.clear();
        if (surfaceTexture != null) {
            surfaceTexture = null;
        }
        if (surface != null) {
            Log.d("UvcProducer", "onStop: surface.release()");
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onDevicePermissionGranted(Device device) {
        Log.d("UvcProducer", "onDevicePermissionGranted() called with: device = [" + device + "]");
        // Retries capture for a producer that started before USB permission was granted;
        // permission for any device triggers it, and startCapture ignores the request if already
        // capturing.
        if (started && !capturing) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onDeviceAttached(Device device) {
    }

    @Override
    public void onDevicePermissionDenied(Device device) {
    }

    @Override
    public void onDeviceDetached(Device device) {
        // Identity comparison: only the exact Device object this producer was built with triggers
        // teardown.
        if (this.device != device) {
            return;
        }
        DeviceManager deviceManager = DeviceManager.instance(context);
        deviceManager.removeDeviceListener(this);
        if (null != call) {
            VideoModule videoModule = call.videoModule;
            // Releases the producer only if the call's video module still holds this one, so a
            // replacement producer is left in place.
            if (videoModule.getProducer() == this) {
                videoModule.releaseProducer();
            }
        }
    }

    @Override
    public void onScale(float scale) {
        setZoom(scale);
    }

    public void setZoom(float zoom) {
        if (LOG.debugEnabled) {
            LOG.debug("setZoom(%f)", zoom);
        }
        // Stored first so startCapture and doUpdate apply it to the camera later, even when
        // nothing is capturing now.
        videoConfig.bundle.putFloat("camera.zoom", zoom);
        if (capturing && null != device && device.isConnected()) {
            Camera camera = device.getCamera();
            // Camera zoom is an integer percent: 1.5 becomes 150, and the cast truncates, so 1.234
            // becomes 123.
            camera.setZoom((int) (zoom * 100.f));
            // Reads back what the camera accepted, so the value reported below reflects the device
            // rather than the request; if the camera holds 150, zoom becomes 1.5.
            zoom = getZoom();
        }
        DataChannelAction.ZOOMED_CAMERA.send(ViewUtils.floatPercentToIntPercent(zoom));
    }

    public float getZoom() {
        if (null != device && device.isConnected()) {
            Camera camera = device.getCamera();
            // Inverse of the percent scaling in setZoom; 0 is returned when no device is
            // connected.
            return camera.getZoom() / 100.f;
        }
        return 0;
    }

    /**
     * Runs all capture work on the producer's HandlerThread and receives camera frames. It holds
     * the producer weakly, so queued messages do nothing once the producer has been collected.
     */
    public static class SenderHandler extends Handler implements FrameCallback {

        public final WeakReference<UvcVideoProducer> producerRef;
        public final HandlerThread thread;

        /**
         * Direct copy of the latest live frame, repeated while paused and saved by snapshots; null
         * until the first frame arrives and cleared when the thread quits.
         */
        public ByteBuffer frameBuffer;

        public SenderHandler(UvcVideoProducer producer, HandlerThread thread) {
            super(thread.getLooper());
            producerRef = new WeakReference<>(producer);
            this.thread = thread;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UvcVideoProducer producer = producerRef.get();
            switch (msg.what) {
                case 1: {
                    // Collapses duplicate queued start requests into this one.
                    removeMessages(1);
                    if (null != producer) {
                        startCapture(producer);
                    }
                    break;
                }
                case 2: {
                    removeMessages(2);
                    if (null != producer) {
                        stopCapture(producer);
                    }
                    break;
                }
                case 3: {
                    if (null == producer) {
                        break;
                    }
                    doPause(producer);
                    break;
                }
                case 4: {
                    if (null == producer) {
                        break;
                    }
                    doResume(producer);
                    break;
                }
                // Restarts capture so the camera picks up the current options; each half posts its
                // own main-thread notification.
                case 5: {
                    if (producer == null) {
                        break;
                    }
                    stopCapture(producer);
                    startCapture(producer);
                    break;
                }
                case 6: {
                    // The first 6, sent by doPause, carries no buffer, so the stored copy is used;
                    // deliverFrame then reschedules itself with the buffer as obj.
                    Object object = msg.obj;
                    if (object instanceof ByteBuffer) {
                        deliverFrame((ByteBuffer) object);
                    } else if (frameBuffer != null) {
                        deliverFrame(frameBuffer);
                    }
                    break;
                }
                case 7: {
                    if (producer == null) {
                        break;
                    }
                    doSnapshot(producer);
                    break;
                }
                case 8:
                    if (producer == null) {
                        break;
                    }
                    doUpdate(producer);
                    break;
                case -1: {
                    // Drops pending frame repeats and any other queued messages before quitting,
                    // so nothing runs after the looper stops.
                    removeCallbacksAndMessages(null);
                    frameBuffer = null;
                    thread.quit();
                    break;
                }
            }
        }

        // While paused, keeps re-sending the last frame about every 33 ms.
        public final void deliverFrame(ByteBuffer src) {
            UvcVideoProducer producer = producerRef.get();
            if (null == producer) {
                return;
            }
            Sink.VideoSink sink = producer.sink;
            if (null == sink) {
                return;
            }
            Point previewSize = producer.previewSize;
            if (null == previewSize) {
                return;
            }
            // The repeat loop ends by itself: once resumed or stopped, this returns without
            // scheduling another message.
            if (!producer.started || !producer.paused) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            boolean sent = sink.sendVideoByteBuffer(src, previewSize.x, previewSize.y, 0, 0, 2);
            long took = SystemClock.elapsedRealtime() - now;
            // Keeps a roughly 33 ms cadence: a send taking 10 ms waits 23 ms, one taking 40 ms
            // waits 0 because of the max, and a failed send waits the full 33.
            long next = sent ? Math.max(0, 33 - took) : 33;
            Message msg = Message.obtain(this, 6, src);
            sendMessageDelayed(msg, next);
        }

        @Override
        public void onFrame(ByteBuffer data) {
            UvcVideoProducer producer = producerRef.get();
            if (null == producer) {
                return;
            }
            Sink.VideoSink sink = producer.sink;
            if (null == sink) {
                return;
            }
            Point previewSize = producer.previewSize;
            if (null == previewSize) {
                return;
            }
            // Live frames are dropped while paused, so only the repeated copy goes out.
            if (!producer.started || producer.paused) {
                return;
            }
            if (data == null) {
                return;
            }
            // Reallocates only when the frame size changes, keeping the source byte order;
            // otherwise it rewinds so the new copy overwrites from the start.
            if (frameBuffer == null || frameBuffer.capacity() != data.capacity()) {
                frameBuffer = ByteBuffer.allocateDirect(data.capacity());
                frameBuffer.order(data.order());
            } else {
                frameBuffer.rewind();
            }
            sink.sendVideoByteBuffer(data, previewSize.x, previewSize.y, 0, 0, 2);
            // The copy made here is what deliverFrame repeats and doSnapshot saves.
            frameBuffer.put(data);
        }
    }

    /**
     * Runs on the handler thread for messages 2 and 5. It returns early without touching any state
     * when the device is missing or disconnected.
     */
    public static void stopCapture(UvcVideoProducer self) {
        Log.d("UvcProducer", "doStop() called");
        final Device device = self.device;
        if (device == null) {
            Log.e("UvcProducer", "doStart: device is null");
            return;
        }
        if (!device.isConnected()) {
            Log.e("UvcProducer", "doStop: device is not connected");
            return;
        }
        DataChannelAction.STOPPED_CAMERA.send();
        Camera camera = device.getCamera();
        try {
            // capturing is cleared only if both camera calls succeed, while previewSize and paused
            // are reset either way.
            camera.setFrameCallback(null, 4);
            camera.stopPreview();
            self.capturing = false;
        } catch (Exception e) {
            Log.e("UvcProducer", "doStop: ", e);
        }
        self.previewSize = null;
        self.paused = false;
        self.mainHandler.post(new StoppedRunnable(self));
    }

    /**
     * Runs for messages 1 and 5. Each guard logs and returns, so a start that fails leaves
     * capturing false and can be retried by another message 1.
     */
    public static void startCapture(UvcVideoProducer self) {
        Log.d("UvcProducer", "doStart() called");
        if (self.call == null) {
            Log.e("UvcProducer", "doStart: call is null");
            return;
        }
        if (!self.started) {
            Log.e("UvcProducer", "doStart: !isStarted");
            return;
        }
        if (self.capturing) {
            Log.e("UvcProducer", "doStart: isCapturing");
            return;
        }
        if (self.surfaceTexture == null) {
            Log.e("UvcProducer", "doStart: surfaceTexture is null");
            return;
        }
        if (self.surface == null) {
            Log.e("UvcProducer", "doStart: surface is null");
            return;
        }
        final Device device = self.device;
        if (device == null) {
            Log.e("UvcProducer", "doStart: device is null");
            return;
        }
        if (!device.isConnected()) {
            Log.e("UvcProducer", "doStart: device is not connected");
            return;
        }
        Camera camera = device.getCamera();
        Size previewSize = null;
        try {
            camera.setPreviewDisplay(self.surface);
            VideoModule.VideoProfile videoProfile = self.videoConfig.getVideoProfile();
            // Negotiates the size: it asks for the profile size and, if the camera reports
            // something else, such as 1280x960 for a 1280x720 request, sets that reported size
            // instead.
            camera.setPreviewSize(videoProfile.width, videoProfile.height);
            previewSize = camera.getPreviewSize();
            if (previewSize != null) {
                if (previewSize.width != videoProfile.width ||
                        previewSize.height != videoProfile.height) {
                    camera.setPreviewSize(previewSize.width, previewSize.height);
                }
            }
            camera.startPreview();
            camera.updateCameraParams();
            // Frames now flow into SenderHandler.onFrame, and then the zoom and autofocus saved in
            // the options are applied.
            camera.setFrameCallback(self.handler, 4);
            camera.setZoom((int) (self.videoConfig.getZoom() * 100.f));
            camera.setAutoFocus(self.videoConfig.isAutofocus());
            self.capturing = true;
            self.paused = false;
        } catch (Exception e) {
            // On failure, previewSize and the started notification are skipped.
            Log.e("UvcProducer", "doStart: ", e);
            return;
        }
        previewSize = camera.getPreviewSize();
        // Falls back to 640x480 when the camera reports no size, so the null checks on previewSize
        // in the frame path pass.
        self.previewSize = previewSize == null ? new Point(640, 480) : new Point(previewSize.width, previewSize.height);
        DataChannelAction.STARTED_CAMERA.send();
        self.mainHandler.post(new StartedRunnable(self));
    }

    private static void doPause(UvcVideoProducer self) {
        Log.d("UvcProducer", "doPause() called");
        if (!self.capturing) {
            return;
        }
        if (null == self.handler) {
            return;
        }
        final Device device = self.device;
        if (device == null) {
            return;
        }
        if (!device.isConnected()) {
            return;
        }
        // paused is set before message 6 so deliverFrame's check passes and onFrame stops
        // forwarding live frames; the preview display is then detached.
        self.paused = true;
        Camera camera = device.getCamera();
        camera.setPreviewDisplay((Surface) null);
        self.handler.sendEmptyMessage(6);
        DataChannelAction.STARTED_HOLD.send();
        self.mainHandler.post(new PausedRunnable(self));
    }

    private static void doResume(UvcVideoProducer self) {
        Log.d("UvcProducer", "doResume() called");
        if (self.call == null) {
            Log.e("UvcProducer", "doResume: call is null");
            return;
        }
        if (!self.started) {
            Log.e("UvcProducer", "doResume: !isStarted");
            return;
        }
        if (!self.capturing) {
            Log.e("UvcProducer", "doResume: !isCapturing");
            return;
        }
        if (self.surfaceTexture == null) {
            Log.e("UvcProducer", "doResume: surfaceTexture is null");
            return;
        }
        if (self.surface == null) {
            Log.e("UvcProducer", "doResume: surface is null");
            return;
        }
        final Device device = self.device;
        if (device == null) {
            Log.e("UvcProducer", "doResume: device is null");
            return;
        }
        // Clearing paused ends the deliverFrame repeat loop at its next tick and lets onFrame
        // forward live frames again.
        self.paused = false;
        try {
            Camera camera = device.getCamera();
            camera.setPreviewDisplay(self.surface);
            DataChannelAction.STOPPED_HOLD.send();
        } catch (Exception error) {
            if (LOG.errorEnabled) {
                Log.e(LOG.tag, "Error while resuming the preview", error);
            }
            // A failure resets capture state so a later message 1 can start over; ResumedRunnable
            // is posted in both cases.
            self.capturing = false;
            self.previewSize = null;
        }
        self.mainHandler.post(new ResumedRunnable(self));
    }

    private static void doSnapshot(UvcVideoProducer self) {
        Log.d("UvcProducer", "doSnapshot() called");
        if (!self.capturing) {
            return;
        }
        if (null == self.handler) {
            return;
        }
        final Device device = self.device;
        if (device == null) {
            return;
        }
        if (!device.isConnected()) {
            return;
        }
        Context context = self.context;
        // Reads the handler's copy of the last live frame, which is null until onFrame has stored
        // one.
        ByteBuffer frame = self.handler.frameBuffer;
        Point previewSize = self.previewSize;
        LOG.info("Snapshot PictureSize:" + previewSize.x + "x" + previewSize.y);
        File output = null;
        try {
            output = SnapshotUtils.saveSnapshot(context, frame, previewSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The call comes from the Rtcc singleton, not from the bound call field.
        Call call = Rtcc.instance().call().call;
        if (null != call && null != output) {
            // When video is blocked, the file has already been written but the share options stay
            // unchanged and nothing is posted.
            if (CallUtils.isVideoBlocked(self.mediaSink, call, call.screenshareModule)) return;
            if (null != self.mediaSink) {
                CallOptions options = self.mediaSink.options;
                // Switches the share layout to the saved camera image, pointed at by a file URI.
                options.layout = ShareType.IMAGE_CAMERA;
                options.imageUri = Uri.fromFile(output);
            }
            self.mainHandler.post(new SnapshotRunnable(self, output));
        }
    }

    /**
     * Reapplies the current video profile to a running capture: it stops the preview unless
     * paused, detaches the frame callback, renegotiates the size as startCapture does and
     * restarts. Camera exceptions are not caught here.
     */
    private static void doUpdate(UvcVideoProducer self) {
        Log.d("UvcProducer", "doUpdate() called");
        final Device device = self.device;
        if (device == null) {
            Log.e("UvcProducer", "doStart: device is null");
            return;
        }
        if (!device.isConnected()) {
            Log.e("UvcProducer", "doUpdate: device is not connected");
            return;
        }
        if (!self.capturing) {
            Log.e("UvcProducer", "doUpdate: !isCapturing");
            return;
        }
        Size previewSize;
        Camera camera = device.getCamera();
        if (!self.paused) {
            camera.stopPreview();
        }
        camera.setFrameCallback(null, 4);
        // capturing stays false during reconfiguration and is set back only after the new size is
        // stored.
        self.capturing = false;
        // Reattaching the surface also restores the display that doPause detached, while paused
        // keeps its value.
        camera.setPreviewDisplay(self.surface);
        VideoModule.VideoProfile videoProfile = self.videoConfig.getVideoProfile();
        camera.setPreviewSize(videoProfile.width, videoProfile.height);
        previewSize = camera.getPreviewSize();
        if (previewSize != null) {
            if (previewSize.width != videoProfile.width ||
                    previewSize.height != videoProfile.height) {
                camera.setPreviewSize(previewSize.width, previewSize.height);
            }
        }
        previewSize = camera.getPreviewSize();
        camera.startPreview();
        camera.updateCameraParams();
        camera.setFrameCallback(self.handler, 4);
        camera.setZoom((int) (self.videoConfig.getZoom() * 100.f));
        camera.setAutoFocus(self.videoConfig.isAutofocus());
        // Same 640x480 fallback as startCapture when the camera reports no size.
        self.previewSize = previewSize == null ? new Point(640, 480) : new Point(previewSize.width, previewSize.height);
        self.capturing = true;
    }
}
