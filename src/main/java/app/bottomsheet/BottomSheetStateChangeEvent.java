/*
 * Immutable value pairing a bottom sheet view with the state it has just entered, which
 * BottomSheetStateObservable emits. Equality and hashing use both fields, so two events for the
 * same view and state compare equal.
 */
package app.bottomsheet;

import android.view.View;

import e.b.a.util.StringUtils;

import kotlin.jvm.internal.Intrinsics;

public final class BottomSheetStateChangeEvent {

    public final View view;

    public final int newState;

    public BottomSheetStateChangeEvent(View view, int newState) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.view = view;
        this.newState = newState;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof BottomSheetStateChangeEvent) {
                BottomSheetStateChangeEvent other = (BottomSheetStateChangeEvent) o;
                if (Intrinsics.areEqual(view, other.view) && newState == other.newState) {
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
        // Example: a view hash of 7 and a newState of 3 give 7 * 31 + 3 = 220. The null branch
        // yields just newState.
        return (view != null ? view.hashCode() : 0) * 31 + newState;
    }

    @Override
    public String toString() {
        return StringUtils.appendIntString(StringUtils.newBuilder("BottomSheetBehaviorStateChangeEvent(view=").append(view).append(", newState="),
                newState, ")");
    }
}
