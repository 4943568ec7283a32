/*
 * Makes a compound drawable inside an EditText act like a button by watching touches on the view.
 */
package app.listeners;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public final class DrawableTouchListener implements View.OnTouchListener {

    public final EditText editText;

    /**
     * Index into getCompoundDrawablesRelative(): 0 is start, 1 is top, 2 is end, 3 is bottom. The
     * hit test below measures from the right edge of the view.
     */
    public final int drawableIndex;

    public final View.OnClickListener listener;

    public DrawableTouchListener(EditText editText, int drawableIndex, View.OnClickListener listener) {
        this.editText = editText;
        this.drawableIndex = drawableIndex;
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        // Only the release is checked; down and move events are never consumed, so normal text
        // editing keeps working.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final Drawable drawable = editText.getCompoundDrawablesRelative()[drawableIndex];
            // a touch released over the compound drawable counts as a click on the field
            if (drawable != null && event.getX() >= (v.getWidth() - drawable.getBounds().width())) {
                consumed = true;
                listener.onClick(editText);
            }
        }
        // Returning false lets the EditText handle touches outside the drawable as usual.
        return consumed;
    }
}
