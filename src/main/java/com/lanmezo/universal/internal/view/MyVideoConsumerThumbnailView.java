/*
 * Shows one call participant's video as a thumbnail with a name label. As a ParticipantReceiver it
 * is bound to a participant, started and stopped, and fed frames; onFrame keeps the latest bitmap,
 * and onDraw paints it scaled to fit. If the view is stopped, has no participant, the participant
 * isn't sending video, or BitmapUtils.drawBitmap returns false, onDraw paints a dimmed rounded
 * backdrop with a centered camera-off icon instead. Receiver callbacks post one shared runnable
 * that sets visibility (GONE without a participant), requests layout and invalidates. Layout and
 * size changes call updateScaling, which recomputes the fitted bitmap rect, the icon bounds and
 * the label. Measurement follows the height spec: the view is square without a frame, otherwise it
 * takes the frame's aspect ratio.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import app.call.AppContext;

import app.call2.ParticipantReceiver;

import app.util.Logger2;

import app.util.ScaleType;

import app.util.BitmapUtils;

import io.xoi.visionlive.R;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;

@Keep
public class MyVideoConsumerThumbnailView extends View implements ParticipantReceiver {

	private static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.VIDEO_CONSUMER);

	/**
	 * Destination of the bitmap inside the view, fitted by updateScaling; it is emptied whenever
	 * the bitmap is dropped.
	 */
	private final RectF bitmapRect = new RectF();
	private final Paint bitmapPaint = new Paint();

	private final Paint emptyPaint = new EmptyPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Covers the whole view; it is the area of the rounded no-video backdrop.
	 */
	private final RectF emptyDrawableBounds = new RectF();
	private Drawable emptyDrawable;

	private final TextPaint labelTextPaint = new LabelTextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Corner radius shared by the label background and the no-video backdrop.
	 */
	private float labelRadius;
	/**
	 * Padding applied twice to the label width (once per side) but only once to its height, so
	 * half of it falls above the text and half below.
	 */
	private float labelExtraPadding;
	private final Paint labelBackgroundPaint = new LabelBackgroundPaint(Paint.ANTI_ALIAS_FLAG);
	private final LabelWrapper labelWrapper = new LabelWrapper();

	/**
	 * Latest frame's bitmap, stored by reference from the Frame. It is null before the first frame
	 * and after onStop or onUnbind.
	 */
	private Bitmap bitmap;
	private Call call;
	private Participant participant;
	private String who;
	/**
	 * Gates both onFrame and drawBitmap, so frames that arrive while stopped are neither kept nor
	 * drawn.
	 */
	private boolean isStarted;

	public MyVideoConsumerThumbnailView(Context context) {
		super(context);
		init();
	}

	public MyVideoConsumerThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyVideoConsumerThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Copies the fields into locals so the checks and the draw use the same values even if a
	 * callback replaces them meanwhile. The && chain short-circuits, so nothing is drawn unless
	 * every earlier condition holds.
	 */
	private boolean drawBitmap(Canvas canvas) {
		final Participant participant = this.participant;
		final Bitmap bitmap = this.bitmap;
		return isStarted //
				&& participant != null //
				&& participant.isSendingVideo() //
				&& BitmapUtils.drawBitmap(canvas, bitmap, null, bitmapRect, bitmapPaint);
	}

	/**
	 * Draws the backdrop over the full view, then the icon at the centered bounds set by
	 * updateScaling.
	 */
	private void drawNoVideo(Canvas canvas) {
		canvas.drawRoundRect(emptyDrawableBounds, labelRadius, labelRadius, emptyPaint);
		emptyDrawable.draw(canvas);
	}

	/**
	 * In the layout editor it returns early, so the drawable, dimensions and thumbnail effects are
	 * loaded only on a device.
	 */
	private void init() {
		if (isInEditMode()) return;
		who = AppContext.describe(this);
		final Context context = getContext();
		emptyDrawable = ContextCompat.getDrawable(context, R.drawable.universal_ic_videocam_off_36dp);
		final Resources resources = getResources();
		labelTextPaint.setTextSize(resources.getDimension(R.dimen.universal_thumbnail_label_text_size));
		labelExtraPadding = resources.getDimension(R.dimen.universal_thumbnail_label_text_padding);
		labelRadius = resources.getDimension(R.dimen.universal_thumbnail_label_radius);
		ViewUtils.applyThumbnailEffects(this, true);
	}

	private void postVisibilityLayoutInvalidate() {
		post(visibilityLayoutInvalidate);
	}

	/**
	 * A single Runnable instance is reused for every post. Because post runs it on the UI thread,
	 * callbacks from other threads can request visibility and layout changes through it.
	 */
	private final Runnable visibilityLayoutInvalidate = new Runnable() {
		@Override
		public void run() {
			setVisibility(participant != null ? VISIBLE : GONE);
			requestLayout();
			invalidate();
		}
	};

	/**
	 * Example: for a 200x120 view and a 36x36 icon, ow=oh=18, cx=100 and cy=60, so the icon bounds
	 * are (82,42,118,78). Halves are truncated, so an odd 37px icon ends up 36px wide.
	 */
	private void updateScaling() {
		final int width = getWidth();
		final int height = getHeight();

		// update the empty drawable's bounds
		final int ow = (int) (emptyDrawable.getIntrinsicWidth() / 2F);
		final int oh = (int) (emptyDrawable.getIntrinsicHeight() / 2F);
		final int cx = (int) (width / 2F);
		final int cy = (int) (height / 2F);
		emptyDrawable.setBounds(cx - ow, cy - oh, cx + ow, cy + oh);

		// update the empty drawable rect
		emptyDrawableBounds.set(0, 0, width, height);

		// update the bitmap's dst
		final Bitmap bitmap = this.bitmap;
		if (bitmap != null) {
			final ScaleType scaleType = ScaleType.FIT;
			BitmapUtils.applyScaleType(scaleType, bitmapRect, bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
		} else {
			bitmapRect.setEmpty();
		}

		// update the label
		labelWrapper.updateLabel();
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
	@SuppressLint("WrongThread")
	public void onBind(Call call, Participant participant) {
		// Reads participant.id, so a null participant is not accepted here.
		log.debug("onBind(%d) %s", participant.id, who);
		this.call = call;
		this.participant = participant;
		// The wrapper holds its own participant reference, which onUnbind clears together with the
		// label.
		labelWrapper.participant = participant;
		labelWrapper.updateLabel();
		postVisibilityLayoutInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (!drawBitmap(canvas)) {
			drawNoVideo(canvas);
		}
		// The label is drawn over either the video or the backdrop, but only while a participant
		// is bound and has a non-empty name.
		if (labelWrapper.participant != null && labelWrapper.label != null) {
			canvas.drawRoundRect(labelWrapper.labelBounds, labelRadius, labelRadius, labelBackgroundPaint);
			final CharSequence text = labelWrapper.label;
			// With CENTER alignment, x is the view's midpoint. The baseline sits descent plus half
			// the padding above the bottom, matching labelBounds. Example: height 120, descent 4,
			// padding 8 gives baseline 112.
			canvas.drawText(text, 0, text.length(), getWidth() / 2F, getHeight() - labelTextPaint.descent() - labelExtraPadding / 2F, labelTextPaint);
		}
	}

	@Override
	@SuppressLint("WrongThread")
	public void onFrame(Frame frame) {
		// Frames are dropped while stopped, so onStop's cleared bitmap stays null until the view
		// is started again.
		if (!isStarted) return;
		final Bitmap old = this.bitmap;
		final Bitmap bitmap = frame.bitmap;
		final int dw = bitmap.getWidth();
		final int dh = bitmap.getHeight();
		this.bitmap = bitmap;
		// The first frame or a change in frame dimensions triggers a full layout pass, because
		// onMeasure depends on the frame's aspect ratio. A same-size frame only needs a redraw.
		if (old == null || old.getWidth() != dw || old.getHeight() != dh) {
			// size changed
			postVisibilityLayoutInvalidate();
		} else {
			postInvalidate();
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Geometry is recomputed on every layout, so a new frame size is reflected once the layout
		// requested in onFrame has run.
		super.onLayout(changed, left, top, right, bottom);
		updateScaling();
	}

	/**
	 * Only the height spec is used; the width spec is ignored. Example: height 120 and a 640x480
	 * frame give scale 0.25, so the view is 160x120. Without a frame it is 120x120.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width;
		final int height;
		final Bitmap bitmap = this.bitmap;
		if (bitmap == null) {
			width = MeasureSpec.getSize(heightMeasureSpec);
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			final int dw = bitmap.getWidth();
			final int dh = bitmap.getHeight();
			final float vh = MeasureSpec.getSize(heightMeasureSpec);
			final float scale1 = vh / (float) dh;
			width = Math.round(dw * scale1);
			height = Math.round(dh * scale1);
		}
		if (log.enabled) {
			log.debug("onMeasure -> %dx%d", width, height);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		log.debug("onSizeChanged(%d, %d, %d, %d)", w, h, oldw, oldh);
		updateScaling();
		invalidate();
	}

	@Override
	@SuppressLint("WrongThread")
	public void onStart() {
		log.debug("onStart() %s", who);
		isStarted = true;
		postVisibilityLayoutInvalidate();
	}

	@Override
	@SuppressLint("WrongThread")
	public void onStop() {
		log.debug("onStop() %s", who);
		// Clearing the bitmap makes drawBitmap fail, so the backdrop is shown while stopped.
		isStarted = false;
		bitmap = null;
		bitmapRect.setEmpty();
		postVisibilityLayoutInvalidate();
	}

	@Override
	@SuppressLint("WrongThread")
	public void onUnbind() {
		log.debug("onUnbind() %s", who);
		// Clears every binding, including the label, so the posted runnable hides the view with
		// GONE and onDraw draws no label.
		this.call = null;
		this.participant = null;
		this.bitmap = null;
		this.bitmapRect.setEmpty();
		labelWrapper.participant = null;
		labelWrapper.label = null;
		postVisibilityLayoutInvalidate();
	}

	@Override
	public Participant participant() {
		return participant;
	}

	/**
	 * Controls bilinear filtering when the frame is scaled; the redraw applies it at once.
	 */
	public void setFilterBitmap(boolean value) {
		log.debug("setFilterBitmap(%b) %s", value, who);
		bitmapPaint.setFilterBitmap(value);
		invalidate();
	}

	//////////////////////////////////////////////////////////////////////
	// >> LabelWrapper
	//////////////////////////////////////////////////////////////////////

	public final class LabelWrapper {

		/**
		 * Null means no label is drawn. It is set only by updateLabel and cleared by onUnbind.
		 */
		public CharSequence label;
		public Participant participant;
		public final RectF labelBounds = new RectF();

		/**
		 * Ellipsizes the name to the view width minus padding on both sides, then sizes the box
		 * from the shortened text and places it centered at the bottom edge. Example: width 160,
		 * padding 8, text measuring 100 gives a box 116 wide at left 22.
		 */
		public final void updateLabel() {
			final Participant participant = this.participant;
			if (participant == null) {
				label = null;
				return;
			}
			final String displayName = participant.displayName;
			// A null or empty display name gives no label instead of an empty box.
			if (TextUtils.isEmpty(displayName)) {
				label = null;
				return;
			}
			label = TextUtils.ellipsize(displayName, labelTextPaint, getWidth() - labelExtraPadding * 2, TextUtils.TruncateAt.END);
			final float labelWidth = labelTextPaint.measureText(label, 0, label.length()) + labelExtraPadding * 2;
			final float labelHeight = labelTextPaint.descent() - labelTextPaint.ascent() + labelExtraPadding;
			labelBounds.set(0, 0, labelWidth, labelHeight);
			labelBounds.offset((getWidth() - labelBounds.width()) / 2, getHeight() - labelBounds.height());
		}
	}
}
