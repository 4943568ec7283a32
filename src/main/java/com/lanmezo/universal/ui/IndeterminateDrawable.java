/*
 * Draws an arc that spins, as an indeterminate progress indicator. Builder collects the paint,
 * inset and durations. The private constructor turns these into a padding value and an AnimatorSet
 * of three endlessly repeating ObjectAnimators. The animators drive startAngle, endAngle and
 * rotation by property name through the public setters, and each setter invalidates the drawable.
 * onBoundsChange fits a centred square inside the bounds, and draw combines the three values into
 * one drawArc call.
 */
package com.lanmezo.universal.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

import androidx.annotation.Keep;

import com.lanmezo.uvc.R;

import androidx.core.view.animation.PathInterpolatorCompat;

@Keep
public class IndeterminateDrawable extends Drawable implements Animatable {
	/**
	 * An extra parameter to ensure that the arc never goes outside of the
	 * drawing bounds.
	 */
	private static final float EXTRA_PADDING_SAFE_ZONE = 0.5f;

	// ============================================================================================
	// Members

	/**
	 * Paint object used by the drawable.
	 */
	final private Paint paint;
	/**
	 * Built once in the constructor; start and stop only toggle it.
	 */
	private final Animator animator;
	
	/**
	 * The drawing bounds of the indeterminate drawable.
	 */
	private final RectF drawingBounds = new RectF();

	/**
	 * Padding around the drawing bounds.
	 */
	private final float padding;

	/**
	 * The animated starting angle.
	 */
	private float startAngle;

	/**
	 * The animated ending angle.
	 */
	private float endAngle;

	/**
	 * The global rotation.
	 */
	private float rotation;

	// ============================================================================================
	// Drawable override methods

	@Override
	public void draw(Canvas canvas) {
		// Rotation offsets the start, and the sweep is end minus start. With rotation 90, start 30
		// and end 200, the arc begins at 120 degrees and sweeps 170.
		float startAngle = rotation + this.startAngle;
		float sweepAngle = endAngle - this.startAngle;
		canvas.drawArc(drawingBounds, startAngle, sweepAngle, false, paint);
	}

	@Override
	public int getOpacity() {
		return paint.getAlpha();
	}

	@Override
	public boolean isRunning() {
		return animator.isRunning();
	}
	/**
	 * Used by IndeterminateImageView.updateAnimation to decide whether to start or stop.
	 */
	public boolean isStarted() {
		return animator.isStarted();
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		drawingBounds.set(bounds);

		// Centres a square of the shorter side. For bounds 100×60, xInset is 20, giving a 60×60
		// square that padding then shrinks on every side.
		float xInset = 0, yInset = 0;
		final float w = bounds.width();
		final float h = bounds.height();
		if (w < h) {
			yInset = (h - w) / 2;
		} else {
			xInset = (w - h) / 2;
		}

		// inset for padding
		xInset = Math.max(0, xInset);
		yInset = Math.max(0, yInset);
		// With an 8 px stroke, an inset of 0 and a padding of 4.5, the 60×60 square becomes 51×51.
		drawingBounds.inset(xInset + padding, yInset + padding);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	// ============================================================================================
	// Animated properties

	/**
	 * Sets the end angle of the indeterminate drawable.
	 */
	public void setEndAngle(float endAngle) {
		this.endAngle = endAngle;
		invalidateSelf();
	}

	/**
	 * Sets the rotation of the indeterminate drawable.
	 */
	public void setRotation(float rotation) {
		this.rotation = rotation;
		invalidateSelf();
	}

	/**
	 * Sets the start angle of the indeterminate drawable.
	 */
	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
		invalidateSelf();
	}

	@Override
	public void start() {
		// Both guards make repeated start or stop calls harmless.
		if (!animator.isStarted()) {
			animator.start();
		}
	}

	@Override
	public void stop() {
		if (animator.isStarted()) {
			// end() is used here rather than cancel().
			animator.end();
		}
	}

	// ============================================================================================
	// Classes

