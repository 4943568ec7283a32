package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link RecyclerView} that scrolls to its last item (locks the bottom) whenever its
 * height changes and it either shrinks or already shows the last item.
 */
public class BottomLockedRecyclerView extends RecyclerView {

    public BottomLockedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skip the first sizing, when both old dimensions are zero, since there is no earlier
        // layout to keep at the bottom.
        if (oldw > 0 || oldh > 0) {
            final Adapter<?> adapter = getAdapter();
            final LayoutManager manager = getLayoutManager();
            final int itemCount = null != adapter ? adapter.getItemCount() : 0;
            // Only height changes count, and only with a linear layout and at least one item, so
            // itemCount - 1 is a valid position.
            if (manager instanceof LinearLayoutManager && itemCount > 0 && h != oldh) {
                final boolean shrinking = (h < oldh);
                final int lastVisibleItem = ((LinearLayoutManager)manager).findLastVisibleItemPosition();
                if (shrinking || (lastVisibleItem == (itemCount - 1))) {
                    // Either the view is shrinking or the last item is in view,
                    // so scroll to the new bottom
                    scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        }
    }
}
