/*
 * Video consumer view that shows the latest overlay frame bitmap and is visible only while it
 * holds one. onFrame stores each frame's bitmap under the view's lock, onStop clears it, and one
 * shared Runnable posted to the UI thread recomputes visibility from the current bitmap. onMeasure
 * sizes the view to the bitmap, or to zero without one.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import app.util.BitmapUtils;

import app.util.MeasuredSize;

import net.midanex.sdk.Frame;
import net.midanex.sdk.internal.view.VideoConsumerView;

@Keep
public class CallOverlayConsumerView extends VideoConsumerView {
    /**
     * Written from frame delivery and read on the UI thread, hence volatile.
     */
    private volatile Bitmap bitmap;

    private final Runnable updateVisibility = new Runnable() {
        @Override
        public void run() {
            updateVisibility();
        }
    };

    public CallOverlayConsumerView(Context context) {
        super(context);
        init();
    }

    public CallOverlayConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallOverlayConsumerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        isInEditMode();
    }

    private void updateVisibility() {
        setVisibility(bitmap == null ? GONE : VISIBLE);
    }

    @Override
    public void onFrame(Frame frame) {
        super.onFrame(frame);

        // Only the first frame after an empty state schedules an update. The update then sees the
        // bitmap assigned above.
        Bitmap previous;
        synchronized (this) {
            previous = bitmap;
            bitmap = frame.bitmap;
        }
        if (previous == null) {
            post(updateVisibility);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Bitmap bitmap = this.bitmap;
        // Without a bitmap the view takes no space.
        if (bitmap == null) {
            setMeasuredDimension(0, 0);
        } else {
            // Size comes from BitmapUtils.fitSize using the measure specs and the bitmap's pixel
            // size.
            MeasuredSize size = BitmapUtils.fitSize(widthMeasureSpec, heightMeasureSpec, bitmap.getWidth(), bitmap.getHeight());
            setMeasuredDimension(size.width, size.height);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Visibility is re-checked on start because frames may have arrived before this point.
        post(updateVisibility);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing under the same lock as onFrame means the posted update hides the view unless a
        // new frame arrives first.
        synchronized (this) {
            bitmap = null;
        }

        post(updateVisibility);
    }
}
