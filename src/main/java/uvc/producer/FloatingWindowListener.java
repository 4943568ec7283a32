/*
 * Positions a view over its parent by absolute x and y, always clamped into bounds. computeRect
 * works out the allowed rectangle, setInitialRect stores it and places the view bottom left,
 * moveTo and refresh re-clamp after the rectangle or the view size changes, and onTouch updates x
 * and y while dragging. Every path ends in apply, which clamps the shared x and y and moves the
 * view; release detaches the listener and clears the translation.
 */
package uvc.producer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.lanmezo.universal.internal.view.VideoPlayerBar;

import app.support.SystemUiHelper;

/**
 * Keeps a small video view floating inside a rectangle of its parent: the view can be dragged
 * around, and it is pushed back inside whenever the rectangle or its own size changes. A tap that
 * does not drag is a click on the view.
 */
public class FloatingWindowListener implements View.OnTouchListener {

    public final View view;
    /**
     * Whether moveTo and refresh may animate; drags and the first placement always jump.
     */
    public final boolean animate;
    public final boolean draggable;
    /**
     * Where the view may go, in its parent's coordinates.
     */
    public final Rect bounds = new Rect();
    /**
     * Distance in pixels a touch must travel before it counts as a drag rather than a tap.
     */
    public final int touchSlop;
    /**
     * Position of the view's top left corner in its parent.
     */
    public float x;
    public float y;
    /**
     * Raw screen position of the finger at ACTION_DOWN; raw coordinates stay stable while the view
     * under the finger moves.
     */
    public float touchStartX;
    public float touchStartY;
    /**
     * Position of the view at ACTION_DOWN, to which the finger's offset is added while dragging.
     */
    public float viewStartX;
    public float viewStartY;
    public boolean dragging;

    public FloatingWindowListener(View view, boolean animate, boolean draggable) {
        this.view = view;
        this.animate = animate;
        this.draggable = draggable;
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(this);
    }

    /**
     * The parent's area minus the margin, minus the system bars while they are shown and the
     * player bar while it is visible.
     */
    public static void computeRect(FloatingWindowListener listener, Rect out, int margin, SystemUiHelper systemUiHelper,
                                   SystemBarConfig systemBarConfig, VideoPlayerBar videoPlayerBar, Context context) {
        View parent = (View) listener.view.getParent();
        // Before the parent has been laid out its size is zero, so the display size stands in.
        if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            out.set(0, 0, parent.getWidth(), parent.getHeight());
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            out.set(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        out.inset(margin, margin);
        // The bar insets are taken off when there is no helper or its visibility has autoHide set.
        boolean barsShown = systemUiHelper == null || systemUiHelper.visibility.autoHide;
        if (systemBarConfig != null && barsShown) {
            out.left += systemBarConfig.insets.left;
            out.top += systemBarConfig.insets.top;
            out.right -= systemBarConfig.insets.right;
            out.bottom -= systemBarConfig.insets.bottom;
        }
        if (videoPlayerBar != null && videoPlayerBar.getVisibility() == View.VISIBLE) {
            out.bottom -= videoPlayerBar.getHeight();
        }
    }

    /**
     * First placement: the bottom left corner of the rectangle.
     */
    public void setInitialRect(Rect rect) {
        bounds.set(rect);
        x = rect.left;
        // height falls back to the layout params while the view is unmeasured, so the first
        // placement works before layout.
        y = rect.bottom - height();
        apply(false);
    }

    /**
     * Moves the view back inside a new rectangle.
     */
    public void moveTo(Rect rect) {
        bounds.set(rect);
        // x and y are kept, so the view stays where it was unless it now falls outside the new
        // rectangle.
        apply(animate);
    }

    /**
     * Places the view again, e.g. after its size changed.
     */
    public void refresh(boolean animated) {
        apply(animated && animate);
    }

    public void release() {
        view.setOnTouchListener(null);
        // Stops any running animation so it cannot move the view after release.
        view.animate().cancel();
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!draggable) {
            return false;
        }
        switch (event.getActionMasked()) {
            // Returning true on ACTION_DOWN is what makes the view receive the following move and
            // up events.
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                viewStartX = x;
                viewStartY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - touchStartX;
                float dy = event.getRawY() - touchStartY;
                // Once past the slop, dragging stays on until up or cancel, so small moves later
                // in the gesture still move the view.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    x = viewStartX + dx;
                    y = viewStartY + dy;
                    apply(false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // A tap that never passed the slop becomes a click, so the view's click
                    // listener still runs.
                    v.performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return false;
        }
    }

    /**
     * Clamps the position into the rectangle and moves the view there.
     */
    public final void apply(boolean animated) {
        // max keeps the upper limit at or above the lower one when the view is wider or taller
        // than the rectangle, pinning it to the left or top edge; e.g. bounds 0 to 1000 and width
        // 300 move x = 900 back to 700.
        float maxX = Math.max(bounds.left, bounds.right - width());
        float maxY = Math.max(bounds.top, bounds.bottom - height());
        x = Math.min(Math.max(bounds.left, x), maxX);
        y = Math.min(Math.max(bounds.top, y), maxY);
        // x/y are in the parent's coordinates; setX/setY turn them into a translation.
        if (animated) {
            view.animate().x(x).y(y).start();
        } else {
            view.setX(x);
            view.setY(y);
        }
    }

    private int width() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Negative layout sizes such as match_parent or wrap_content become 0.
        return view.getWidth() > 0 || params == null ? view.getWidth() : Math.max(0, params.width);
    }

    private int height() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return view.getHeight() > 0 || params == null ? view.getHeight() : Math.max(0, params.height);
    }
}
