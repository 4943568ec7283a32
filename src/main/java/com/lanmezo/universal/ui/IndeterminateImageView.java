/*
 * Image view that hosts an IndeterminateDrawable, built from styled attributes. The drawable's
 * animation runs only while the view is attached and VISIBLE. Attach, detach, visibility changes
 * and drawable replacement all recheck this through updateAnimation. Size changes pass a 0,0,w,h
 * rect straight to the drawable's onBoundsChange. Fade helpers hide and show the view, and the
 * hidden state stops the animation.
 */
package com.lanmezo.universal.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.call.AttributeIds;

public class IndeterminateImageView extends AppCompatImageView {
	// Members
	public final Rect bounds = new Rect();
	public IndeterminateDrawable indeterminateDrawable;

	// Constructors
	public IndeterminateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// In the layout editor no drawable is built, so the field stays null and updateAnimation
		// returns early.
		if (!isInEditMode()) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, AttributeIds.ATTRIBUTE_IDS, 0, 0);

			IndeterminateDrawable.Builder builder = new IndeterminateDrawable.Builder(getContext());
			// attribute indices: color, inset, rotation duration, stroke width, animation duration
			if(a.hasValue(0)) {
				builder.paint.setColor(a.getColor(0, Color.BLACK));
			}
			if(a.hasValue(1)) {
				// The inset is read as whole pixels. The stroke width is set on the builder's
				// paint before build(), so the padding includes it.
				builder.inset = a.getDimensionPixelSize(1, 0);
			}
			if(a.hasValue(3)) {
				builder.paint.setStrokeWidth(a.getDimension(3, 0));
			}
			if(a.hasValue(2)) {
				builder.rotationDuration = a.getInt(2, 0);
			}
			if(a.hasValue(4)) {
				builder.animationDuration = a.getInt(4, 0);
			}
			// Every value is already copied into the builder, so recycling here is done before
			// build.
			a.recycle();
			setIndeterminateDrawable(builder.build());
		}
	}
	
	/**
	 * Hides the view using an alpha animation.
	 */
	public void hideWithAnimation(final boolean gone) {
		// Already in the requested hidden state, so no fade starts. Otherwise the visibility is
		// applied only when the fade ends, and through the override that stops the drawable.
		if (getVisibility() == (gone ? GONE : INVISIBLE)) {
			return;
		}

		// start animation
		animate().alpha(0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setVisibility(gone ? GONE : INVISIBLE);
			}
		});
	}

	/**
	 * Shows the indeterminate progress bar with an alpha animation.
	 */
	public void showWithAnimation() {
		if (getVisibility() == VISIBLE) {
			// A fade-out may still be running, so its listener is dropped and the view fades back in.
			animate().setListener(null).alpha(1);
			return;
		}

		// Alpha is set to 0 before VISIBLE so the fade-in starts transparent. Becoming VISIBLE
		// also restarts the drawable through setVisibility.
		setAlpha(0);
		setVisibility(VISIBLE);
		animate().alpha(1).setListener(null);
	}
	
	// Methods
	public final void updateAnimation() {
		if (indeterminateDrawable == null) {
			return;
		}
		boolean attached = isAttachedToWindow();
		boolean visible = getVisibility() == VISIBLE;
		// For example, a VISIBLE view that gets detached stops a started drawable, and it starts
		// again on the next attach.
		if (!indeterminateDrawable.isStarted() && attached && visible) {
			indeterminateDrawable.start();
		} else if (indeterminateDrawable.isStarted() && !(attached && visible)) {
			indeterminateDrawable.stop();
		}
	}

	public IndeterminateDrawable getIndeterminateDrawable() {
		return indeterminateDrawable;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateAnimation();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		updateAnimation();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bounds.set(0, 0, w, h);
		// Read into a local, so the null check and the call use the same reference.
		IndeterminateDrawable indeterminateDrawable = this.indeterminateDrawable;
		if (indeterminateDrawable != null) {
			indeterminateDrawable.onBoundsChange(bounds);
		}
	}

	public void setIndeterminateDrawable(IndeterminateDrawable drawable) {
		// The drawable is set on the view before the field and updateAnimation use it.
		setImageDrawable(drawable);
		this.indeterminateDrawable = drawable;
		updateAnimation();
	}

	@Override
	public void setVisibility(int visibility) {
		// The super call comes first so updateAnimation reads the new visibility.
		super.setVisibility(visibility);
		updateAnimation();
	}
}
