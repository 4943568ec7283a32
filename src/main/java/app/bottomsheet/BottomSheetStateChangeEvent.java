package app.bottomsheet;

import android.view.View;

import f.w.c.j_2;

/**
 * Value pairing a bottom sheet view with the state it moved to; the view must not be null.
 */
public final class BottomSheetStateChangeEvent {

    public final View view;

    public final int newState;

    public BottomSheetStateChangeEvent(View view, int newState) {
        j_2.e(view, "view");
        this.view = view;
        this.newState = newState;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof BottomSheetStateChangeEvent) {
                BottomSheetStateChangeEvent other = (BottomSheetStateChangeEvent) o;
                if (j_2.a(view, other.view) && newState == other.newState) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        View view = this.view;
        // Standard 31-multiplier hash over view and state, consistent with equals.
        return (view != null ? view.hashCode() : 0) * 31 + newState;
    }

    @Override
    public String toString() {
        // The label differs from the class name, so search logs for this text.
        return e.b.a.a.a.k(e.b.a.a.a.s("BottomSheetBehaviorStateChangeEvent(view=").append(view).append(", newState="),
                newState, ")");
    }
}
