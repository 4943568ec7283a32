/*
 * Computes, for a given view size, the largest rectangle of the set ratio that fits in the view
 * minus the margin, centred, plus a path of L-shaped marks at its four corners. Callers set ratio,
 * margin and cornerLength and call updateSize whenever the view size changes; frame and cornerPath
 * then hold the result for drawing with the paints.
 */
package uvc.producer;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Document frame drawn over the camera preview for OCR: a centred rectangle of the given
 * width/height ratio, inset by margin (a fraction of the view size), with marked corners.
 */
public class Collimator {
    public final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint();
    public final Rect frame = new Rect();
    public final Path cornerPath = new Path();
    public float cornerLength;
    public float ratio;
    public float margin;
    public boolean enabled;

    public Collimator() {
        edgePaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Recomputes the frame and the corner marks for a view of this size; the frame stays empty
     * while the ratio or the margin is out of range.
     */
    public void updateSize(int width, int height) {
        // Cleared first so a rejected size leaves no frame from an earlier call.
        frame.setEmpty();
        cornerPath.reset();
        if (ratio <= 0f || margin < 0f || margin >= 1f || width <= 0 || height <= 0) {
            return;
        }
        float availableWidth = width * (1f - margin);
        float availableHeight = height * (1f - margin);
        float frameWidth = availableWidth;
        // Fits by width first and falls back to height, e.g. a 2000x1000 view with margin 0.1 and
        // ratio 1.5: 1800 wide would need 1200 high, above 900, so the frame is 1350x900 at left
        // 325, top 50.
        float frameHeight = frameWidth / ratio;
        if (frameHeight > availableHeight) {
            frameHeight = availableHeight;
            frameWidth = frameHeight * ratio;
        }
        int left = Math.round((width - frameWidth) / 2f);
        int top = Math.round((height - frameHeight) / 2f);
        frame.set(left, top, left + Math.round(frameWidth), top + Math.round(frameHeight));

        // The mark length is capped at half the shorter side so the two marks on one edge never
        // cross, e.g. a 1350x900 frame caps it at 450.
        float length = Math.min(cornerLength, Math.min(frame.width(), frame.height()) / 2f);
        // Each corner is one open polyline along one edge, through the corner and along the other,
        // started with moveTo so the corners are not joined to each other.
        cornerPath.moveTo(frame.left, frame.top + length);
        cornerPath.lineTo(frame.left, frame.top);
        cornerPath.lineTo(frame.left + length, frame.top);
        cornerPath.moveTo(frame.right - length, frame.top);
        cornerPath.lineTo(frame.right, frame.top);
        cornerPath.lineTo(frame.right, frame.top + length);
        cornerPath.moveTo(frame.right, frame.bottom - length);
        cornerPath.lineTo(frame.right, frame.bottom);
        cornerPath.lineTo(frame.right - length, frame.bottom);
        cornerPath.moveTo(frame.left + length, frame.bottom);
        cornerPath.lineTo(frame.left, frame.bottom);
        cornerPath.lineTo(frame.left, frame.bottom - length);
    }
}
