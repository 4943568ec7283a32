/*
 * Shows received screenshare frames by drawing each frame's bitmap into a destination rectangle
 * worked out from the current scale type. Frames arrive through onFrame, which swaps in the new
 * bitmap. If the size is unchanged it only posts a redraw; otherwise it recomputes dst and posts a
 * layout pass so onMeasure can size the view from the bitmap. onSizeChanged and setScaleType also
 * recompute dst, keeping it in step with the bitmap, the view size and the scale type. onUnbind
 * clears the bitmap and dst and asks for a fresh layout and redraw.
 */
package net.midanex.sdk.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;


import app.util.MeasuredSize;
import app.util.Logger2;
import app.util.Logger2.LogCategory;
import app.util.ScaleType;

import app.call2.FrameConsumer;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import app.call.AppContext;
import app.util.BitmapUtils;

@Keep
public class ScreenshareConsumerView extends View implements FrameConsumer {

    private final static Logger2 log = Logger2.forCategory(LogCategory.SCREENSHARE_CONSUMER);

    /**
     * Used by every onDraw; anti-aliasing is switched off in init and filtering is toggled by
     * setFilterBitmap.
     */
    private final Paint bitmapPaint = new Paint();
    /**
     * Destination rectangle in view coordinates, written by updateScaling, emptied by onUnbind and
     * read by onDraw.
     */
    private final RectF dst = new RectF();

    /**
     * Latest frame bitmap, or null before the first frame and after onUnbind.
     */
    private Bitmap bitmap;
    private boolean isStarted;
    /**
     * Used only in debug log lines; it stays null in edit mode because init returns early.
     */
    private String who;

    private ScaleType scaleType = ScaleType.FIT;

    public ScreenshareConsumerView(Context context) {
        super(context);
        init();
    }

    public ScreenshareConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenshareConsumerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor the remaining setup is skipped.
        if (isInEditMode()) return;
        who = AppContext.describe(this);
        bitmapPaint.setAntiAlias(false);
    }

    /**
     * One reusable runnable, so each size change in onFrame posts the same object; post runs
     * requestLayout on the UI thread.
     */
    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override public void run() {
            requestLayout();
        }
    };

    private void postRequestLayout() {
        post(requestLayoutRunnable);
    }

    /** Non-NULL bitmap - Used For Canvas.draw() */
    @SuppressLint("WrongThread")
    private void updateScaling() {
        // Read the field once so the null check and the size reads use the same bitmap even if
        // onFrame replaces it meanwhile.
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) return;
        // Uses the current view width and height, which are 0 before the first layout;
        // onSizeChanged recomputes dst once real sizes exist.
        BitmapUtils.applyScaleType(scaleType, dst, bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public boolean isFilterBitmap() {
        return bitmapPaint.isFilterBitmap();
    }

    @Override public boolean isStarted() {
        return isStarted;
    }

    @Override public void onBind(Call call) {
        if (log.debugEnabled) log.debug("onBind() %s", who);
        postInvalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        // Draws whatever bitmap and dst the last frame and scaling pass left, including after
        // onStop, since drawing does not check isStarted.
        BitmapUtils.drawBitmap(canvas, bitmap, null, dst, bitmapPaint);
    }

    @Override public void onFrame(Frame frame) {
        // The previous bitmap is kept only for a size comparison. Example: a 1280x720 frame after
        // another 1280x720 frame only posts a redraw; a 1920x1080 frame after it recomputes dst
        // and posts a layout pass.
        Bitmap bitmap = this.bitmap;
        Bitmap newBitmap = frame.bitmap;
        final int newWidth = newBitmap.getWidth();
        final int newHeight = newBitmap.getHeight();
        // Stored before updateScaling so the new dimensions drive the scaling.
        this.bitmap = newBitmap;
        if (bitmap != null && bitmap.getWidth() == newWidth
                && bitmap.getHeight() == newHeight) {
            postInvalidate();
            return;
        }
        updateScaling();
        // Layout is posted rather than requested directly, matching the use of postInvalidate in
        // this method.
        postRequestLayout();
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Bitmap bitmap = this.bitmap;
        // With no bitmap the default measurement applies; otherwise the size is fitted from the
        // bitmap's width and height within the measure specs.
        if (bitmap == null) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {
            MeasuredSize dimensions = BitmapUtils.fitSize(widthMeasureSpec, heightMeasureSpec, bitmap.getWidth(), bitmap.getHeight());
            setMeasuredDimension(dimensions.width, dimensions.height);
        }
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // dst depends on the view size, so every resize recomputes it.
        updateScaling();
    }

    @Override public void onStart() {
        if (log.debugEnabled) log.debug("onStart() %s", who);
        // Only a flag; frames are accepted and drawn whether or not it is set.
        isStarted = true;
    }

    @Override public void onStop() {
        if (log.debugEnabled) log.debug("onStop() %s", who);
        isStarted = false;
        postInvalidate();
    }

    @Override public void onUnbind() {
        if (log.debugEnabled) log.debug("onUnbind() %s", who);
        // With no bitmap, the posted layout pass falls back to default measuring and updateScaling
        // does nothing until the next frame.
        bitmap = null;
        dst.setEmpty();
        postRequestLayout();
        postInvalidate();
    }

    public void setFilterBitmap(boolean filterBitmap) {
        if (log.debugEnabled) log.debug("setFilterBitmap(%b) %s", filterBitmap, who);
        bitmapPaint.setFilterBitmap(filterBitmap);
        // invalidate, not postInvalidate, so this setter is meant to be called on the UI thread.
        invalidate();
    }

    public void setScaleType(ScaleType scaleType) {
        if (log.debugEnabled) log.debug("setScaleType(%s) %s", scaleType, who);
        this.scaleType = scaleType;
        // With no bitmap this is a no-op and the next frame applies the new scale type.
        updateScaling();
        invalidate();
    }
}
