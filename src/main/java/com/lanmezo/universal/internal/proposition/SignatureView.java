/*
 * Records finger strokes into one Path and draws the whole path on every onDraw. Touches extend
 * the path in onTouchEvent. Lifting the finger marks the pad as signed and tells each listener.
 * clear empties the path and tells the listeners too. getBitmap renders the same path and paint
 * off screen.
 */
package com.lanmezo.universal.internal.proposition;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * Pad the guest signs on with a finger. Listeners hear when a stroke ends and when the pad is
 * cleared.
 */
@Keep
public class SignatureView extends View {

    public interface SignatureListener {
        void onSignatureChanged();

        void onSignatureCleared();
    }

    /**
     * Listeners are called on a copy of this list, so one may add or remove listeners from inside
     * its callback.
     */
    public final List<SignatureListener> listeners = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    /**
     * True once a stroke has been drawn, false again after clear().
     */
    public boolean hasSignature;
    public float lastX;
    public float lastY;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 3 dp converted to pixels, for example 6 px on a screen of density 2.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Draws the signature on a new transparent bitmap of the view's size; the caller owns it.
     */
    public Bitmap getBitmap() {
        // createBitmap rejects a zero width or height, so a view not yet laid out gives a 1 by 1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }

    public void clear() {
        path.reset();
        hasSignature = false;
        invalidate();
        for (SignatureListener listener : new ArrayList<>(listeners)) {
            listener.onSignatureCleared();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pad does not consume the touch, so nothing is drawn.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking the gesture mid-stroke; returning true asks
                // for the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                return true;
            // From the last point (0, 0) to a move at (10, 20), the curve has control point (0, 0)
            // and ends at (5, 10); the next move continues from there.
            case MotionEvent.ACTION_MOVE:
                // Each segment ends halfway to the new point, which smooths the stroke.
                path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A straight line to the lifting point finishes the last half-segment; only a
                // completed stroke sets hasSignature and notifies.
                path.lineTo(x, y);
                hasSignature = true;
                invalidate();
                for (SignatureListener listener : new ArrayList<>(listeners)) {
                    listener.onSignatureChanged();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke keeps what was drawn so far but neither sets hasSignature nor
                // notifies listeners.
                invalidate();
                return true;
            default:
                return false;
        }
    }
}
