/*
 * Turns a BottomSheetBehavior's state callbacks into an RxJava Observable of
 * BottomSheetStateChangeEvent. Each subscription creates its own StateListener, which is both the
 * observer's disposable and the owner of one BottomSheetCallback. Subscribing adds that callback
 * to the behavior, and disposing removes it again. Only state changes are forwarded, slide offsets
 * are dropped, and subscription has to happen on the main thread.
 */
package app.bottomsheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.jakewharton.rxbinding4.internal.Preconditions;

import io.reactivex.rxjava3.android.MainThreadDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import kotlin.jvm.internal.Intrinsics;

public final class BottomSheetStateObservable extends Observable<BottomSheetStateChangeEvent> {

    public final BottomSheetBehavior<?> behavior;

    public BottomSheetStateObservable(BottomSheetBehavior<?> behavior) {
        Intrinsics.checkNotNullParameter(behavior, "behavior");
        this.behavior = behavior;
    }

    @Override
    public void subscribeActual(Observer<? super BottomSheetStateChangeEvent> observer) {
        Intrinsics.checkNotNullParameter(observer, "observer");
        // Off the main thread this check reports an error to the observer, and the subscription
        // ends without touching the behavior.
        if (!Preconditions.checkMainThread(observer)) {
            return;
        }
        BottomSheetStateObservable.StateListener listener = new BottomSheetStateObservable.StateListener(behavior, observer);
        // The observer gets its disposable before the callback is added. A dispose that happens
        // this early still leaves onStateChanged silent, because of its isDisposed check.
        observer.onSubscribe(listener);
        // The callback is registered only once.
        behavior.addBottomSheetCallback(listener.callback);
    }

    public static final class StateListener extends MainThreadDisposable {

        public final BottomSheetBehavior<?> behavior;

        public final Observer<? super BottomSheetStateChangeEvent> observer;

        public final BottomSheetBehavior.BottomSheetCallback callback;

        @Override
        public void onDispose() {
            behavior.removeBottomSheetCallback(callback);
        }

        public StateListener(BottomSheetBehavior<?> behavior, Observer<? super BottomSheetStateChangeEvent> observer) {
            Intrinsics.checkNotNullParameter(behavior, "behavior");
            Intrinsics.checkNotNullParameter(observer, "observer");

            callback = new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int newState) {
                    Intrinsics.checkNotNullParameter(view, "view");
                    if (!StateListener.this.isDisposed()) {
                        StateListener.this.observer.onNext(new BottomSheetStateChangeEvent(view, newState));
                    }

                }

                @Override
                public void onSlide(View view, float slideOffset) {
                    Intrinsics.checkNotNullParameter(view, "view");
                }
            };

            this.behavior = behavior;
            this.observer = observer;

        }
    }
}
