package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Keep;

import app.call.AppContext;
import app.call2.FrameConsumer;
import app.call2.ScreenshareModule;
import app.capability.CapabilityManager;

import app.util.Logger2;
import app.util.ScaleType;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import app.util.BitmapUtils;

/**
 * {@link View View} on which the screenshare data stream is rendered.
 * Built-in features:
 * <ul>
 * <li>Scale/drag gestures</li>
 * </ul>
 */
@Keep
public class MyScreenshareConsumerView extends View implements FrameConsumer {
    private static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.SCREENSHARE_CONSUMER);

    private final Paint bitmapPaint = new Paint();
    /**
     * Holds the fitted placement of the bitmap at scale 1 with no drag; it is set by computeScale
     * in updateScaling and emptied on unbind.
     */
    private final RectF dst = new RectF(); //computed from the provided bitmap
    /**
     * Scratch rect reused on every draw so onDraw allocates nothing; dst itself is never modified
     * while drawing.
     */
    private final RectF dstCopy = new RectF(); //used internally to paint
    private final ScaleType scaleType = ScaleType.FIT; //hardcoded to fit

    private ScaleGestureDetector scaleGestureDetector;
    private ScaleGestureListener scaleGestureListener;

    private DragGestureDetector dragGestureDetector;
    private String who;
    private ScreenshareModule screenshare;
    private Bitmap bitmap;
    private boolean isStarted;

    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public MyScreenshareConsumerView(Context context) {
        super(context);
        init();
    }

    public MyScreenshareConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareConsumerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }

        who = AppContext.describe(this);
        // Anti-aliasing stays off for the bitmap paint; bi-linear filtering is controlled on its
        // own through setFilterBitmap.
        bitmapPaint.setAntiAlias(false);
        scaleGestureListener = new ScaleGestureListener();
        scaleGestureDetector = new ScaleGestureDetector(getContext(), scaleGestureListener);
        dragGestureDetector = new DragGestureDetector();
        // Quick scale (double tap then drag) is off, so only a two-finger pinch changes the zoom.
        scaleGestureDetector.setQuickScaleEnabled(false);
    }

    /**
     * Gets the current bitmap being displayed.
     * <p>Optionally use the {@link #snapshot() snapshot} method to get a full view snapshot if required.</p>
     *
     * @return The current bitmap, null if not started or {@link #onUnbind() unbound}.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The scale mode is {@link ScaleType#FIT FIT}.
     *
     * @return the scale mode.
     */
    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * See whether this view use bi-linear filtering for the bitmap.
     *
     * @return the flag of the enabled state of bi-linear filtering for the bitmap.
     */
    public boolean isFilterBitmap() {
        return bitmapPaint.isFilterBitmap();
    }

    /**
     * Whether this view is started.
     *
     * @return true when it's started, false otherwise.
     */
    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Bind to the {@link Call} associated with the mediaTrack.
     *
     * @param call the call.
     */
    @Override
    public void onBind(Call call) {
        if (log.enabled) log.debug("onBind() %s", who);
        screenshare = call.screenshareModule;
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The field is read once into a local, because onFrame and onUnbind can replace or clear
        // it while a draw is running.
        final Bitmap bitmap = this.bitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        final RectF dstCopy = this.dstCopy;
		//make a copy of our view rect
        dstCopy.set(dst);
		//apply user dragging
        dstCopy.offset(dragGestureDetector.offsetX, dragGestureDetector.offsetY);
		//apply user scaling (keeps the rect center as pivot center)
        scale(dstCopy, scaleGestureListener.scale);
		//correct limits
        DragGestureDetector dragGestureListener = this.dragGestureDetector;
		//correct the vertical placement when the bitmap height <= view height
        if (dstCopy.height() <= getHeight()) {
            // Integer division: with a view height of 1001 the target centre is 500, not 500.5.
            float abs = getHeight() / 2 - dstCopy.centerY();
            dstCopy.offset(0, abs);
            // The correction is written back into the drag offset so the stored pan never drifts
            // beyond the limits and the next drag starts from the clamped spot.
            dragGestureListener.offsetY += abs;
        } else if (dstCopy.top < 0 && dstCopy.bottom < getHeight()) {
			//offset so that the bottom edge matches the view bottom edge
            float abs = getHeight() - dstCopy.bottom;
            dstCopy.offset(0, abs);
            dragGestureListener.offsetY += abs;
        } else if (dstCopy.bottom > getHeight() && dstCopy.top > 0) {
			//offset so that the top edge matches the view top edge
            float abs = 0 - dstCopy.top;
            dstCopy.offset(0, abs);
            dragGestureListener.offsetY += abs;
        }
        //correct the horizontal placement when the bitmap width < view width
        if (dstCopy.width() < getWidth()) {
            float abs = getWidth() / 2 - dstCopy.centerX();
            dstCopy.offset(abs, 0);
            dragGestureListener.offsetX += abs;
        } else if (dstCopy.left < 0 && dstCopy.right < getWidth()) {
			//offset so that the right edge matches the view right edge
            float abs = getWidth() - dstCopy.right;
            dstCopy.offset(abs, 0);
            dragGestureListener.offsetX += abs;
        } else if (dstCopy.right > getWidth() && dstCopy.left > 0) {
			//offset so that the left edge matches the view left edge
            float abs = 0 - dstCopy.left;
            dstCopy.offset(abs, 0);
            dragGestureListener.offsetX += abs;
        }
		// Draw the bitmap
        BitmapUtils.drawBitmap(canvas, bitmap, null, dstCopy, bitmapPaint);
    }

    /**
     * Implementation of {@link FrameConsumer}
     */
    @Override
    public void onFrame(Frame frame) {
        final Bitmap oldBitmap = this.bitmap;
        final Bitmap newBitmap = frame.bitmap;
        final int newBitmapWidth = newBitmap.getWidth();
        final int newBitmapHeight = newBitmap.getHeight();
        // The bitmap is taken from the frame without a copy, so it stays valid only for as long as
        // the frame source keeps it.
        this.bitmap = newBitmap;
        // The first frame, or a change in frame size, needs a new fit and a new layout; a frame of
        // the same size only needs a redraw.
        if (oldBitmap == null || oldBitmap.getWidth() != newBitmapWidth || oldBitmap.getHeight() != newBitmapHeight) {
			/*
			The media size changed.
			We need to compute the new view size.
			 */
            updateScaling();
            // Posted instead of called, since onFrame may run off the UI thread.
            postRequestLayout();
        } else {
            postInvalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size changes the fit and resets the zoom through updateScaling.
        updateScaling();
    }

    /**
     * Triggers when the consumer is actually connected to a feed and about to get data.
     */
    @Override
    public void onStart() {
        if (log.enabled) log.debug("onStart() %s", who);
        isStarted = true;
        CapabilityManager.getInstance().applyPresetA();
}

    /**
     * Triggers when the consumer is not connected anymore to a feed (although still 'bound').
     * <p>When the consumer is going to receive data again later this call will be matched by a subsequent {@link #onStart() onStart} call.</p>
     * <p>To completely detach see {@link #onUnbind() onUnbind}</p>
     */
    @Override
    public void onStop() {
        if (log.enabled) log.debug("onStop() %s", who);
        isStarted = false;
        CapabilityManager.getInstance().applyPresetG();
        //clear the view
        postInvalidate();
    }

    /**
     * Implementation of for the zoom/drag gestures.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent event) {
        // The scale detector sees every event first; the drag handling below works on the same
        // event.
        scaleGestureDetector.onTouchEvent(event);
        //
        // DragGestureDetector::onTouchEvent(event) impl
        DragGestureDetector dragGestureDetector = this.dragGestureDetector;

        int pointerCount = event.getPointerCount();
        // getX and getY give the first pointer only, so the pan follows that finger even while two
        // fingers are down.
        final float x = event.getX();
        final float y = event.getY();
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragGestureDetector.lastX = x;
                dragGestureDetector.lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                dragGestureDetector.isDragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // A single finger never pans; only a move with several fingers is a drag.
                if (pointerCount != 1) {
        /*several fingers control translation and must exceed touch slop*/
                    final float deltaX = x - dragGestureDetector.pointerDownX;
                    final float deltaY = y - dragGestureDetector.pointerDownY;
                    // A move only becomes a drag once it leaves the touch slop measured from the
                    // last ACTION_POINTER_DOWN; after that it continues until up or cancel.
                    if (dragGestureDetector.isDragging ||
                            (Math.abs(deltaX) > dragGestureDetector.touchSlop || Math.abs(deltaY) > dragGestureDetector.touchSlop)) {
                        dragGestureDetector.isDragging = true;
                        dragGestureDetector.offsetX += (x - dragGestureDetector.lastX);
                        dragGestureDetector.offsetY += (y - dragGestureDetector.lastY);
                        postInvalidate();
                    }

                    // lastX and lastY are updated even before the slop is passed, so the first
                    // drag step does not jump by the whole distance moved.
                    dragGestureDetector.lastX = x;
                    dragGestureDetector.lastY = y;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                dragGestureDetector.isDragging = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // These are first-pointer coordinates, taken when a second finger touches down,
                // and they set the origin of the slop check.
                dragGestureDetector.pointerDownX = x;
                dragGestureDetector.pointerDownY = y;
                MyScreenshareConsumerView.this.scaleGestureDetector.getCurrentSpan();
                MyScreenshareConsumerView.this.scaleGestureDetector.getFocusX();
                MyScreenshareConsumerView.this.scaleGestureDetector.getFocusY();
                break;
            }
        }
        //
        //grab it all, this view cannot be clicked on
        return true;
    }

    /**
     * Un-binds from the {@link Call}.
     */
    @Override
    public void onUnbind() {
        if (log.enabled) log.debug("onUnbind() %s", who);
        // The bitmap is dropped and dst emptied, so onDraw draws nothing until the next frame
        // starts a new fit.
        screenshare = null;
        bitmap = null;
        dst.setEmpty();
        postRequestLayout();
        postInvalidate();
    }

    /**
     * Enable or disable bi-linear filtering for the bitmap.
     *
     * @param filterBitmaps whether to use bi-linear filtering for the bitmap.
     */
    public void setFilterBitmap(boolean filterBitmaps) {
        if (log.enabled) log.debug("setFilterBitmap(%b) %s", filterBitmaps, who);
        bitmapPaint.setFilterBitmap(filterBitmaps);
        invalidate();
    }

    /**
     * Copies the current bitmap, or redraws the view into a new bitmap when there is none.
     * <p>Redrawing the view is potentially quite costly.</p>
     * <p>The size of the bitmap might be different then the dimensions of the source bitmap.</p>
     *
     * @return the renderer snapshot, null when there is neither a bitmap nor a view size.
     */
    public Bitmap snapshot() {
        Bitmap out;
        Bitmap internalBitmap = this.bitmap;
        // With no usable frame the whole view is drawn into a bitmap of the view's size, or null
        // comes back when the view has no size yet.
        if (internalBitmap == null || internalBitmap.isRecycled()) {
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();
            if (viewWidth <= 0 || viewHeight <= 0) {
                return null;
            }
            out = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            draw(canvas);
        } else {
            // A mutable copy, so the caller's bitmap stays valid after the frame source recycles
            // or replaces the original.
            out = internalBitmap.copy(internalBitmap.getConfig(), true);
        }
        return out;
    }

    /**
     * Grows the rect around its own centre; for example a 100 by 50 rect at scale 2 moves out by
     * 50 on each side and 25 on top and bottom, giving 200 by 100.
     */
    private static void scale(RectF dst, float scale) {
        final float viewWidth = dst.width();
        final float viewHeight = dst.height();
        final float dx = ((viewWidth * (scale)) - (viewWidth)) / 2;
        final float dy = ((viewHeight * (scale)) - (viewHeight)) / 2;
        dst.set(
                dst.left - dx,
                dst.top - dy,
                dst.right + dx,
                dst.bottom + dy
        );
    }

    /**
     * Postpone a call to {@link #requestLayout()} in a runnable
     * so that if the call is emitted from another thread in another view callback
     * the layout pass will be done after that callback.
     */
    private void postRequestLayout() {
        post(requestLayoutRunnable);
    }

    private void updateScaling() {
        final Bitmap bitmap = this.bitmap;
        // Nothing to fit before the first frame; onFrame calls this again when one arrives.
        if (bitmap == null) return;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        //
        final float scale = BitmapUtils.applyScaleType(scaleType, dst, width, height, viewWidth, viewHeight);
        // Any new fit resets the zoom to 1, so a change in frame or view size undoes a pinch.
        scaleGestureListener.scale = 1;
        scaleGestureListener.minScale = 1;
        // Max zoom is at least 2x, and twice the inverse of the fit scale when the fit shrinks the
        // frame; for example a fit scale of 0.25 allows up to 8x, which is 2x native pixels.
        scaleGestureListener.maxScale = (Math.max(1, 1 / scale) * 2);
    }

    /**
     * Implementation of for the zoom gesture.
     */
    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public float scale = 1;
        public float minScale = 1;
        public float maxScale = 1;
        public boolean isScaling = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Before a pinch starts, a factor within 15% of 1 is ignored so a two-finger pan does
            // not zoom; once a pinch runs the threshold drops to 0.1%.
            if (Math.abs(1 - detector.getScaleFactor()) < (this.isScaling ? 0.001 : 0.15)) {
                // Small scale changes can be considered accidental and will ruin panning.
                return false;
            }
            this.isScaling = true;
            // The scale builds up step by step and is clamped to the range minScale to maxScale.
            this.scale = Math.min(Math.max(this.minScale, scale * detector.getScaleFactor()), this.maxScale);
            postInvalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Resets the threshold, so the next gesture must again pass the 15% change before it
            // zooms.
            this.isScaling = false;
            super.onScaleEnd(detector);
        }
    }

    /**
     * Implementation for the drag gesture.
     */
    public class DragGestureDetector {
        public float pointerDownX;
        public float pointerDownY;
        public float lastX;
        public float lastY;
        public float offsetX;
        public float offsetY;
        public boolean isDragging = false;
        public int touchSlop;

        public DragGestureDetector() {
            // Uses getContext() of the outer view, so the instance must be made after the view's
            // constructor has set its context, as init does.
            ViewConfiguration config = ViewConfiguration.get(getContext());
            touchSlop = config.getScaledTouchSlop();
        }
    }
}
