/*
 * Runs an Android Camera behind a TextureView during a call. The camera is opened on a dedicated
 * sender thread, its preview is fitted through a transform matrix, and preview frames go to the
 * bound video sink. It also handles pause (the last frame is resent), snapshots, full-size
 * pictures with a data-channel thumbnail, OCR pictures and live barcode scanning. Lifecycle and
 * surface callbacks only post message codes to SenderHandler, whose thread runs the synchronized
 * do* methods, and view work is posted back through uiHandler. Capture starts only once the view
 * is started and its SurfaceTexture exists, so onStart and onSurfaceTextureAvailable both send
 * START and doStart ignores whichever comes first.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.media.Metadata;

import app.annotation.AnnotationView.DrawingMode;
import app.call.AppContext;
import app.call.SpokenLanguagesProvider;
import app.call.Universal;
import app.support.AnnotationController;
import app.capability.CapabilityManager;
import app.call.sharing.CapturedPicture;
import app.call.sharing.UhdShareCallback;
import app.call.usb.CallUtils;
import app.universal.core.call.util.SnapshotFiles;
import uvc.producer.Producer;
import uvc.producer.ScaleDetector;
import app.core.call.ui.uhd.UhdFailureCallback;
import app.ocr.OcrListener;
import app.session.state.UsecaseBuilder;
import app.call2.DataChannel;
import app.call2.Sink;
import app.call2.VideoModule;
import app.call2.VideoProducer;
import net.midanex.sdk.util.CameraUtils;
import app.util.MeasuredSize;
import app.util.Logger2;
import app.util.ScaleType;
import app.util.BitmapUtils;

import io.xoi.visionlive.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.internal.view.VideoProducerCameraView;

import org.json.JSONObject;

/**
 * This {@link VideoProducer} shows the camera preview in a {@link TextureView} and sends the preview frames to a
 * {@link Sink.VideoSink VideoSink}.
 */
