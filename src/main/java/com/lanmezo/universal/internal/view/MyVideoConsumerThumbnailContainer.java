/*
 * A horizontal scroller for thumbnails that intercepts sideways scrolling only when its content is
 * wider than the space it has. On each down it measures the child against its own width, padding
 * and margins. Vertical movement past the touch slop turns scrolling off and marks a drag until up
 * or cancel. When notifyOnResize is set, it reports resizes to a size listener.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import app.common.core.annotations.ThumbnailScrollListener;
import app.common.core.media.screenshare.ThumbnailGestureListener;
import app.common.core.media.screenshare.ThumbnailSizeListener;
import app.session.state.UsecaseBuilder;

import app.util.Logger2;

public class MyVideoConsumerThumbnailContainer extends HorizontalScrollView {
	static {
		Logger2.forCategory(Logger2.LogCategory.VIDEO_CONSUMER);
	}

	public UsecaseBuilder session;
	public VideoPlayerBar playerBar;

	public ThumbnailScrollListener scrollListener;
	public ThumbnailSizeListener sizeListener;
	public ThumbnailGestureListener gestureListener;

	public final Rect bounds = new Rect();
	public ViewGroup contentView;
	public int downY;
	public int touchSlop;
	public boolean isDragging;
	public boolean allowScroll = true;
	public boolean notifyOnResize = false;

	public MyVideoConsumerThumbnailContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// The first child must be a ViewGroup, or this cast throws ClassCastException.
		contentView = (ViewGroup) getChildAt(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				ViewGroup child = this.contentView;
				if (child != null) {
					int totalWidth = child.getWidth();
					// The parent must hand out FrameLayout params, or this cast fails.
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
					// Margins are added back below. For example, a width of 400, padding of 10 and
					// 10, a child of 500 and no margins give -120, so scrolling is allowed.
					int visibleWidth = getWidth() - getPaddingLeft() - totalWidth - getPaddingRight();
					visibleWidth += (lp.leftMargin + lp.rightMargin);
					allowScroll = visibleWidth < 0;
				} else {
					allowScroll = false;
				}
			}
			downY = (int) event.getY();
			break;
			case MotionEvent.ACTION_MOVE: {
				// Only vertical distance from the down point counts here. With a slop of 16, a
				// down at 100 and a move to 120 give a distance of 20, which starts a drag.
				int activePointerIndex = (int) event.getY();
				int diff = Math.abs(activePointerIndex - this.downY);
				if (diff > this.touchSlop) {
					allowScroll = false;
					isDragging = true;
				}
			}
			break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				isDragging = false;
			}
			break;
		}
		// The superclass decides interception only when scrolling is allowed and no vertical drag
		// is under way.
		return allowScroll && !isDragging && super.onInterceptTouchEvent(event);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (!notifyOnResize) {
			return;
		}

		ThumbnailSizeListener sizeListener = this.sizeListener;
		if (sizeListener != null) {
			sizeListener.onSizeChanged(true);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Returning false here leaves the down unconsumed when scrolling is off.
				if (allowScroll && !isDragging) {
					return super.onTouchEvent(event);
				}
			}
			break;
			default:
				return super.onTouchEvent(event);
		}
		return false;
	}
}
