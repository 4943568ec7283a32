/*
 * A TextureView that opens the device camera, shows its preview and passes each preview frame as a
 * byte array to the video sink of a bound call. Lifecycle events (onStart, onStop, pause, resume,
 * surface callbacks, restarts from setters and from orientation flips) become messages on a
 * SenderHandler, which runs on its own HandlerThread and calls the synchronized doStart, doStop,
 * doPause and doResume. The camera opens only when the view is started and its surface is
 * available, so both onStart and onSurfaceTextureAvailable send START, and whichever arrives
 * second opens it. While paused, the last preview buffer is resent on a timer. Setters store their
 * value in the options bundle and also apply it to the camera if one is open.
 */
package net.midanex.sdk.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Keep;


import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import app.call2.Sink;
import app.call2.VideoModule;
import app.call2.VideoProducer;
import net.midanex.sdk.util.CameraUtils;
import app.util.MeasuredSize;
import app.util.Logger2;
import app.util.Permission;
import app.util.ScaleType;
import app.util.BitmapUtils;
import app.util.Preconditions;

/**
 * The view is its own surface listener and its own preview callback, so one object receives
 * surface events and camera frames.
 */
@Keep
public class VideoProducerCameraView extends TextureView implements VideoProducer, TextureView.SurfaceTextureListener, Camera.PreviewCallback {

	/**
	 * Checked in doStart before the camera is opened.
	 */
	private final static Permission[]                             PERMISSIONS = {Permission.CAMERA};
	/**
	 * One pair of preview buffers per call, reused across restarts of the camera. Weak keys let
	 * the pair go once the call is no longer referenced. The pair is allocated again when a
	 * preview needs larger buffers than those held for that call.
	 */
	private static final WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>> buffers     = new WeakHashMap<>(1);
	private static final Logger2                                  log         = Logger2.forCategory(Logger2.LogCategory.VIDEO_PRODUCER);
	private              Call                                     call;
	private              Sink.VideoSink                           sink;
	private              Camera                                   camera;
	/**
	 * Preview size as the camera reports it, used as the frame width and height sent to the sink;
	 * null while not capturing.
	 */
	private              Camera.Size                              previewSizeRaw;
	/**
	 * Preview size turned to match the display orientation, read by onMeasure and updateScaling;
	 * null when stopped.
	 */
	private              Point                                    previewSize;
	/**
	 * Rotation correction from CameraUtils.computeCorrection, sent with every frame.
	 */
	private              int                                      internalCorrection;

	/**
	 * Created in onStart and cleared in onStop; every lifecycle message passes through it.
	 */
	private SenderHandler senderHandler;
	private Handler        uiHandler;
	/**
	 * Set by the surface callbacks; doStart does nothing while it is false.
	 */
	private boolean isSurfaceAvailable;
	/**
	 * True from a successful open until doStop or a failed resume; it blocks a second open and
	 * gates pause, resume, zoom and restart.
	 */
	private boolean isCapturing;
	private boolean isPaused;
	private boolean isStarted;

	private OrientationEventListener orientationEventListener;

	/**
	 * Replaced by the call's options in onBind and by fresh options in onUnbind, so values set
	 * before binding are dropped on bind.
	 */
	private Call.CallOptions           parameters   = new Call.CallOptions();
	/**
	 * Fit inside the view, by default.
	 */
	private ScaleType              scaleType = ScaleType.FIT;
	/**
	 * matrix, src, dst and measureDim are reused on every scaling and measure pass; the left and
	 * top of src stay 0.
	 */
	private final Matrix           matrix    = new Matrix();
	private final RectF            src       = new RectF();
	private final RectF            dst       = new RectF();
	private final MeasuredSize measureDim = new MeasuredSize();

	public String dump() {
		return CameraUtils.describe(camera);
	}

	public String getColorEffect() {
		// Copied to a local because doStop on the sender thread can null the field at any time.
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
		return parameters.getFramerate();
	}

	public Point getPreviewSize() {
		return previewSize;
	}