@Keep
public class MyVideoProducerCameraView extends TextureView implements VideoProducer, TextureView.SurfaceTextureListener,
		Camera.PreviewCallback, Producer, ScaleDetector.ScaleListener {

	/**
	 * Adds onSnapshotSaved to the camera callbacks. It is posted to the UI thread after doSnapshot
	 * has written the JPEG to a file, and is not called when saving fails.
	 */
	public interface CameraCallback extends VideoProducerCameraView.OnCameraCallback {
		void onSnapshotSaved(File file);
	}

	/**
	 * Turns the maxMegapixel argument of picture into a pixel count, e.g. 8 gives a limit of
	 * 8,000,000 pixels.
	 */
	private static final int MEGA_PIXEL = 1_000_000;
	private static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.VIDEO_PRODUCER);
	/**
	 * Static, so it is shared by every instance. detectQr counts preview frames here and resets it
	 * to 0 on each tenth frame, which is the one it scans.
	 */
	private static int frameCount = 0;

	/**
	 * Drawn onto the bitmap built by snapshot. It is dereferenced there without a check, so it
	 * must be set before snapshot is called.
	 */
	public ViewGroup advancedAnnotationsContainer;
	/**
	 * Fetched from Rtcc in onBind and cleared in onUnbind. Status messages that take it as an
	 * argument receive whatever it holds at that moment.
	 */
	public DataChannel dc;

	/**
	 * Private preferences that persist the codes already reported ("values") together with the key
	 * of the call they belong to ("pincode"). loadQr and saveQr keep them in step with qrSet.
	 */
	private SharedPreferences liveQrPrefs;
	/**
	 * Two preview callback buffers kept per Call, allocated once in doStart and reused on
	 * restarts. Weak keys let an ended Call's buffers be collected. They are allocated again when
	 * a larger preview size is seen for that Call.
	 */
	private static final WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>> buffers = new WeakHashMap<>(1);
	/**
	 * Used without a null check in onSizeChanged, doStart, doPause and doResume, so it must be set
	 * before any of them runs.
	 */
	public AnnotationController advancedAnnotationsWrapper;

	/** Is the View started ? (started == between onStart() and onStop() ) */
	private boolean isStarted;
	/** Is the Camera opened ? (capturing == between doStart() and doStop()). Started and Capturing flags can be different. */
	private boolean isCapturing;
	/** This is the Camera used to capture frames */
	private Camera camera;
	/**
	 * Rects used to build the preview Matrix: the source rect is the View bounds, the target rect is the scaled preview.
	 */
	private final RectF src = new RectF(), dst = new RectF();
	/** The sink used to send frames */
	private Sink.VideoSink sink;
	/** This is the internal correction value to apply on each frame */
	private int internalCorrection;
	/** This is the preview size rotated to the display orientation */
	private Point previewSize;
	/** This will scale and rotate the frames */
	private final Matrix matrix = new Matrix();
	/** This is the handler to publish frames to the VideoSink using the thread */
	private SenderHandler senderHandler;
	/** This is the current preview size (does not depend on the View dimension) */
	private Camera.Size previewSizeRaw;
	/** This is the handler to publish runnable or messages on UI thread */
	private Handler uiHandler;
	/**
	 * Set and cleared by the surface callbacks on the UI thread. doStart refuses to open the
	 * camera while it is false.
	 */
	private boolean isSurfaceAvailable;
	/**
	 * True between doPause and doResume. While it is set, onPreviewFrame forwards nothing, and
	 * resendPausedFrame only keeps resending while it stays set.
	 */
	private boolean isPaused;
	/**
	 * Also the key into the static buffers map, so preview buffers survive camera restarts within
	 * the same call.
	 */
	private Call call;
	/**
	 * Starts as fresh options, is replaced by the call's own options in onBind, and is reset in
	 * onUnbind. Each setter records its value in the bundle before touching the live camera, and
	 * the whole object is passed to CameraUtils.openCamera, so settings carry over to the next
	 * doStart.
	 */
	private Call.CallOptions parameters = new Call.CallOptions();
	/**
	 * Reused by every onMeasure pass and filled in by the BitmapUtils measure helpers.
	 */
	private final MeasuredSize measureDim = new MeasuredSize();
	private ScaleType scaleType = ScaleType.FIT;
	/**
	 * Created in init with this view as listener, so pinch gestures arrive in onScale. onBind
	 * seeds it with the call's zoom, and resetZoom sets its scale back to 1.
	 */
	public ScaleDetector scaleDetector;
	/**
	 * Every callback on it is posted through uiHandler, so listeners run on the thread that built
	 * the view, never on the sender thread.
	 */
	private CameraCallback cameraCallback;
	/**
	 * This detector is used to accelerate the detection of orientation change. If the display is turned upside down while
	 * started, the preview is restarted.
	 */
	private OrientationEventListener orientationEventListener;

	/**
	 * All three constructors end in init, which returns early in edit mode and leaves handlers,
	 * detector and preferences null.
	 */
	public MyVideoProducerCameraView(Context context) {
		super(context);
		init();
	}

	public MyVideoProducerCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyVideoProducerCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public String dump() {
		return CameraUtils.describe(this.camera);
	}

	/**
	 * Returns null when no camera is open or its parameters cannot be read.
	 */
	public String getColorEffect() {
		final Camera camera = this.camera;
		if (camera != null) {
			final Camera.Parameters params = CameraUtils.getParameters(camera);
			if (params != null) {
				return params.getColorEffect();
			}
		}
		return null;
	}

	public int getFramerate() {
		return this.parameters.getFramerate();
	}

	@Override
	public Point getPreviewSize() {
		return this.previewSize;
	}

	public VideoModule.VideoProfile getProfile() {
		return this.parameters.getVideoProfile();
	}

	/**
	 * Fits the longer side to maxSize and keeps the aspect ratio. For example, 4000x3000 with
	 * maxSize 500 gives ratio 1.333 and 500x375, while 3000x4000 gives 375x500. A square bitmap
	 * takes the else branch and becomes maxSize by maxSize.
	 */
	public Bitmap getResizedBitmap(Bitmap bitmap, int maxSize) {
		final float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
		int width = maxSize;
		int height = maxSize;
		if (ratio > 1f) {
			height = (int) (maxSize / ratio);
		} else {
			width = (int) (maxSize * ratio);
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Solves width*height = maxPixels at the same ratio: height = sqrt(maxPixels/ratio) and width
	 * = ratio*height. For example, 4000x3000 with 8,000,000 gives height 2449.49 and width
	 * 3265.99, truncated to 3265x2449, just under the limit.
	 */
	public Bitmap getResizedBitmapFromMaxPixels(Bitmap bitmap, int maxPixels) {
		final float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
		final double height = Math.sqrt(maxPixels / ratio);
		return Bitmap.createScaledBitmap(bitmap, (int) (ratio * height), (int) height, true);
	}

	public ScaleType getScaleType() {
		return this.scaleType;
	}

	public VideoModule.CameraSource getSource() {
		return this.parameters.getCameraSource();
	}

	public float getZoom() {
		return CameraUtils.getZoom(this.camera);
	}

	public boolean isAutofocusAvailable() {
		return CameraUtils.isAutofocusSupported(this.camera);
	}

	public boolean isAutofocusEnabled() {
		return CameraUtils.isAutofocusEnabled(this.camera);
	}

	public boolean isColorEffectAvailable(String colorEffect) {
		return CameraUtils.isColorEffectSupported(this.camera, colorEffect);
	}

	/**
	 * Unlike the neighbouring query helpers, this checks for an open camera itself before reading
	 * parameters.
	 */
	public boolean isFlashAvailable() {
		final Camera camera = this.camera;
		return camera != null && CameraUtils.isFlashSupported(CameraUtils.getParameters(camera));
	}

	public boolean isFlashEnabled() {
		return CameraUtils.isFlashEnabled(this.camera);
	}

	@Override
	public boolean isPaused() {
		return this.isPaused;
	}

	public boolean isStabilizationAvailable() {
		return CameraUtils.isStabilizationSupported(this.camera);
	}

	public boolean isStabilizationEnabled() {
		return CameraUtils.isStabilizationEnabled(this.camera);
	}

	@Override
	public boolean isStarted() {
		return this.isStarted;
	}

	public boolean isZoomAvailable() {
		return CameraUtils.isZoomSupported(this.camera);
	}

	/**
	 * Adopts call.options as the working parameters, so later setters write straight into the
	 * call's options. It also seeds the pinch detector with the call's zoom and loads the barcode
	 * history for this call.
	 */
	@Override
	@SuppressLint("WrongThread")
	public void onBind(Call call, Sink.VideoSink sink) {
		if (log.debugEnabled) Log.d(log.tag, "onBind()");
		this.call = call;
		this.sink = sink;
		this.parameters = call.options;
		this.dc = Rtcc.instance().dataChannel();

		this.scaleDetector.setZoom(call.options.getZoom());

		// loadQr reads this.call.key, so it has to run after the call was stored above.
		loadQr();
	}

	/**
	 * Measures from the rotated preview size once the camera runs, from the call's video profile
	 * and the portrait resource while bound but not capturing, and from defaults otherwise.
	 * doStart and doStop post requestLayout, so the view is measured again when previewSize
	 * appears or is cleared.
	 */
	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		final Point previewSize = this.previewSize;
		final Call call = this.call;
		if (previewSize != null) {
			BitmapUtils.measureWithPreview(this.measureDim, previewSize, widthSpec, heightSpec);
		} else if (call != null) {
			BitmapUtils.measureWithProfile(this.measureDim, call.options.getVideoProfile(), getResources().getBoolean(
					R.bool.universal_isPortrait), widthSpec, heightSpec);
		} else {
			BitmapUtils.measureDefault(this.measureDim, widthSpec, heightSpec);
		}
		setMeasuredDimension(this.measureDim.width, this.measureDim.height);
	}

	/**
	 * Runs once per camera frame. Each buffer must go back to the camera through
	 * addCallbackBuffer, or the two-buffer pool runs out and the preview stops delivering frames.
	 * Frames dropped while paused or unbound are returned here as well.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Read once into a local, because onStop can null the field from the UI thread while
		// frames are still arriving on the sender thread, where the camera was opened.
		final SenderHandler senderHandler = this.senderHandler;
		if (senderHandler == null || data == null) return;
		// The handler's weak reference points back to this view, so this returns early only if the
		// view has already been collected.
		final MyVideoProducerCameraView view = senderHandler.viewRef.get();
		if (view == null) return;
		final Sink.VideoSink sink = view.sink;
		final Camera.Size previewSizeRaw = view.previewSizeRaw;
		if (view.isStarted && !view.isPaused && sink != null && previewSizeRaw != null) {
			// Kept for snapshot and resendPausedFrame. It is one of the two pooled arrays, so the
			// camera overwrites it once it has been handed back below, except while the preview is
			// stopped by a pause.
			senderHandler.previewFrame = data;

			// Runs on this thread before the frame is sent, so every tenth frame also waits for
			// barcode detection.
			view.detectQr(view.getContext().getApplicationContext(), data, previewSizeRaw.width, previewSizeRaw.height);

			// Sends the raw camera size, not the rotated previewSize, together with
			// internalCorrection.
			sink.sendVideoByteArray(data, previewSizeRaw.width, previewSizeRaw.height, 0, view.internalCorrection, 2);
		}
		// The buffer goes back whether or not the frame was forwarded. Once doStop has cleared
		// view.camera it is not returned.
		final Camera camera1 = view.camera;
		if (camera1 != null) {
			camera1.addCallbackBuffer(data);
		}
	}

	/**
	 * Switches the camera to auto focus mode and triggers one autofocus pass with a no-op
	 * callback, doing nothing when auto mode is unsupported. It reads this.camera directly, so a
	 * camera must be open.
	 */
	public void onRequestFocus() {
		if (Universal.LOG.debugEnabled) Log.d(Universal.LOG.tag, "onRequestFocus ");

		final Camera.Parameters param = camera.getParameters();
		if (CameraUtils.isFocusModeSupported(camera, Camera.Parameters.FOCUS_MODE_AUTO)) {
			param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(param);
			camera.autoFocus(new EmptyAutoFocusCallback());
		}

	}

	/**
	 * Pinch gestures from ScaleDetector become zoom requests, with the same recording and
	 * reporting as setZoom.
	 */
	@Override
	public void onScale(float scale) {
		setZoom(scale);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The transform maps the view bounds onto the scaled preview, so any size change needs a
		// new matrix.
		updateScaling();

		advancedAnnotationsWrapper.onShow(this, this);
	}

	/**
	 * Called when the View is started. <ul> <li>Start the {@link SenderHandler} to open the Camera when the SurfaceTexture will
	 * be available</li> </ul>
	 */
	@Override
	public void onStart() {
		if (log.debugEnabled) Log.d(log.tag, "onStart()");

		// Set here, on the caller's thread, before START is queued, so doStart already sees it.
		isStarted = true;
		CapabilityManager.getInstance().applyPresetB();

		// A new thread and handler are built on every start. onStop sends QUIT to the previous
		// one.
		final HandlerThread handlerThread = new HandlerThread("SenderHandlerThread");
		handlerThread.start();
		senderHandler = new SenderHandler(this, handlerThread);
		// Minimum spacing used when resending a paused frame. For example, 15 fps gives 1000/15 =
		// 66.67, truncated to 66 ms. A framerate of 0 divides to infinity, which the long cast
		// turns into Long.MAX_VALUE.
		senderHandler.frameIntervalMs = (long) (1000f / (float) this.parameters.getFramerate());
		// Covers the case where the surface already exists. Otherwise doStart returns and the
		// START from onSurfaceTextureAvailable opens the camera later.
		senderHandler.sendEmptyMessage(SenderHandler.START);
	}

	/**
	 * Called when the View is stopped. <ul> <li>Send a {@link SenderHandler#STOP} message to stop the Camera, then a
	 * {@link SenderHandler#QUIT} message to end the sender thread.</li> </ul>
	 */
	@Override
	public void onStop() {
		if (log.debugEnabled) Log.d(log.tag, "onStop()");
		// Cleared right away so onPreviewFrame stops forwarding before the queued STOP closes the
		// camera.
		isStarted = false;
		isPaused = false;
		CapabilityManager.getInstance().applyPresetH();
		if (senderHandler != null) {
			// STOP and QUIT are queued in order on one looper, so the camera is released before
			// the thread ends. Nulling the field turns later pause, resume, snapshot and OCR
			// requests into no-ops.
			senderHandler.sendEmptyMessage(SenderHandler.STOP);
			senderHandler.sendEmptyMessage(SenderHandler.QUIT);
			senderHandler = null;
		}
	}

	/**
	 * The surface texture is available. <ul> <li>Send a {@link SenderHandler#START} message to start the Camera.</li> </ul>
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (log.debugEnabled) log.debug("onSurfaceTextureAvailable(%d, %d)", width, height);
		isSurfaceAvailable = true;
		if (senderHandler != null) {
			// No START is sent before onStart has created the handler. In that case onStart's own
			// START opens the camera.
			senderHandler.sendEmptyMessage(SenderHandler.START);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		log.info("onSurfaceTextureDestroyed() isStarted:" + isStarted + " isCapturing:" + isCapturing);
		isSurfaceAvailable = false;
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(SenderHandler.STOP);
		}
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (log.debugEnabled) log.debug("onSurfaceTextureSizeChanged(%d, %d)", width, height);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void onUnbind() {
		if (log.debugEnabled) Log.d(log.tag, "onUnbind()");
		// Fresh options mean setters called after unbind no longer change the call's settings.
		this.parameters = new Call.CallOptions();
		this.call = null;
		this.sink = null;
		this.dc = null;

		// Posted to the view's thread, so onMeasure falls back to the default or preview-based
		// size once the call is gone.
		this.postRequestLayout();
	}

	@Override
	public void pause() {
		// Only queues PAUSE; doPause does the work on the sender thread, and nothing happens once
		// onStop has run.
		if (log.debugEnabled) Log.d(log.tag, "pause()");
		if (this.senderHandler != null) {
			this.senderHandler.sendEmptyMessage(SenderHandler.PAUSE);
		}
	}

	/**
	 * Takes a full-resolution picture for sharing. callback must be a UhdShareCallback, because it
	 * is cast to one for failure reports and metadata. The JPEG callback runs after takePicture
	 * has stopped the preview.
	 */
	public void picture(final int maxMegapixel, final UhdFailureCallback callback) {
		if (!this.isCapturing || this.isPaused) return;
		if (this.senderHandler == null || this.camera == null) return;

		final VideoModule.CameraSource source = this.parameters.getCameraSource();
		if (source == null) return;
		try {
			this.camera.takePicture(emptyShutterCallback(), emptyPictureCallback(), new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// Restarts the preview that takePicture stopped, before the slower decode and
					// upload work.
					MyVideoProducerCameraView.this.doResume();
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					// Only the three right-angle corrections rotate the bitmap; 0 or any other
					// value leaves it as the camera delivered it.
					if (MyVideoProducerCameraView.this.internalCorrection == 90 || MyVideoProducerCameraView.this.internalCorrection == 180 || MyVideoProducerCameraView.this.internalCorrection == 270) {
						final Matrix matrix = new Matrix();
						matrix.postRotate(MyVideoProducerCameraView.this.internalCorrection);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}

					if (bitmap == null || bitmap.isRecycled()) {
						((UhdShareCallback) callback).reportUhdFailure();
						return;
					}

					final int w = bitmap.getWidth();
					final int h = bitmap.getHeight();

					if (w == 0 || h == 0) {
						((UhdShareCallback) callback).reportUhdFailure();
						return;
					}

					// A value of 0 or less means no size limit. For example, 4000x3000 is
					// 12,000,000 pixels; with maxMegapixel 8 it exceeds the 8,000,000 limit and is
					// scaled to 3265x2449.
					if (maxMegapixel > 0) {
						final int surface = bitmap.getWidth() * bitmap.getHeight();
						final int limit = maxMegapixel * MEGA_PIXEL;
						if (surface > limit) {
							bitmap = MyVideoProducerCameraView.this.getResizedBitmapFromMaxPixels(bitmap, limit);
						}
					}
					// This id goes both with the thumbnail sent over the data channel and into the
					// Metadata of the full-size picture, which ties the two together.
					final String uhdThumbnailId = UUID.randomUUID().toString();
					final Bitmap uhdThumbnailBitmap = MyVideoProducerCameraView.this.getResizedBitmap(bitmap, 500);
					if (MyVideoProducerCameraView.this.sink != null) {
						// The VideoSink is cast to Sink to reach tornDown and the call's video
						// module, so the bound sink must be a Sink.
						final Sink videoSink = (Sink) MyVideoProducerCameraView.this.sink;
						boolean result;
						if (!videoSink.tornDown) {
							if (videoSink.call.videoModule.isAlive()) {
								final ByteArrayOutputStream stream = new ByteArrayOutputStream();
								// lower the JPEG quality until the thumbnail is under 32 KB
								int quality = 80;
								// Starts at quality 80 and drops by 10 after each attempt whose
								// output is 32768 bytes or more, so it tries 80, 70 … 10, at most
								// eight encodes. The stream is reset before each encode, so only
								// the last attempt is kept, and it can still exceed 32 KB.
								for (int size = 32768; quality > 5 && size >= 32768; size = stream.size(), quality -= 10) {
									try {
										stream.flush();
										stream.reset();
									} catch (IOException e) {
										if (Sink.LOG.errorEnabled) Log.e(Sink.LOG.tag, "[thumbnail] error compressing jpeg");
									}
									uhdThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
								}
								final byte[] jpeg = stream.toByteArray();
								result = Jni.nDCThumbnailSend(jpeg, jpeg.length, -1, uhdThumbnailId);
							} else {
								if (Sink.LOG.errorEnabled) Log.e(Sink.LOG.tag, "[Call] is not ready to send video");
								result = false;
							}
						} else {
							result = false;
						}
						// A failed thumbnail is only reported; the full-size picture is still
						// saved below.
						if (!result) {
							if (Universal.LOG.errorEnabled) Log.e(Universal.LOG.tag, "Unable to send uhd thumbnail");
							DataChannelAction.UHD_FAILED.send("{\"error\":\"002\"}");
						}
					} else {
						if (Universal.LOG.errorEnabled) Log.e(Universal.LOG.tag, "Unable to send uhd thumbnail to sink");
						DataChannelAction.UHD_FAILED.send("{\"error\":\"002\"}");
					}

					final UhdShareCallback uhdShareCallback = (UhdShareCallback) callback;
					final Metadata md;
					final CapturedPicture picture;
					final Location location = uhdShareCallback.activity.usecaseBuilder.options.location;
					double lat = 0;
					double lng = 0;
					// Without a location, the metadata carries 0 for both latitude and longitude.
					if (location != null) {
						lat = location.getLatitude();
						lng = location.getLongitude();
					}

					final Call call = uhdShareCallback.activity.call;
					final UsecaseBuilder usecaseBuilder = uhdShareCallback.activity.usecaseBuilder;
					final String flowId = uhdShareCallback.requestId;
					final Metadata.Origin origin = Metadata.Origin.UHD;
					final Usecase usecase = uhdShareCallback.usecase;
					final Usecase.SavePicture savePicture = uhdShareCallback.savePicture;
					final String mode = usecaseBuilder.state.getEnvironment().name().toLowerCase();
					final String group = CallActivity.group;
					md = new Metadata(usecase.parseId(), uhdThumbnailId,
							System.currentTimeMillis(), call.getActiveDuration(), usecaseBuilder.state.pincode, flowId, origin,
							lat, lng,
							Metadata.buildFileName(savePicture, call, usecaseBuilder, origin), mode, group,
							Metadata.storageFor(savePicture),
							Metadata.Extension.JPG);
					picture = new CapturedPicture(uhdShareCallback, md, bitmap, uhdThumbnailBitmap);

					// The full-size bitmap, its metadata and the CapturedPicture holding both
					// bitmaps go to HighResSaveTask for saving.
					new CallActivity.HighResSaveTask(uhdShareCallback.context, bitmap, md, picture, null).execute();
				}
			});
		} catch (Exception e) {
			// When takePicture itself throws, the error is logged and reported through the
			// callback; the JPEG callback never runs.
			Universal.LOG.error(e);
			((UhdShareCallback) callback).reportUhdFailure();
		}
	}

	public void requestOcr(int mode) {
		if (log.debugEnabled) Log.d(log.tag, "requestOcr()");
		if (this.senderHandler != null) {
			// The OCR mode travels in arg1 and reaches doOcr on the sender thread.
			Message msg = senderHandler.obtainMessage(SenderHandler.OCR_REQUEST, mode, 0);
			senderHandler.sendMessage(msg);
		}
	}

	public void requestSnapshot() {
		if (log.debugEnabled) Log.d(log.tag, "snapshot()");
		if (this.senderHandler != null) {
			this.senderHandler.sendEmptyMessage(SenderHandler.PHOTO_REQUEST);
		}
	}

	public void resetZoom() {
		if (log.debugEnabled) Log.d(log.tag, "resetZoom()");
		// Resets the detector's scale so the next pinch starts from unzoomed, then applies and
		// reports zero zoom.
		this.scaleDetector.scale = 1f;
		this.setZoom(0f);
	}

	@Override
	public void resume() {
		if (log.debugEnabled) Log.d(log.tag, "resume()");
		if (this.senderHandler != null) {
			this.senderHandler.sendEmptyMessage(SenderHandler.RESUME);
		}
	}

	/**
	 * Like the other setters, it records the value in the bundle first and applies it only if a
	 * camera is open. A rejected setParameters is printed and ignored, so the bundle can hold a
	 * value the camera refused, which openCamera receives on the next start.
	 */
	public void setAutoFocusEnabled(boolean enabled) {
		if (log.debugEnabled) log.debug("setAutoFocusEnabled(%b)", enabled);
		this.parameters.bundle.putBoolean("camera.autofocus", enabled);
		final Camera camera = this.camera;
		if (camera != null) {
			final Camera.Parameters params = CameraUtils.getParameters(camera);
			CameraUtils.setAutofocus(params, enabled);
			try {
				camera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setColorEffect(String colorEffect) {
		if (log.debugEnabled) log.debug("setEffect(%s)", colorEffect);
		this.parameters.bundle.putString("camera.effect", colorEffect);
		final Camera camera = this.camera;
		if (camera != null) {
			final Camera.Parameters params = CameraUtils.getParameters(camera);
			CameraUtils.setEffect(params, colorEffect);
			try {
				camera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setFlashEnabled(boolean enabled) {
		if (log.debugEnabled) log.debug("setFlashEnabled(%b)", enabled);
		this.parameters.bundle.putBoolean("camera.flash", enabled);
		// this.camera may be null here; the torch call is made either way.
		CameraUtils.setTorch(this.camera, enabled);
	}

	public void setFramerate(int framerate) {
		if (log.debugEnabled) log.debug("setFramerate(%d)", framerate);
		this.parameters.bundle.putInt("video.framerate", framerate);
		final Camera camera = this.camera;
		if (camera != null) {
			final Camera.Parameters params = CameraUtils.getParameters(camera);
			CameraUtils.setFramerate(params, framerate);
			try {
				camera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		final SenderHandler senderHandler = this.senderHandler;
		if (senderHandler != null) {
			// Reads the value back from parameters, so the paused resend interval follows the
			// stored framerate, e.g. 30 fps gives 33 ms.
			senderHandler.frameIntervalMs = (long) (1000f / (float) this.parameters.getFramerate());
		}
	}

	public void setOnCameraCallback(final CameraCallback callback) {
		this.cameraCallback = callback;
	}

	public void setProfile(VideoModule.VideoProfile profile) {
		if (log.debugEnabled) log.debug("setProfile(%s)", profile);
		this.parameters.bundle.putSerializable("video.profile", profile);
		// A new profile only takes effect through a camera restart; when not capturing, it is used
		// at the next doStart.
		this.restartOnlyIfAlreadyStarted();
	}

	public void setScaleType(ScaleType scaleType) {
		if (log.debugEnabled) log.debug("setScaleType(%s)", scaleType);
		this.scaleType = scaleType;
		this.updateScaling();
	}

	public void setSource(VideoModule.CameraSource source) {
		log.debug("setSource(%s)", source);
		this.parameters.bundle.putParcelable("camera.source", source);
		// source must not be null, since it is dereferenced here to choose the front or rear
		// message.
		if (source.isFront()) {
			DataChannelAction.SETTED_CAMERA_FRONT.send(this.dc);
		} else {
			DataChannelAction.SETTED_CAMERA_REAR.send(this.dc);
		}
		// The zoom is reset before the restart, so the new camera opens with zero zoom recorded in
		// the bundle.
		this.resetZoom();
		this.restartOnlyIfAlreadyStarted();
	}

	public void setStabilizationEnabled(boolean enabled) {
		if (log.debugEnabled) log.debug("setStabilizationEnabled(%b)", enabled);
		this.parameters.bundle.putBoolean("camera.stabilization", enabled);
		CameraUtils.setStabilization(this.camera, enabled);
	}

	public void setZoom(float zoom) {
		if (log.debugEnabled) log.debug("setZoom(%f)", zoom);
		this.parameters.bundle.putFloat("camera.zoom", zoom);
		// While capturing, the value reported is the one read back from the camera, not the
		// requested one. Otherwise the requested value is reported.
		if (this.isCapturing) {
			final Camera camera = this.camera;
			if (camera != null) {
				final Camera.Parameters params = CameraUtils.getParameters(camera);
				CameraUtils.setZoom(params, zoom);
				try {
					camera.setParameters(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			zoom = this.getZoom();
		}
		DataChannelAction.ZOOMED_CAMERA.send(this.dc, ViewUtils.floatPercentToIntPercent(zoom));
	}

	/**
	 * Builds a bitmap from the last preview frame, rotated by the internal correction, with the annotations drawn on it.
	 */
	public Bitmap snapshot() {
		final SenderHandler senderHandler = this.senderHandler;
		if (senderHandler == null) return null;
		// Null until the first forwarded frame, in which case no bitmap is built.
		final byte[] data = senderHandler.previewFrame;
		final Camera.Size size = this.previewSizeRaw;
		if (data == null || data.length == 0 || size == null) return null;
		// The last preview frame is decoded as NV21 at the raw camera size, then re-encoded as a
		// full-quality JPEG so BitmapFactory can produce a mutable bitmap.
		final YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, baos);
		final byte[] imageBytes = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException ignored) {
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
		if (this.internalCorrection == 90 || this.internalCorrection == 180 || this.internalCorrection == 270) {
			final Matrix matrix = new Matrix();
			matrix.postRotate(this.internalCorrection);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		// The annotation container draws in its own coordinates onto the rotated frame, with no
		// scaling to the bitmap size.
		final Canvas canvas = new Canvas(bitmap);
		advancedAnnotationsContainer.draw(canvas);
		return bitmap;
	}

	/**
	 * Called when the View is created, before the call. Used to retrieve some resources.
	 */
	private void init() {
		// In the layout editor nothing else is set up, so camera operations are not usable there.
		if (isInEditMode()) return;

		// Bound to the looper of the constructing thread; the sender thread posts view updates and
		// callbacks through it.
		this.uiHandler = new Handler();
		scaleDetector = new ScaleDetector(getContext(), this);
		this.setSurfaceTextureListener(this);

		liveQrPrefs = getContext().getSharedPreferences("lanmezo_live_qr", Context.MODE_PRIVATE);

		((SpokenLanguagesProvider) AppContext.getCurrent()).component.injectCameraView(this);

		// Rotation values run 0 to 3, so a difference of 2 is a 180-degree flip, e.g. 1 to 3. That
		// turn leaves the view size unchanged, so the restart is what recomputes
		// internalCorrection and previewSize; 0 to 1 gives 1 and does nothing. doStart enables the
		// listener and doStop disables it.
		this.orientationEventListener = new OrientationEventListener(this.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			private final Display display = ((WindowManager) MyVideoProducerCameraView.this.getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			private int lastRotation = this.display.getRotation();

			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == ORIENTATION_UNKNOWN) return;
				final int rotation = this.display.getRotation();
				if (Math.abs(this.lastRotation - rotation) == 2) {
					MyVideoProducerCameraView.this.restartOnlyIfAlreadyStarted();
				}
				this.lastRotation = rotation;
			}
		};
	}

	private Camera.PictureCallback emptyPictureCallback() {
		return new EmptyPictureCallback();
	}

	private Camera.ShutterCallback emptyShutterCallback() {
		return new EmptyShutterCallback();
	}

	private void loadQr() {
		// A stored key that differs from this call's key means the saved codes belong to another
		// call, so memory and preferences are both wiped.
		final String s = liveQrPrefs.getString("pincode", "");
		if (!s.equals(this.call.key)) {
			qrSet.clear();
			liveQrPrefs.edit().clear().apply();
		}
		// Copies the stored set, because the set that getStringSet returns must not be modified.
		qrSet = new HashSet<>(liveQrPrefs.getStringSet("values", new HashSet<String>()));
	}

	private void postRequestLayout() {
		this.post(new Runnable() {
			@Override
			public void run() {
				MyVideoProducerCameraView.this.requestLayout();
			}
		});
	}

	private void restartOnlyIfAlreadyStarted() {
		// Restarts only while started and capturing. Otherwise the changed setting is simply
		// picked up at the next doStart.
		if (!this.isStarted || !this.isCapturing || this.senderHandler == null) return;
		this.senderHandler.sendEmptyMessage(SenderHandler.RESTART);
	}

	private void updateScaling() {

		final Point previewSize = this.previewSize;
		// A zero scale keeps the texture content hidden until a camera preview size exists.
		if (previewSize == null) {
			this.matrix.setScale(0, 0);
			this.setTransform(this.matrix);
			return;
		}

		// Left and top keep their default of 0, so src is the view's full bounds.
		this.src.right = this.getWidth();
		this.src.bottom = this.getHeight();

		// applyScaleType places the preview rectangle inside the view according to scaleType.
		// setRectToRect with FILL then maps the view bounds exactly onto that rectangle.
		BitmapUtils.applyScaleType(this.scaleType, this.dst, previewSize.x, previewSize.y, this.src.right, this.src.bottom);

		this.matrix.setRectToRect(this.src, this.dst, Matrix.ScaleToFit.FILL);

		this.setTransform(this.matrix);
	}

	/**
	 * This method opens the Camera and binds the SurfaceTexture. It is called in the {@link SenderHandler SenderHandler} thread.
	 */
	@SuppressLint("WrongThread")
	private synchronized void doStart() {
		if (log.debugEnabled) Log.d(log.tag, "doStart()");

		// Both START senders reach here. The first to arrive early returns, and so does a START
		// while already capturing.
		if (!this.isStarted || !isSurfaceAvailable || this.isCapturing) return;
		final UsecaseBuilder usecaseBuilder = UsecaseBuilder.current();
		if (usecaseBuilder != null) {
			// With the remote video visible, the annotation wrapper is anchored to this view and
			// switched to Pointer mode.
			if (CallUtils.isRemoteVideoVisible(usecaseBuilder, this.call)) {
				this.advancedAnnotationsWrapper.setAnchor(this);
				this.advancedAnnotationsWrapper.onShow(this, this);
				this.advancedAnnotationsWrapper.onDismiss(this);
				this.advancedAnnotationsWrapper.onModeChange(this, DrawingMode.Pointer);
			}
		}
		final VideoModule.CameraSource source = this.getSource();
		if (source == null) return;
		// Marked as capturing before the open attempt. Each failure path below sets it back to
		// false.
		this.isCapturing = true;
		this.isPaused = false;

		Camera camera = null;
		final WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		try {
			// If opening throws, camera stays null: a toast is posted to the main looper and the
			// else branch at the end resets the capture state.
			camera = CameraUtils.openCamera(this.parameters, display);
		} catch (final RuntimeException e) {
			if (log.errorEnabled) Log.e(log.tag, "Unable to init Camera", e);

			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MyVideoProducerCameraView.this.getContext(), R.string.universal_error_camera_unavailable,
							Toast.LENGTH_LONG).show();
				}
			});
		}

		if (camera != null) {
			Camera.Size size = null;
			try {
				size = camera.getParameters().getPreviewSize();
				camera.setPreviewTexture(this.getSurfaceTexture());

				Pair<ByteBuffer, ByteBuffer> buffer = buffers.get(call);
				// Bytes needed for one frame, e.g. 1280x720 in NV21 at 12 bits per pixel is
				// 1280*720*12/8 = 1,382,400. The cached pair is reused unless its first array is
				// smaller, and the arrays must be backed by accessible byte arrays.
				final int frameBytes = size.width * size.height * ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8;
				if (buffer == null || buffer.first.array().length < frameBytes) {
					ByteBuffer buffer1 = CameraUtils.allocateBuffer(size.width, size.height);
					ByteBuffer buffer2 = CameraUtils.allocateBuffer(size.width, size.height);
					buffer = Pair.create(buffer1, buffer2);
					buffers.put(call, buffer);
				}
				// Two buffers let the camera fill one while the other is processed. With the
				// buffered callback, frames arrive only in queued arrays.
				camera.addCallbackBuffer(buffer.first.array());
				camera.addCallbackBuffer(buffer.second.array());
				camera.setPreviewCallbackWithBuffer(this);

				camera.startPreview();
			} catch (Exception e) {
				if (log.errorEnabled) Log.e(log.tag, "Error while starting the preview", e);

				// Any failure while wiring the preview releases the camera and leaves the camera
				// fields untouched, so the view stays in the not-capturing state.
				this.isCapturing = false;
				camera.release();
				final Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MyVideoProducerCameraView.this.getContext(), R.string.universal_error_camera_unavailable,
								Toast.LENGTH_LONG).show();
					}
				});
				return;
			}

			// The camera and sizes are published only after the preview has started successfully.
			this.camera = camera;
			this.previewSizeRaw = size;
			this.internalCorrection = CameraUtils.computeCorrection(source, display);
			final int rotation = display.getRotation();
			final int orientation = source.orientation;

			// When sensor orientation and display rotation agree, the raw size is kept; otherwise
			// width and height swap. For example, orientation 90 with rotation 0 turns 1280x720
			// into 720x1280, while orientation 90 with rotation 1 keeps 1280x720.
			if (orientation % 180 == 0 && (rotation == 0 || rotation == 2) || orientation % 180 == 90
					&& (rotation == 1 || rotation == 3)) {
				this.previewSize = new Point(size.width, size.height);
			} else {
				this.previewSize = new Point(size.height, size.width);
			}

			DataChannelAction.STARTED_CAMERA.send();
			if (this.isFlashAvailable()) {
				DataChannelAction.TORCH_AVAILABLE.send();
			} else {
				DataChannelAction.TORCH_UNAVAILABLE.send();
			}
			if (this.isFlashEnabled()) {
				DataChannelAction.STARTED_LIGHT.send();
			}

			// Scaling, layout and the start callback touch the view, so they are posted from the
			// sender thread to the UI thread.
			this.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					MyVideoProducerCameraView.this.updateScaling();
					MyVideoProducerCameraView.this.requestLayout();
					if (MyVideoProducerCameraView.this.cameraCallback != null) {
						MyVideoProducerCameraView.this.cameraCallback.onCameraStart();
					}
				}
			});

			this.orientationEventListener.enable();
			// Front and rear cameras get different capability presets, and the annotation wrapper
			// is hidden for the front camera and dismissed for the rear.
			if (source.isFront()) {
				advancedAnnotationsWrapper.onHide(this);

				CapabilityManager.getInstance().applyPresetD();
			} else {
				advancedAnnotationsWrapper.onDismiss(this);

				CapabilityManager.getInstance().applyPresetC();
			}
		} else {
			this.isCapturing = false;
			if (log.errorEnabled) Log.e(log.tag, "Invalid Camera");
		}
	}

	/**
	 * This method close the Camera.
	 */
	private synchronized void doStop() {
		if (log.debugEnabled) Log.d(log.tag, "doStop()");
		// Returns at once when not capturing, so the STOP from onSurfaceTextureDestroyed followed
		// by the one from onStop closes the camera only once.
		if (!this.isCapturing) return;
		this.orientationEventListener.disable();
		this.isCapturing = false;
		this.isPaused = false;
		// Clearing the sizes makes onMeasure and updateScaling fall back once the posted
		// requestLayout runs.
		this.previewSize = null;
		this.previewSizeRaw = null;

		DataChannelAction.STOPPED_CAMERA.send();

		if (this.camera != null) {
			final Camera camera = this.camera;
			// The field is cleared first, so onPreviewFrame stops handing buffers back. The
			// callback is then detached, the preview stopped and the camera released, in that
			// order.
			this.camera = null;
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
		}

		this.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				MyVideoProducerCameraView.this.requestLayout();
				if (MyVideoProducerCameraView.this.cameraCallback != null) {
					MyVideoProducerCameraView.this.cameraCallback.onCameraStop();
				}
			}
		});
	}

	/**
	 * This method pauses the Camera.
	 */
	private synchronized void doPause() {
		if (log.debugEnabled) Log.d(log.tag, "doPause()");

		// The annotation mode switch happens before the guard, so it runs even when there is
		// nothing to pause.
		advancedAnnotationsWrapper.onModeChange(this, DrawingMode.DrawDrop);

		final SenderHandler senderHandler = this.senderHandler;
		if (!this.isCapturing || senderHandler == null || this.camera == null) return;
		// Must be set before resendPausedFrame, which sends only while isPaused is true.
		this.isPaused = true;
		this.camera.stopPreview();
		// Starts a self-rescheduling loop that keeps feeding the last frame to the sink while the
		// camera preview is stopped.
		senderHandler.resendPausedFrame();
		CameraUtils.setTorch(this.camera, false);

		CapabilityManager.getInstance().applyPresetE();

		DataChannelAction.STARTED_HOLD.send(this.dc);

		this.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (MyVideoProducerCameraView.this.cameraCallback != null) {
					MyVideoProducerCameraView.this.cameraCallback.onCameraPause();
				}
			}
		});
	}

	/**
	 * This method resumes the Camera.
	 */
	private synchronized void doResume() {
		if (log.debugEnabled) Log.d(log.tag, "doResume()");

		// The annotation mode switch happens before the guard, so it also runs when there is
		// nothing to resume.
		advancedAnnotationsWrapper.onModeChange(this, DrawingMode.Pointer);

		final Camera camera = this.camera;
		final SenderHandler senderHandler = this.senderHandler;
		// Also reached from the picture callbacks, where it restarts the preview that takePicture
		// stopped even though isPaused was never set.
		if (!this.isCapturing || senderHandler == null || camera == null) return;
		this.isPaused = false;

		CapabilityManager.getInstance().applyPresetF();

		// Ends the paused-frame resend loop before live frames flow again.
		senderHandler.removeMessages(SenderHandler.PAUSED_FRAME_REQUEST);
		try {
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();
			if (this.parameters.isFlashOn()) {
				CameraUtils.setTorch(this.camera, true);
			}

			DataChannelAction.STOPPED_HOLD.send(this.dc);

			this.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (MyVideoProducerCameraView.this.cameraCallback != null) {
						MyVideoProducerCameraView.this.cameraCallback.onCameraResume();
					}
				}
			});
		} catch (Exception e) {
			if (log.errorEnabled) Log.e(log.tag, "Error while resuming the preview", e);

			// On failure the camera is released and the capture state cleared, so a later START
			// can open it again.
			this.isCapturing = false;
			this.camera = null;
			this.previewSize = null;
			this.previewSizeRaw = null;
			camera.release();
		}
	}

	/**
	 * This method takes a picture and saves it to a file. It is called in the {@link SenderHandler SenderHandler}
	 * thread.
	 */
	private synchronized void doSnapshot(final Context context) {
		if (log.debugEnabled) Log.d(log.tag, "doSnapshot()");
		if (!this.isCapturing || this.isPaused || this.senderHandler == null || this.camera == null) return;
		// The source is captured here so the saved file's metadata matches the camera that took
		// the picture.
		final VideoModule.CameraSource source = this.getSource();
		if (source == null) return;
		final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				final File file = MyVideoProducerCameraView.saveSnapshot(context, source, data, camera);
				if (file != null) {
					MyVideoProducerCameraView.this.uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (MyVideoProducerCameraView.this.cameraCallback != null) {
								MyVideoProducerCameraView.this.cameraCallback.onSnapshotSaved(file);
							}
						}
					});
				}
				// Runs even when saving failed, because takePicture stopped the preview.
				MyVideoProducerCameraView.this.doResume();
			}
		};

		try {
			this.camera.takePicture(emptyShutterCallback(), emptyPictureCallback(), pictureCallback);
		} catch (Exception e) {
			// A throwing takePicture is only logged; no callback is notified.
			Universal.LOG.error(e);
		}
	}

	/**
	 * Takes a picture for text recognition on the sender thread. Each refusal, from a closed or
	 * paused camera or from a missing use-case builder or source, sends OCR_ERROR on the data
	 * channel.
	 */
	private synchronized void doOcr(final Context context, final int mode) {
		if (log.debugEnabled) Log.d(log.tag, "doOcr()");
		if (!this.isCapturing || this.isPaused || this.senderHandler == null || this.camera == null) {
			DataChannelAction.OCR_ERROR.send(dc);
			return;
		}
		final UsecaseBuilder builder = UsecaseBuilder.current();
		final VideoModule.CameraSource source = this.getSource();
		if (builder == null || source == null) {
			DataChannelAction.OCR_ERROR.send(dc);
			return;
		}

		final Camera.PictureCallback pictureCallback = new SnapshotCallback(this, builder, source, mode);
		try {
			this.camera.takePicture(emptyShutterCallback(), emptyPictureCallback(), pictureCallback);
		} catch (Exception e) {
			Universal.LOG.error(e);
		}
	}

	/**
	 * Scans one preview frame out of ten for barcodes. A code not yet saved is reported once it has been read on two
	 * consecutive scans.
	 */
	private void detectQr(final Context context, final byte[] data, final int w, final int h) {
		if (!isLiveQrActivated) {
			return;
		}
		++frameCount;
		// Frames one to nine return here; the tenth resets the shared counter and is scanned.
		if (frameCount < 10) {
			return;
		}
		frameCount = 0;
		// A detector is built for each scan and released in finally or right after the operational
		// check.
		final BarcodeDetector detector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build();
		if (!detector.isOperational()) {
			detector.release();
			return;
		}
		// The raw, unrotated preview buffer is wrapped as NV21 at the camera size.
		final Frame frame = new Frame.Builder().setImageData(ByteBuffer.wrap(data), w, h, ImageFormat.NV21).build();
		SparseArray<Barcode> barcodeSparseArray = detector.detect(frame);
		try {
			for (int i = 0; i < barcodeSparseArray.size(); ++i) {
				final int key = barcodeSparseArray.keyAt(i);
				final Barcode barcode = barcodeSparseArray.get(key);

				final String content = barcode.rawValue;
				// Codes already in qrSet are never reported again for this call.
				if (!qrSet.contains(content)) {
					// previousCode starts empty. A first sighting of a code only stores it, and
					// seeing the same code on the next scan, ten frames later, reports it, e.g.
					// scan one sees a code and stores it, scan two sees it again and sends it.
					if (previousCode.equals(content)) {
						final String type = (barcode.format == Barcode.QR_CODE) ? "qr" : "bar";
						Toast.makeText(context, type + ": " + content, Toast.LENGTH_SHORT)
								.show();
						final JSONObject object = new JSONObject();
						object.put("type", type);
						object.put("content", content);
						final String json = object.toString();
						DataChannelAction.LIVE_QR_DETECTED.send(json);
						saveQr(content);
					} else {
						previousCode = content;
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			detector.release();
		}
	}

	private void saveQr(final String qr) {
		qrSet.add(qr);
		final SharedPreferences.Editor editor = liveQrPrefs.edit();
		// The current call key is stored next to the codes so loadQr keeps them only for this same
		// call.
		editor.putString("pincode", call.key);
		editor.putStringSet("values", qrSet);
		editor.apply();
	}

	/**
	 * Static and silent: it clears the flag without sending LIVE_QR_STOPPED, unlike stopLiveQr.
	 */
	public static void shutdownLiveQr() {
		isLiveQrActivated = false;
	}

	public void startLiveQr() {
		isLiveQrActivated = true;
		DataChannelAction.LIVE_QR_STARTED.send();
	}

	public void stopLiveQr() {
		isLiveQrActivated = false;
		DataChannelAction.LIVE_QR_STOPPED.send();
	}

	/**
	 * Static, so enabling scanning on one instance affects every instance. It is read on the
	 * sender thread in detectQr.
	 */
	public static boolean isLiveQrActivated = false;

	/**
	 * Codes already reported for the current call, mirrored in liveQrPrefs by saveQr.
	 */
	private static Set<String> qrSet = new HashSet<>();
	private static String previousCode = "";

	/**
	 * Writes the JPEG data of a taken picture to a new snapshot file.
	 */
	private static File saveSnapshot(Context context, VideoModule.CameraSource source, byte[] data, Camera camera) {
		final Camera.Size size;
		try {
			// The picture size is read only for logging, but if the parameters cannot be read,
			// nothing is written and null is returned.
			size = camera.getParameters().getPictureSize();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		log.info(new StringBuilder("Snapshot PictureSize:").append(size.width).append("x").append(size.height).toString());
		log.info("Snapshot orientation:" + source.orientation);
		try {
			File file = SnapshotFiles.createFile(context);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			fos.close();
			// Metadata is written after the JPEG bytes are flushed to the new file. On an
			// IOException the method returns null and the caller skips onSnapshotSaved.
			SnapshotFiles.writeMetadata(context, file, source);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes the picture of an OCR request: uploads it for recognition, then resumes the preview
	 * that takePicture stopped.
	 */
	public static class SnapshotCallback implements Camera.PictureCallback {
		public final MyVideoProducerCameraView view;
		public final UsecaseBuilder builder;
		public final VideoModule.CameraSource source;
		public final int mode;

		public SnapshotCallback(MyVideoProducerCameraView view, UsecaseBuilder builder, VideoModule.CameraSource source, int mode) {
			this.view = view;
			this.builder = builder;
			this.source = source;
			this.mode = mode;
		}

		@Override
		public void onPictureTaken(byte[] frame, Camera camera) {
			try {
				// Passes itself to the OCR handler so the result can reach the data channel of the
				// view that asked. A throwing call sends OCR_ERROR instead.
				AppContext.processOcr(builder, frame, source, mode, new OcrHandler(this));
			} catch (Exception e) {
				DataChannelAction.OCR_ERROR.send(view.dc);
			}
			// Always restarts the preview, because takePicture stopped it, whether or not the OCR
			// call succeeded.
			view.doResume();
		}

		/**
		 * Lets the OCR upload result reach the data channel of the view that took the picture.
		 */
		public static class OcrHandler implements OcrListener {
			public final SnapshotCallback owner;

			public OcrHandler(SnapshotCallback owner) {
				this.owner = owner;
			}
		}
	}

	/**
	 * This class is the handler used to run the Camera operations in a separate thread.
	 */
	public static class SenderHandler extends Handler {

		/**
		 * Codes QUIT and PAUSED_FRAME_REQUEST are handled even after the view is collected; every
		 * other code needs the view.
		 */
		public static final int OCR_REQUEST = 9;
		static final int PAUSED_FRAME_REQUEST = 7;
		static final int PHOTO_REQUEST = 8;
		static final int START = 1;
		static final int RESUME = 2;
		static final int RESTART = 3;
		static final int PAUSE = 4;
		static final int STOP = 5;
		static final int QUIT = 6;
		/** A WeakReference on the View */
		public final WeakReference<MyVideoProducerCameraView> viewRef;
		/**
		 * Last frame forwarded by onPreviewFrame. QUIT clears it.
		 */
		public byte[] previewFrame;
		/** frame min interval */
		public long frameIntervalMs = 1000L;
		/** The thread used to send frames to the sink */
		public final HandlerThread thread;

		public SenderHandler(final MyVideoProducerCameraView view, final HandlerThread thread) {
			super(thread.getLooper());
			this.viewRef = new WeakReference<>(view);
			this.thread = thread;
		}

		/**
		 * Resends the last frame while paused, spacing sends by frameIntervalMs minus the send
		 * time. For example, with a 66 ms interval and a 10 ms send the next one is due in 56 ms;
		 * an 80 ms send gives max(0, -14) = 0. A failed send waits the full interval. The loop
		 * stops once isPaused is false, doResume removes the message, or QUIT clears the queue.
		 */
		public final void resendPausedFrame() {
			final MyVideoProducerCameraView view = this.viewRef.get();
			if (view == null) return;
			final Sink.VideoSink sink = view.sink;
			final Camera.Size size = view.previewSizeRaw;
			if (!view.isStarted || !view.isPaused || this.previewFrame == null || sink == null || size == null) return;
			long tstart = SystemClock.elapsedRealtime();
			if (sink.sendVideoByteArray(this.previewFrame, size.width, size.height, 0, view.internalCorrection, 2)) {
				long tend = SystemClock.elapsedRealtime();
				long waitTime = Math.max(0, frameIntervalMs - (tend - tstart));
				sendEmptyMessageDelayed(PAUSED_FRAME_REQUEST, waitTime);
			} else sendEmptyMessageDelayed(PAUSED_FRAME_REQUEST, frameIntervalMs);
		}

		/**
		 * Each message runs to completion on this thread, so RESTART's stop and start cannot
		 * interleave with other camera work. The first switch returns for view operations, and
		 * QUIT and PAUSED_FRAME_REQUEST fall through to the second.
		 */
		@Override public synchronized void handleMessage(Message message) {
			final MyVideoProducerCameraView view = this.viewRef.get();
			if (view != null) {
				switch (message.what) {
					case OCR_REQUEST:
						view.doOcr(view.getContext().getApplicationContext(), message.arg1);
						return;
					case PHOTO_REQUEST:
						view.doSnapshot(view.getContext().getApplicationContext());
						return;
					case START:
						view.doStart();
						return;
					case RESUME:
						view.doResume();
						return;
					case RESTART:
						view.doStop();
						view.doStart();
						return;
					case PAUSE:
						view.doPause();
						return;
					case STOP:
						view.doStop();
						return;
					default:
						break;
				}
			}
			switch (message.what) {
				case QUIT:
					// Drops anything still queued, such as a pending paused-frame resend, before
					// the looper quits.
					this.removeCallbacksAndMessages(null);
					this.previewFrame = null;
					this.thread.quit();
					break;
				case PAUSED_FRAME_REQUEST:
					this.resendPausedFrame();
					break;
				default:
					super.handleMessage(message);
					break;
			}
		}
	}
}
