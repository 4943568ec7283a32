package app.bottomsheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import f.w.c.j_2;

import l.a.a.b.d;
import l.a.a.b.f_2;

/**
 * Emits an event on every bottom sheet state change while subscribed.
 */
public final class BottomSheetStateObservable extends d<BottomSheetStateChangeEvent> {

    public final BottomSheetBehavior<?> behavior;

    public BottomSheetStateObservable(BottomSheetBehavior<?> behavior) {
        j_2.e(behavior, "behavior");
        this.behavior = behavior;
    }

    @Override
    public void s(f_2<? super BottomSheetStateChangeEvent> observer) {
        j_2.e(observer, "observer");
        // Subscriptions that fail the thread check stop here and get no listener.
        if (!e.e.a.b.a.d(observer)) {
            return;
        }
        BottomSheetStateObservable.StateListener listener = new BottomSheetStateObservable.StateListener(behavior, observer);
        // The disposable is handed over before registering, so disposal can always unregister the
        // callback.
        observer.b(listener);
        // The callback is registered only once.
        if (!behavior.P.contains(listener.callback)) {
            behavior.P.add(listener.callback);
        }
    }

    /**
     * Links one subscription to one callback and removes that callback when disposed.
     */
    public static final class StateListener extends l.a.a.a.b {

        public final BottomSheetBehavior<?> behavior;

        public final f_2<? super BottomSheetStateChangeEvent> observer;

        public final BottomSheetBehavior.d callback;

        @Override
        public void b() {
            // Removing on dispose keeps the behavior from holding the observer after unsubscribe.
            behavior.P.remove(callback);
        }

        public StateListener(BottomSheetBehavior<?> behavior, f_2<? super BottomSheetStateChangeEvent> observer) {
            j_2.e(behavior, "behavior");
            j_2.e(observer, "observer");

            callback = new BottomSheetBehavior.d() {
                @Override
                public void b(View view, int newState) {
                    j_2.e(view, "view");
                    // Events arriving after disposal are dropped.
                    if (!StateListener.this.a()) {
                        StateListener.this.observer.e(new BottomSheetStateChangeEvent(view, newState));
                    }

                }

                @Override
                public void a(View view, float slideOffset) {
                    j_2.e(view, "view");
                }
            };

            this.behavior = behavior;
            this.observer = observer;

        }
    }
}
