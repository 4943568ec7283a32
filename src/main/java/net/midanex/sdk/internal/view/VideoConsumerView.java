/*
 * Shows a participant's video by drawing each received frame's bitmap into a destination rectangle
 * worked out from the scale type. onBind records the call and the participant, which participant()
 * returns; onUnbind clears both along with the bitmap and dst. onFrame swaps in each frame. Only a
 * change in bitmap size recomputes dst and posts a layout pass so onMeasure can size the view from
 * the bitmap; equal sizes just post a redraw. onSizeChanged and setScaleType keep dst in step with
 * the view size and the scale type.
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

import app.call2.ParticipantReceiver;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import app.call.AppContext;
import app.util.BitmapUtils;

@Keep
public class VideoConsumerView extends View implements ParticipantReceiver {

    private final static Logger2 log = Logger2.forCategory(LogCategory.VIDEO_CONSUMER);

    /**
     * Used by every onDraw; anti-aliasing is turned off in init and filtering is set through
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
    /**
     * Set in onBind and cleared in onUnbind; nothing here reads it.
     */
    private Call call;
    private Participant participant;
    private boolean isStarted;
    /**
     * Used only in debug log lines; it stays null in edit mode.
     */
    private String who;

    private ScaleType scaleType = ScaleType.FIT;

    public VideoConsumerView(Context context) {
        super(context);
        init();
    }

    public VideoConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoConsumerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor the rest of setup is skipped.
        if (isInEditMode()) return;
        who = AppContext.describe(this);
        bitmapPaint.setAntiAlias(false);
    }

    /**
     * One reusable runnable; post runs requestLayout on the UI thread.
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
        // Read once so the null check and the size reads see the same bitmap even if onFrame
        // replaces it meanwhile.
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) return;
        // Uses the current view size, which is 0 before the first layout; onSizeChanged recomputes
        // dst once it is known.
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

    @Override public void onBind(Call call, Participant participant) {
        if (log.debugEnabled) log.debug("onBind(%d) %s", participant.id, who);
        this.call = call;
        this.participant = participant;
        postInvalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        // Draws the last bitmap into the last dst; isStarted is not consulted, so a stopped view
        // keeps showing its final frame.
        BitmapUtils.drawBitmap(canvas, bitmap, null, dst, bitmapPaint);
    }

    @Override public void onFrame(Frame frame) {
        // The old bitmap is kept only to compare sizes. Example: a 640x480 frame after another
        // 640x480 frame only posts a redraw; a 1280x720 frame after it recomputes dst and posts a
        // layout pass.
        Bitmap bitmap = this.bitmap;
        Bitmap newBitmap = frame.bitmap;
        final int newWidth = newBitmap.getWidth();
        final int newHeight = newBitmap.getHeight();
        // Stored first so updateScaling works from the new dimensions.
        this.bitmap = newBitmap;
        if (bitmap != null && bitmap.getWidth() == newWidth
                && bitmap.getHeight() == newHeight) {
            postInvalidate();
            return;
        }
        updateScaling();
        postRequestLayout();
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Bitmap bitmap = this.bitmap;
        // Without a bitmap the default measurement applies; otherwise the size is fitted from the
        // bitmap's dimensions within the measure specs.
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
        call = null;
        participant = null;
        // With no bitmap, the posted layout pass falls back to default measuring and updateScaling
        // does nothing until the next frame.
        bitmap = null;
        dst.setEmpty();
        postRequestLayout();
        postInvalidate();
    }

    /**
     * Null before onBind and after onUnbind.
     */
    @Override public Participant participant() {
        return participant;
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
