/*
 * Lets touches that miss every list item pass through to the views underneath.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A recycler view that only accepts touch events if
 * touched somewhere on one of its items
 */
public class TouchThroughRecyclerView extends RecyclerView {

    public TouchThroughRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is tested. Returning false there makes this view skip the rest of that
        // gesture, while gestures that start on an item are handled normally.
        if ((MotionEvent.ACTION_DOWN == ev.getAction())
                && (isEmptyOrHidden()
                || (null == findChildViewUnder(ev.getX(), ev.getY())))) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True when the view is not VISIBLE, has no adapter, or has zero items.
     */
    public final boolean isEmptyOrHidden() {
        return (VISIBLE != getVisibility())
                || (null == getAdapter())
                || (getAdapter().getItemCount() == 0);
    }
}
