/*
 * Wraps a ScaleGestureDetector whose callbacks land here: each pinch step multiplies a stored
 * factor, clamps it to 1..MAX_SCALE and reports it as a 0..1 zoom, while setZoom writes the same
 * factor so a pinch continues from an externally set zoom.
 */
package uvc.producer;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Turns a pinch into a zoom from 0 (no zoom) to 1 (full zoom). The pinch factor runs from 1 to
 * MAX_SCALE and builds up over successive gestures.
 */
public class ScaleDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public static final float MAX_SCALE = 4f;

    public interface ScaleListener {
        void onScale(float zoom);
    }

    public final ScaleGestureDetector detector;
    public final ScaleListener listener;
    public float scale = 1f;

    public ScaleDetector(Context context, ScaleListener listener) {
        this.listener = listener;
        this.detector = new ScaleGestureDetector(context, this);
    }

    public boolean isInProgress() {
        return detector.isInProgress();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Example: a stored scale of 2 and a gesture factor of 3 give 6, which is clamped to 4, so
        // (4 - 1) / 3 reports a zoom of 1.
        scale = Math.min(Math.max(1f, scale * detector.getScaleFactor()), MAX_SCALE);
        listener.onScale((scale - 1f) / (MAX_SCALE - 1f));
        return true;
    }

    /**
     * Sets the pinch factor from a zoom, so the next pinch goes on from there.
     */
    public void setZoom(float zoom) {
        // This is the inverse of the mapping in onScale: a zoom of 0.5 gives 1 + 0.5 * 3 = 2.5,
        // and values outside 0..1 are clamped first.
        scale = 1f + Math.min(Math.max(0f, zoom), 1f) * (MAX_SCALE - 1f);
    }
}