	public static class Builder {
		/**
		 * Shared with the built drawable, so changes made before build() affect what is drawn.
		 */
		public final Paint paint;
		public float inset = 0f;
		/**
		 * Milliseconds for each cycle of both angle animators.
		 */
		public int animationDuration = 1333;
		/**
		 * Milliseconds for one 0-to-719 degree rotation cycle.
		 */
		public int rotationDuration = 6665;
		public final DisplayMetrics displayMetrics;

		public Builder(Context context) {
			this.displayMetrics = context.getResources().getDisplayMetrics();
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// 4 dp converted to pixels; at a density of 2.0 this is 8 px.
			paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics));

			final TypedValue typedValue = new TypedValue();
			final Resources.Theme theme = context.getTheme();
			// Uses the theme's colorAccent when it resolves, otherwise black.
			if (theme.resolveAttribute(R.attr.colorAccent, typedValue, true)) {
				paint.setColor(typedValue.data);
			} else {
				paint.setColor(Color.BLACK);
			}
		}

		public IndeterminateDrawable build() {
			return new IndeterminateDrawable(this);
		}
	}

	// ============================================================================================
	// Constructors

	private IndeterminateDrawable(Builder builder) {
		this.paint = builder.paint;
		// Half the stroke width lies outside the arc's path, so it is added to the inset. Inset 0
		// and stroke 8 give 0 + 4 + 0.5 = 4.5.
		this.padding = builder.inset + paint.getStrokeWidth() / 2 + EXTRA_PADDING_SAFE_ZONE;

		AnimatorSet animatorSet = new AnimatorSet();

		// Each cycle moves startAngle from 0 to 359.
		ObjectAnimator startAngleAnimation = ObjectAnimator.ofFloat(this, "startAngle", 0, 359);
		startAngleAnimation.setDuration(builder.animationDuration);
		startAngleAnimation.setRepeatCount(ObjectAnimator.INFINITE);
		startAngleAnimation.setRepeatMode(ObjectAnimator.RESTART);

		Path startAngleSpline = new Path();
		// PathInterpolator expects a path from (0,0) to (1,1). Halfway through a cycle, startAngle
		// is at 0.85 of its range, about 305 degrees.
		startAngleSpline.cubicTo(0.3f, 0, 0.1f, 0.75f, 0.5f, 0.85f);
		startAngleSpline.lineTo(1, 1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			startAngleAnimation.setInterpolator(new PathInterpolator(startAngleSpline));
		} else {
			startAngleAnimation.setInterpolator(PathInterpolatorCompat.create(startAngleSpline));
		}

		ObjectAnimator endAngleAnimation = ObjectAnimator.ofFloat(this, "endAngle", 0, 360);
		endAngleAnimation.setDuration(builder.animationDuration);
		endAngleAnimation.setRepeatCount(ObjectAnimator.INFINITE);
		endAngleAnimation.setRepeatMode(ObjectAnimator.RESTART);

		Path endAngleSpline = new Path();
		// endAngle reaches only 0.1 of its range, 36 degrees, at mid-cycle, then speeds up to 360.
		endAngleSpline.lineTo(0.5f, 0.1f);
		endAngleSpline.cubicTo(0.7f, 0.15f, 0.6f, 0.75f, 1f, 1f);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			endAngleAnimation.setInterpolator(new PathInterpolator(endAngleSpline));
		} else {
			endAngleAnimation.setInterpolator(PathInterpolatorCompat.create(endAngleSpline));
		}

		// Linear and independent of the angle cycles, so the arc's base keeps turning steadily.
		ObjectAnimator rotationAnimation = ObjectAnimator.ofFloat(this, "rotation", 0f, 719);
		rotationAnimation.setDuration(builder.rotationDuration);
		rotationAnimation.setRepeatMode(ObjectAnimator.RESTART);
		rotationAnimation.setRepeatCount(ObjectAnimator.INFINITE);
		rotationAnimation.setInterpolator(new LinearInterpolator());

		// All three start together and repeat on their own durations.
		animatorSet.playTogether(startAngleAnimation, endAngleAnimation, rotationAnimation);
		this.animator = animatorSet;
	}
}