	public VideoModule.VideoProfile getProfile() {
		return parameters.getVideoProfile();
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	/**
	 * Returns the video source set for this camera.
	 *
	 * @return a {@link VideoModule.CameraSource} object.
	 */
	public VideoModule.CameraSource getSource() {
		return parameters.getCameraSource();
	}

	public float getZoom() {
		return CameraUtils.getZoom(camera);
	}

	public boolean isAutofocusAvailable() {
		return CameraUtils.isAutofocusSupported(camera);
	}

	public boolean isAutofocusEnabled() {
		return CameraUtils.isAutofocusEnabled(camera);
	}

	public boolean isColorEffectAvailable(String colorEffect) {
		return CameraUtils.isColorEffectSupported(camera, colorEffect);
	}

	public boolean isFlashAvailable() {
		final Camera camera = this.camera;
		// Parameters are read only when a camera is open.
		return camera != null && CameraUtils.isFlashSupported(CameraUtils.getParameters(camera));
	}

	public boolean isFlashEnabled() {
		return CameraUtils.isFlashEnabled(camera);
	}

	public boolean isPaused() {
		return isPaused;
	}

	public boolean isStabilizationAvailable() {
		return CameraUtils.isStabilizationSupported(camera);
	}

	public boolean isStabilizationEnabled() {
		return CameraUtils.isStabilizationEnabled(camera);
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	public boolean isZoomAvailable() {
		return CameraUtils.isZoomSupported(camera);
	}

	@Override
	public void onBind(final Call call, final Sink.VideoSink sink) {
		if (log.debugEnabled) Log.d(log.tag, "onBind()");
		this.call = call;
		this.sink = sink;
		this.parameters = call.options;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Size source in order of preference: the real preview size once capturing, then the
		// call's video profile, then defaults. With a width spec of 720 and a height spec of 1280,
		// isPortrait is true.
		final Point previewSize = this.previewSize;
		final Call call = this.call;
		if (previewSize != null) {
			BitmapUtils.measureWithPreview(measureDim, previewSize, widthMeasureSpec, heightMeasureSpec);
		} else if (call != null) {
			final VideoModule.VideoProfile profile      = call.options.getVideoProfile();
			final boolean   isPortrait   = View.MeasureSpec.getSize(widthMeasureSpec) < View.MeasureSpec.getSize(heightMeasureSpec);
			BitmapUtils.measureWithProfile(measureDim, profile, isPortrait, widthMeasureSpec, heightMeasureSpec);
		} else {
			BitmapUtils.measureDefault(measureDim, widthMeasureSpec, heightMeasureSpec);
		}
		setMeasuredDimension(measureDim.width, measureDim.height);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		final SenderHandler senderHandler = this.senderHandler;
		if (senderHandler != null && data != null) {
			// The view is reached through the handler's weak reference.
			final VideoProducerCameraView producer = senderHandler.viewRef.get();
			if (producer != null) {
				final Sink.VideoSink   sink           = producer.sink;
				final Camera.Size previewSizeRaw = producer.previewSizeRaw;
				// Frames arriving after stop or pause, or before a sink and preview size exist,
				// are dropped, and their buffer is handed back to the camera too.
				if (producer.isStarted && !producer.isPaused && sink != null && previewSizeRaw != null) {
					// Keeps the latest filled buffer so doPause can repeat it.
					senderHandler.frameBuffer = data;
					sink.sendVideoByteArray(data, previewSizeRaw.width, previewSizeRaw.height, 0, producer.internalCorrection, 2);
				}
				// Only two buffers are queued in doStart, so any frame not handed back leaves the
				// camera with fewer buffers to fill.
				final Camera cam = producer.camera;
				if (cam != null) {
					cam.addCallbackBuffer(data);
				}
			}
		}
	}

	/**
	 * Switches to auto focus mode and triggers one autofocus pass with its result ignored; a
	 * camera without auto mode is left unchanged.
	 */
	public void onRequestFocus() {
		if (log.debugEnabled) Log.d(log.tag, "onRequestFocus()");
		final Camera camera = this.camera;
		// Does nothing if no camera is open, like the setters.
		if (camera == null) return;
		final Camera.Parameters parameters = camera.getParameters();
		if (CameraUtils.isFocusModeSupported(camera, Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(parameters);
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// Nothing to do here
				}
			});
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateScaling();
	}

	@Override
	public void onStart() {
		if (log.debugEnabled) Log.d(log.tag, "onStart()");
		// Set before START is queued so that doStart passes its isStarted check.
		isStarted = true;
		// Each start gets a new thread, which RELEASE quits in onStop.
		final HandlerThread handlerThread = new HandlerThread("SenderHandlerThread");
		handlerThread.start();
		senderHandler = new SenderHandler(this, handlerThread);
		// At 30 fps this gives 1000 / 30 = 33.3, truncated to 33 ms; a framerate of 0 yields
		// infinity, which the cast turns into Long.MAX_VALUE.
		senderHandler.frameIntervalMs = (long) (1000.0F / parameters.getFramerate());
		senderHandler.sendEmptyMessage(SenderHandler.START);
	}

	@Override
	public void onStop() {
		if (log.debugEnabled) Log.d(log.tag, "onStop()");
		// Flags are cleared at once so onPreviewFrame drops any frame arriving before STOP runs.
		isStarted = false;
		isPaused = false;
		final SenderHandler senderHandler = this.senderHandler;
		if (senderHandler != null) {
			// STOP is queued before RELEASE, so the camera is closed before the thread quits.
			senderHandler.sendEmptyMessage(SenderHandler.STOP);
			this.senderHandler.sendEmptyMessage(SenderHandler.RELEASE);
			this.senderHandler = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (log.debugEnabled)
			log.debug("onSurfaceTextureAvailable(%d, %d)", width, height);
		isSurfaceAvailable = true;
		final SenderHandler senderHandler = this.senderHandler;
		// If onStart came first, its START returned early for lack of a surface, and this START
		// opens the camera; if the surface came first, onStart's START finds it ready.
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(SenderHandler.START);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		log.info(new StringBuilder("onSurfaceTextureDestroyed() isStarted:").append(isStarted).append(" isCapturing:").append(isCapturing).toString());
		isSurfaceAvailable = false;
		final SenderHandler senderHandler = this.senderHandler;
		if (senderHandler != null) {
			// The handler is kept, so a new surface can restart capture.
			senderHandler.sendEmptyMessage(SenderHandler.STOP);
		}
		// Returning true tells the TextureView to release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (log.debugEnabled)
			log.debug("onSurfaceTextureSizeChanged(%d, %d)", width, height);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

	@Override
	public void onUnbind() {
		if (log.debugEnabled) Log.d(log.tag, "onUnbind()");
		parameters = new Call.CallOptions();
		call = null;
		sink = null;
		// Re-measures so that onMeasure no longer uses the unbound call's profile.
		postRequestLayout();
	}

	public void pause() {
		if (log.debugEnabled) Log.d(log.tag, "pause()");
		final SenderHandler senderHandler = this.senderHandler;
		if (senderHandler != null) {
			// The pause happens later on the sender thread, and only if the camera is capturing.
			senderHandler.sendEmptyMessage(SenderHandler.PAUSE);
		}
	}

	public void resetZoom() {
		if (log.debugEnabled) Log.d(log.tag, "resetZoom()");
		setZoom(0);
	}

	public void resume() {
		if (log.debugEnabled) Log.d(log.tag, "resume()");
		final SenderHandler senderHandler = this.senderHandler;
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(SenderHandler.RESUME);
		}
	}

	public void setAutoFocusEnabled(boolean enabled) {
		if (log.debugEnabled) log.debug("setAutoFocusEnabled(%b)", enabled);
		// The value is stored first, so it is kept even when no camera is open or setParameters
		// throws; the same pattern is followed by the other setters.
		parameters.bundle.putBoolean("camera.autofocus", enabled);
		final Camera camera = this.camera;
		if (camera != null) {
			final Camera.Parameters params = CameraUtils.getParameters(camera);
			CameraUtils.setAutofocus(params, enabled);
			try {
				camera.setParameters(params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setColorEffect(String colorEffect) {
		if (log.debugEnabled) log.debug("setEffect(%s)", colorEffect);
		parameters.bundle.putString("camera.effect", colorEffect);
		final Camera camera = this.camera;
		if (camera != null) {
			final Camera.Parameters params = CameraUtils.getParameters(camera);
			CameraUtils.setEffect(params, colorEffect);
			try {
				camera.setParameters(params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setFlashEnabled(boolean enabled) {
		if (log.debugEnabled) log.debug("setFlashEnabled(%b)", enabled);
		parameters.bundle.putBoolean("camera.flash", enabled);
		// Called even when camera is null.
		CameraUtils.setTorch(camera, enabled);
	}

	public void setFramerate(int framerate) {
		if (log.debugEnabled) log.debug("setFramerate(%d)", framerate);
		parameters.bundle.putInt("video.framerate", framerate);
		final Camera camera = this.camera;
		if (camera != null) {
			final Camera.Parameters params = CameraUtils.getParameters(camera);
			CameraUtils.setFramerate(params, framerate);
			try {
				camera.setParameters(params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		final SenderHandler senderHandler = this.senderHandler;
		if (senderHandler != null) {
			// The new interval applies from the next resend scheduled during a pause.
			senderHandler.frameIntervalMs = (long) (1000.0F / parameters.getFramerate());
		}
	}

	private OnCameraCallback cameraCallback;

	public void setOnCameraCallback(OnCameraCallback onCameraCallback) {
		this.cameraCallback = onCameraCallback;
	}

	public void setProfile(VideoModule.VideoProfile profile) {
		if (log.debugEnabled)
			log.debug("setProfile(%s)", profile);
		parameters.bundle.putSerializable("video.profile", profile);
		// The profile needs a new camera open, so it restarts only while capturing; otherwise the
		// next doStart passes these options to CameraUtils.openCamera.
		restartOnlyIfAlreadyStarted();
	}

	public void setScaleType(ScaleType scaleType) {
		if (log.debugEnabled)
			log.debug("setScaleType(%s)", scaleType);
		this.scaleType = scaleType;
		updateScaling();
	}

	/**
	 * Sets the video source for this camera.
	 *
	 * @param cameraSource a {@link VideoModule.CameraSource} object.
	 */
	public void setSource(VideoModule.CameraSource cameraSource) {
		log.debug("setSource(%s)", cameraSource);
		parameters.bundle.putParcelable("camera.source", cameraSource);
		// Zoom goes back to 0 before the camera changes.
		resetZoom();
		restartOnlyIfAlreadyStarted();
	}

	public void setStabilizationEnabled(boolean enabled) {
		if (log.debugEnabled) log.debug("setStabilizationEnabled(%b)", enabled);
		parameters.bundle.putBoolean("camera.stabilization", enabled);
		CameraUtils.setStabilization(camera, enabled);
	}

	public void setZoom(float value) {
		if (log.debugEnabled) log.debug("setZoom(%f)", value);
		parameters.bundle.putFloat("camera.zoom", value);
		// Without a running camera the zoom is only stored.
		if (isCapturing) {
			final Camera camera = this.camera;
			if (camera != null) {
				final Camera.Parameters params = CameraUtils.getParameters(camera);
				CameraUtils.setZoom(params, value);
				try {
					camera.setParameters(params);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

    public VideoProducerCameraView(Context context) {
		super(context);
		init();
	}

	public VideoProducerCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoProducerCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private synchronized void doPause() {
		if (log.debugEnabled) Log.d(log.tag, "doPause()");
		final SenderHandler senderHandler = this.senderHandler;
		final Camera camera = this.camera;
		if (isCapturing && senderHandler != null && camera != null) {
			// Set before deliverFrame, which sends only while isPaused is true; this starts the
			// resend loop with the last buffer.
			isPaused = true;
			camera.stopPreview();
			senderHandler.deliverFrame();
			CameraUtils.setTorch(this.camera, false);
			// uiHandler is bound to the looper of the thread that built the view, so the callback
			// runs there.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (cameraCallback != null) {
						cameraCallback.onCameraPause();
					}
				}
			});
		}
	}

	private synchronized void doResume() {
		if (log.debugEnabled) Log.d(log.tag, "doResume()");
		final Camera camera = this.camera;
		final SenderHandler senderHandler = this.senderHandler;
		if (isCapturing && senderHandler != null && camera != null) {
			isPaused = false;
			// Ends the resend loop started by doPause.
			senderHandler.removeMessages(SenderHandler.SEND);
			try {
				// The buffer held during the pause was already returned to the camera in
				// onPreviewFrame, so it is not queued again here.
				camera.setPreviewCallbackWithBuffer(this);
				camera.startPreview();
				// doPause turned the torch off, so it is turned back on if the options ask for
				// flash.
				if (parameters.isFlashOn()) {
					CameraUtils.setTorch(this.camera, true);
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (cameraCallback != null) {
							cameraCallback.onCameraResume();
						}
					}
				});
			} catch (final Exception ex) {
				if (log.errorEnabled) Log.e(log.tag, "Error while resuming the preview", ex);
				// On failure the camera is released and all state cleared, so a later START can
				// open it again.
				this.isCapturing = false;
				this.camera = null;
				this.previewSize = null;
				this.previewSizeRaw = null;
				camera.release();
			}
		}
	}

	@SuppressLint("WrongThread")
	private synchronized void doStart() {
		if (log.debugEnabled) Log.d(log.tag, "doStart()");
		// Opens only once both the start and the surface are there, and never twice.
		if (!isStarted || !isSurfaceAvailable || isCapturing)
			return;

		Preconditions.checkPermissions(log, getContext(), getClass().getSimpleName(), PERMISSIONS);

		// Set early and reset if the open or the preview fails.
		isCapturing = true;
		isPaused = false;

		final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		Camera camera = null;
		try {
			camera = CameraUtils.openCamera(parameters, display);
		} catch (final RuntimeException ex) {
			if (log.errorEnabled) Log.e(log.tag, "Unable to init Camera", ex);
		}
		if (camera == null) {
			isCapturing = false;
            if (log.errorEnabled) Log.e(log.tag, "Invalid Camera");
			return;
		}

		final Camera.Size previewSize;
		try {
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewTexture(getSurfaceTexture());

			Pair<ByteBuffer, ByteBuffer> pair;
			final  WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>> buffers = VideoProducerCameraView.buffers;
			// Bytes per frame; a 640 by 480 preview in a 12 bit format needs 640 * 480 * 12 / 8 =
			// 460800, and multiplying before dividing keeps the fraction.
			final int frameBytes = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8;
			// A new pair is made only when this call has none or the held buffers are too small;
			// larger buffers are reused as they are.
			if ((pair = buffers.get(call)) == null || pair.first.array().length < frameBytes) {
				buffers.put(call, pair = Pair.create(
						CameraUtils.allocateBuffer(previewSize.width, previewSize.height),
						CameraUtils.allocateBuffer(previewSize.width, previewSize.height)
				));
			}

			// Two buffers let the camera fill one while the other is being sent.
			camera.addCallbackBuffer(pair.first.array());
			camera.addCallbackBuffer(pair.second.array());
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();
		} catch (final Exception ex) {
			if (log.errorEnabled) Log.e(log.tag, "Error while starting the preview", ex);
			isCapturing = false;
			// The field was not assigned yet, so the camera is released here only.
			camera.release();
			return;
		}
		// Published only after the preview is running.
		this.camera = camera;
		this.previewSizeRaw = previewSize;

		internalCorrection = CameraUtils.computeCorrection(parameters.getCameraSource(), display);
		final int rotation = display.getRotation();
		// With a camera orientation of 90 and display ROTATION_0, the else branch turns 640x480
		// into a 480x640 portrait size; at ROTATION_90 it stays 640x480.
		final int cameraRotation = parameters.getCameraSource().orientation % 180;
		if (cameraRotation == 0 && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
				cameraRotation == 90 && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
			this.previewSize = new Point(previewSize.width, previewSize.height);
		} else {
			this.previewSize = new Point(previewSize.height, previewSize.width);
		}
		// View work is posted because doStart runs on the sender thread.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				updateScaling();
				requestLayout();
                if (cameraCallback != null) {
					cameraCallback.onCameraStart();
				}
			}
		});
		// Orientation changes are watched only while capturing; doStop disables the listener.
		orientationEventListener.enable();
	}

	private synchronized void doStop() {
		if (log.debugEnabled) Log.d(log.tag, "doStop()");

		// Makes STOP and the STOP half of RESTART safe to repeat.
		if (!isCapturing)
			return;

		orientationEventListener.disable();

        isCapturing = false;
        isCapturing = false;
        isPaused = false;
        // Clearing the sizes makes onMeasure and updateScaling fall back until the next start.
        previewSize = null;
        previewSizeRaw = null;
        final Camera camera = this.camera;
        if (camera != null) {
            this.camera = null;
            // The callback is removed before stopping, so no more frames arrive.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                if (cameraCallback != null) {
                    cameraCallback.onCameraStop();
                }
            }
        });
	}

	private void init() {
		// In edit mode no handler, listener or sensor is created.
		if (isInEditMode()) {
			return;
		}
		uiHandler = new Handler();
		setSurfaceTextureListener(this);
		orientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			public final Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			public int lastRotation = display.getRotation();
			@Override
			public void onOrientationChanged(final int orientation) {
				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
					return;
				final int rotation = display.getRotation();
				// Display rotations run from 0 to 3, so a difference of 2 is a 180 degree flip,
				// such as from ROTATION_90 (1) to ROTATION_270 (3); the restart recomputes
				// internalCorrection, while 90 degree turns cause no restart here.
				if (Math.abs(lastRotation - rotation) == 2) {
					restartOnlyIfAlreadyStarted();
				}
				lastRotation = rotation;
			}
		};
	}

	private void postRequestLayout() {
		// Posted through the view, so it can be called from any thread.
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	/**
	 * Just restart only if the producer is already started
	 */
	private void restartOnlyIfAlreadyStarted() {
		// Requires a running camera, not only a started producer.
		if (isStarted && isCapturing) {
			final SenderHandler senderHandler = this.senderHandler;
			if (senderHandler != null) {
				senderHandler.sendEmptyMessage(SenderHandler.RESTART);

			}
		}
	}

	private void updateScaling() {
		final Point previewSize = this.previewSize;
		if (previewSize == null) {
			// A zero scale hides the content while there is no preview.
			matrix.setScale(0, 0);
			setTransform(matrix);
			return;
		}
		src.right = getWidth();
		src.bottom = getHeight();
		// src is the view bounds and dst the area chosen by the scale type; FILL maps one exactly
		// onto the other.
		BitmapUtils.applyScaleType(scaleType, dst, previewSize.x, previewSize.y, src.right, src.bottom);
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
		setTransform(matrix);
	}

	/**
	 * Holds the view weakly, so a queued message does not keep the view reachable.
	 */
	public static class SenderHandler extends Handler {
		public static final int NONE = 0x0, START = 0x01, RESUME = 0x02, RESTART = 0x03, PAUSE = 0x04, STOP = 0x05, RELEASE = 0x06, SEND = 0x07;
		/**
		 * Replaced in onStart and setFramerate.
		 */
		public long frameIntervalMs = 1000;
		// Data -----------------------------------------------------------------------------------
		public final WeakReference<VideoProducerCameraView> viewRef;
		public final HandlerThread thread;
		/**
		 * Last frame buffer sent to the sink; the same array is also back in the camera queue.
		 */
		public byte[] frameBuffer;
		// Ctors ----------------------------------------------------------------------------------

		public SenderHandler(final VideoProducerCameraView view, final HandlerThread thread) {
			super(thread.getLooper());
			this.viewRef = new WeakReference<>(view);
			this.thread = thread;
		}

		// Utils ----------------------------------------------------------------------------------

		public final void deliverFrame() {
			final VideoProducerCameraView view = viewRef.get();
			if (view == null) {
				return;
			}
			final Sink.VideoSink   sink           = view.sink;
			final Camera.Size previewSizeRaw = view.previewSizeRaw;
			// Sends only while started and paused, with a frame, a sink and a size present.
			if (view.isStarted && view.isPaused && frameBuffer != null && sink != null && previewSizeRaw != null) {
				final long start = SystemClock.elapsedRealtime();
				if (sink.sendVideoByteArray(frameBuffer, previewSizeRaw.width, previewSizeRaw.height, 0, view.internalCorrection, 2)) {
					// The frame was accepted: schedule the next one after the rest of the interval.
					final long elapsed = SystemClock.elapsedRealtime() - start;
					// With a 33 ms interval and a 5 ms send, the next resend is in 28 ms; a 40 ms
					// send gives 0.
					final long delay = Math.max(0, frameIntervalMs - elapsed);
					sendEmptyMessageDelayed(SEND, delay);
				} else {
					// A refused frame waits a full interval.
					sendEmptyMessageDelayed(SEND, frameIntervalMs);
				}
			}
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			final VideoProducerCameraView view = viewRef.get();
			if (view != null) {
				switch (msg.what) {
					case START:
						view.doStart();
						return;
					case RESUME:
						view.doResume();
						return;
					case RESTART:
						// RESTART is stop then start; doStart checks isStarted, so after onStop no
						// camera reopens.
						view.doStop();
						view.doStart();
						return;
					case PAUSE:
						view.doPause();
						return;
					case STOP:
						view.doStop();
						return;
				}
			}
			switch (msg.what) {
				case RELEASE:
					// Queued messages, including a pending SEND, are dropped before the looper
					// quits.
					removeCallbacksAndMessages(null);
					frameBuffer = null;
					thread.quit();
					break;
				case SEND:
					deliverFrame();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Every method is called on uiHandler's thread, after the matching state change.
	 */
	@Keep
	public interface OnCameraCallback {
		void onCameraPause();

		void onCameraResume();

		void onCameraStart();

		void onCameraStop();
	}

}
