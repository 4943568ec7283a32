/*
 * Main video view for the bound participant. As a ParticipantReceiver it keeps the latest frame's
 * bitmap and draws it into dst, which is computed from the current ScaleType. It measures itself
 * to the largest size that keeps the frame's aspect ratio inside the spec, or 0x0 without a frame.
 * configure must supply the data channel, UI helpers, session and remote state before touch
 * handling, onStart or updatePosition run, and advancedAnnotationsWrapper must be non-null by
 * then. Touches go to the annotation controller and, under certain camera and role conditions, to
 * a pinch detector whose scale is sent over the data channel as a camera zoom command.
 * updatePosition switches between full screen and a small bottom-left floating window driven by a
 * FloatingWindowListener.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import app.annotation.AnnotationView;

import app.call.AppContext;

import app.call.SpokenLanguagesProvider;

import app.call.usb.CallUtils;

import app.call2.DataChannel;

import app.call2.ParticipantReceiver;

import app.capability.CapabilityManager;

import app.remote.session.RemoteState;

import app.session.state.UsecaseBuilder;

import app.support.AnnotationController;

import app.support.SystemUiHelper;

import app.util.Logger2;

import app.util.ScaleType;

import com.lanmezo.universal.internal.model.DataChannelAction;

import app.util.BitmapUtils;

import io.xoi.visionlive.R;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;

import uvc.producer.FloatingWindowListener;
import uvc.producer.ScaleDetector;
import uvc.producer.SystemBarConfig;

@Keep
public class MyVideoConsumerView extends View implements //
		ParticipantReceiver, //
		ScaleDetector.ScaleListener {

	private static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.VIDEO_CONSUMER);

	/**
	 * Anti-aliasing is turned off in init; filtering is toggled through setFilterBitmap.
	 */
	private final Paint bitmapPaint = new Paint();
	/**
	 * Where the bitmap is drawn. It keeps its last value when updateScaling runs without a bitmap
	 * and is emptied only by onUnbind.
	 */
	private final RectF dst = new RectF();

	private Bitmap bitmap;

	private Call call;

	private String who;
	private boolean isStarted;

	private Participant participant;

	private ScaleType scaleType = ScaleType.FIT;

	public AnnotationController advancedAnnotationsWrapper;

	private SystemUiHelper systemUiHelper;
	private SystemBarConfig systemBarConfig;
	private VideoPlayerBar videoPlayerBar;
	private FloatingWindowListener floatingListener;

	public ScaleDetector scaleDetector;
	private DataChannel dc;

	private UsecaseBuilder session;
	private RemoteState remoteState;

	public MyVideoConsumerView(Context context) {
		super(context);
		init();
	}

	public MyVideoConsumerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyVideoConsumerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private int findAnnotationsFrom() {
		// Returns 0 when there is no call or it is not a conference.
		return call != null && call.isConference() ? call.statsCollector.self.id : 0;
	}

	private int findAnnotationsTo() {
		// Returns 1 when there is no call, it is not a conference or no participant is bound.
		return call != null && call.isConference() && participant != null ? participant.id : 1;
	}

	private void init() {
		if (isInEditMode()) return;
		who = AppContext.describe(this);
		bitmapPaint.setAntiAlias(false);
		// The detector must exist before updateCameraZoom runs. At this point remoteState is still
		// null, so that call returns without setting a zoom.
		scaleDetector = new ScaleDetector(this.getContext(), this);
		updateCameraZoom();
		((SpokenLanguagesProvider) AppContext.getCurrent()).component.injectConsumerView(this);
	}

	private void postRequestLayout() {
		post(requestLayoutRunnable);
	}

	/**
	 * A single instance is reused so repeated posts don't allocate a new Runnable each time.
	 */
	private final Runnable requestLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	/**
	 * Uses the current view size, which is why onSizeChanged calls it again.
	 */
	@SuppressLint("WrongThread")
	private void updateScaling() {
		final Bitmap bitmap = this.bitmap;
		if (bitmap == null) return;
		BitmapUtils.applyScaleType( //
				scaleType, //
				dst, //
				bitmap.getWidth(), //
				bitmap.getHeight(), //
				getWidth(), //
				getHeight()//
		);
	}

	/**
	 * Dereferences session, so a null session fails here. The pointer flag is read once and stays
	 * fixed until the next call.
	 */
	public void configure(DataChannel dc, //
							 SystemUiHelper systemUiHelper, //
							 SystemBarConfig systemBarConfig, //
							 UsecaseBuilder session, //
							 VideoPlayerBar videoPlayerBar,//
							 RemoteState remoteState) {
		this.dc = dc;
		this.systemUiHelper = systemUiHelper;
		this.systemBarConfig = systemBarConfig;
		this.session = session;
		this.videoPlayerBar = videoPlayerBar;
		this.remoteState = remoteState;

		allowLiveHoverAndPointer = session.usecase.attributes(session.state).pointer;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public boolean isFilterBitmap() {
		return bitmapPaint.isFilterBitmap();
	}

	//////////////////////////////////////////////////////////////////////
	// > ParticipantReceiver
	//////////////////////////////////////////////////////////////////////

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void onBind(Call call, Participant participant) {
		if (log.enabled) {
			log.debug("onBind(%d) %s", participant.id, who);
		}
		this.call = call;
		this.participant = participant;
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Draws whether or not the view is started, so after onStop the last frame remains
		// visible.
		BitmapUtils.drawBitmap( //
				canvas, //
				bitmap, //
				null,//
				dst, //
				bitmapPaint//
		);
	}

	@Override
	public void onFrame(Frame frame) {

		final android.graphics.Bitmap old = this.bitmap;
		final android.graphics.Bitmap bitmap = frame.bitmap;
		final int dw = bitmap.getWidth();
		final int dh = bitmap.getHeight();
		this.bitmap = bitmap;

		// On the first frame or a size change, dst is recomputed immediately and a layout is
		// requested, because onMeasure follows the frame's aspect ratio. Same-size frames only
		// redraw.
		if (old == null || old.getWidth() != dw || old.getHeight() != dh) {
			// size changed
			updateScaling();
			postRequestLayout();
		} else {
			postInvalidate();
		}
	}

	/**
	 * Example: a 1080x1920 spec and a 1280x720 frame give scales 0.84375 and 2.667. The smaller
	 * one wins, so the view is 1080x608 (607.5 rounded).
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width;
		final int height;

		final Bitmap bitmap = this.bitmap;
		if (bitmap == null) {
			// With no frame the view collapses to nothing, which onUnbind relies on when it
			// requests a layout.
			width = 0;
			height = 0;
		} else {
			final int dw = bitmap.getWidth();
			final int dh = bitmap.getHeight();

			final int vw = MeasureSpec.getSize(widthMeasureSpec);
			final int vh = MeasureSpec.getSize(heightMeasureSpec);

			final float scale1 = vw / (float) dw;
			final float scale2 = vh / (float) dh;

			final float finalScale = Math.min(scale1, scale2);
			width = Math.round(dw * finalScale);
			height = Math.round(dh * finalScale);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void onScale(float scalePercent) {
		// The scale is converted to an integer percentage and sent as a camera zoom action over
		// the data channel set in configure.
		DataChannelAction.ZOOM_CAMERA.send(this.dc, new Object[]{ViewUtils.floatPercentToIntPercent(scalePercent)});
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// After dst is refit, the floating window and the annotation overlay are both updated for
		// the new bounds.
		updateScaling();
		if (floatingListener != null) {
			floatingListener.refresh(true);
		}
		advancedAnnotationsWrapper.onShow(this, this);
	}

	@Override
	public void onStart() {
		if (log.enabled) {
			log.debug("onStart() %s", who);
		}
		isStarted = true;

		// This is the same condition updatePosition treats as full screen, so preset A is applied
		// only in that state.
		if (CallUtils.needsLocalVideoRefresh(session, call)) {
			CapabilityManager.getInstance().applyPresetA();
		}
	}

	@Override
	public void onStop() {
		if (log.enabled) {
			log.debug("onStop() %s", who);
		}
		isStarted = false;

		// Preset G is applied on every stop, regardless of the full-screen condition.
		CapabilityManager.getInstance().applyPresetG();

		postInvalidate();
	}

	/**
	 * Copied from the use case's pointer attribute in configure. When true, touches reaching the
	 * annotation path are always consumed.
	 */
	private boolean allowLiveHoverAndPointer;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (floatingListener != null) {
			return super.onTouchEvent(event);
		}

		if (!isStarted()) {
			return super.onTouchEvent(event);
		}

		RemoteState remoteState = this.remoteState;
		if (remoteState == null) {
			return allowLiveHoverAndPointer || super.onTouchEvent(event);
		}

		AnnotationView.TouchEvent touchEvent = new AnnotationView.TouchEvent(event);
		boolean inkDropHandledTouchEvent = advancedAnnotationsWrapper.onTouch(touchEvent, this);

		remoteState = this.remoteState;
		boolean cameraEnabled = remoteState.cameraEnabled;
		boolean isCameraPaused = remoteState.cameraPaused;
		boolean isPlayerEnabled = remoteState.playerEnabled;
		boolean isPlayerPaused = remoteState.playerPaused;
		// Since cameraEnabled is also required, the first clause reduces to the camera not being
		// paused. Pinch is handled only when the camera is enabled and not paused, the player is
		// either disabled or not paused, and the local role is HOST.
		if ((!cameraEnabled || !isCameraPaused) && (!isPlayerEnabled || !isPlayerPaused) && cameraEnabled && session.state.role == UsecaseBuilder.Role.HOST) {

			// let the scale detector handle it
			scaleDetector.detector.onTouchEvent(event);

			if (scaleDetector.isInProgress()) {
				// do not proceed, the scale detector is handling it
				return true;
			}
		}

		if (allowLiveHoverAndPointer) {
			// with the pointer capability enabled, the event is always consumed
			return true;
		}

		// Without the pointer capability, the result is whether the annotation controller consumed
		// the event.
		return inkDropHandledTouchEvent;
	}

	@Override
	public void onUnbind() {
		if (log.enabled) {
			log.debug("onUnbind() %s", who);
		}
		// Clearing the bitmap makes the requested layout measure the view to 0x0.
		this.call = null;
		this.participant = null;
		this.bitmap = null;
		this.dst.setEmpty();
		postRequestLayout();
		postInvalidate();
	}

	/**
	 * Acts only in floating mode, recomputing the window rect with the margin and the current
	 * system bars and player bar, then moving the window there.
	 */
	public void onVisibilityChange() {
		final FloatingWindowListener floatingListener = this.floatingListener;
		if (floatingListener != null) {

			final Resources resources = getResources();
			int margin = resources.getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
			Rect dst = floatingRect;
			FloatingWindowListener.computeRect(floatingListener, //
					dst, //
					margin, //
					systemUiHelper, //
					systemBarConfig, //
					videoPlayerBar, //
					getContext());//
			floatingListener.moveTo(dst);
		}
	}

	/**
	 * Reused for both the initial floating placement and later visibility moves.
	 */
	private final Rect floatingRect = new Rect();

	@Override
	public Participant participant() {
		return participant;
	}

	/**
	 * While paused, annotations switch to drop drawing; resumed switches them back to pointer
	 * mode.
	 */
	public void paused() {
		advancedAnnotationsWrapper.onModeChange(this, AnnotationView.DrawingMode.DrawDrop);
	}

	public void resumed() {
		advancedAnnotationsWrapper.onModeChange(this, AnnotationView.DrawingMode.Pointer);
	}

	public void setFilterBitmap(boolean value) {
		if (log.enabled) {
			log.debug("setFilterBitmap(%b) %s", value, who);
		}
		bitmapPaint.setFilterBitmap(value);
		invalidate();
	}

	public void setScaleType(ScaleType scaleType) {
		if (log.enabled) {
			log.debug("setScaleType(%s) %s", scaleType, who);
		}
		this.scaleType = scaleType;
		// dst is refit immediately and redrawn without a new layout, since measurement does not
		// depend on the scale type.
		updateScaling();
		invalidate();
	}

	/**
	 * With a live frame it returns a mutable copy so the caller owns an independent bitmap.
	 * Otherwise it renders the view into a new ARGB_8888 bitmap of its size, or returns null
	 * before the view has a size.
	 */
	public Bitmap snapshot() {
		Bitmap bitmap = this.bitmap;
		if (bitmap == null || bitmap.isRecycled()) {
			int width = getWidth();
			int height = getHeight();
			if (width <= 0 || height <= 0) return null;
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			draw(canvas);
		} else {
			bitmap = bitmap.copy(bitmap.getConfig(), true);
		}
		return bitmap;
	}

	public void updateCameraZoom() {
		RemoteState remoteState = this.remoteState;
		// Skipped while a pinch is in progress so the remote zoom value does not override the
		// ongoing gesture.
		if (remoteState == null || scaleDetector.isInProgress()) {
			return;
		}
		scaleDetector.setZoom(remoteState.zoomPercent);
	}

	@SuppressLint("RtlHardcoded")
	public void updatePosition() {
		boolean isFullScreen = CallUtils.needsLocalVideoRefresh(session, call);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
		if (isFullScreen) {
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

			if (floatingListener != null) {
				// Nulling the listener lets onTouchEvent stop deferring to default handling, and
				// lets a later switch to floating mode create a fresh listener.
				floatingListener.release();
				floatingListener = null;
			}

			setLayoutParams(layoutParams);

			advancedAnnotationsWrapper.setAnchor(this);
			advancedAnnotationsWrapper.onModeChange(this, AnnotationView.DrawingMode.Pointer);

			advancedAnnotationsWrapper.onShow(this, this);
			advancedAnnotationsWrapper.onDismiss(this);
		} else {
			final Resources resources = getResources();
			final int size = resources.getDimensionPixelSize(R.dimen.universal_call_video_consumer_size);
			final int margin = resources.getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
			layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			layoutParams.width = size;
			layoutParams.height = size;
			setLayoutParams(layoutParams);

			if (this.floatingListener == null) {
				final FloatingWindowListener floatingListener = this.floatingListener = new FloatingWindowListener(this, true, session.state.role == UsecaseBuilder.Role.HOST);
				FloatingWindowListener.computeRect(floatingListener, //
						floatingRect, //
						margin, //
						systemUiHelper, //
						systemBarConfig, //
						videoPlayerBar, //
						getContext());//
				floatingListener.setInitialRect(floatingRect);
			}
		}
		// Thumbnail effects are on exactly when the view is not full screen.
		ViewUtils.applyThumbnailEffects(this, !isFullScreen);
	}

}
