/*
 * Lets the user dismiss the chat overlay by swiping any row left or right, with dragging disabled.
 * Any swipe clears every message, not just the swiped row. onChildDraw replaces ItemTouchHelper's
 * default drawing: it fades the row as it moves, lifts it above its siblings while the finger is
 * down, and applies the translation itself.
 */
package app.call.messages;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.R;

public class MessageSwipeCallback extends ItemTouchHelper.SimpleCallback {

    public final MessageOverlayAdapter adapter;

    public MessageSwipeCallback(MessageOverlayAdapter adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override public boolean onMove(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    RecyclerView.ViewHolder target) {
        // Reordering is not supported, because the drag flags are 0 and no move is ever accepted.
        return false;
    }

    /**
     * A swiped row dismisses the whole overlay.
     */
    @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.clearMessages();
    }

    @Override public void onChildDraw(Canvas c,
                                      RecyclerView recyclerView,
                                      RecyclerView.ViewHolder viewHolder,
                                      float dX,
                                      float dY,
                                      int actionState,
                                      boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // For example, on a 1000 px wide row a dX of -250 gives an alpha of 0.75, and a
            // full-width swipe gives 0.
            final float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
        final View itemView = viewHolder.itemView;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isCurrentlyActive) {
            // The tag acts as a once-per-gesture guard and stores the original elevation under the
            // key that ItemTouchHelper's default clearView uses to restore it.
            Object originalElevation = itemView.getTag(R.id.item_touch_helper_previous_elevation);
            if (originalElevation == null) {
                originalElevation = ViewCompat.getElevation(itemView);
                float newElevation = 0f;
                final int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View child = recyclerView.getChildAt(i);
                    if (child == itemView) {
                        continue;
                    }
                    final float elevation = ViewCompat.getElevation(child);
                    if (elevation > newElevation) {
                        newElevation = elevation;
                    }
                }
                // Setting the row one unit above the highest sibling keeps the dragged row drawn
                // on top.
                ViewCompat.setElevation(itemView, newElevation + 1);
                itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
            }
        }
        // The default drawing is not called, so the translation has to be applied here or the row
        // would not follow the finger.
        itemView.setTranslationX(dX);
        itemView.setTranslationY(dY);
    }

}
