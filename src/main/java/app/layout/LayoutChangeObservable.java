/*
 * Turns a view's layout changes into an RxJava Observable of LayoutSizeChangeEvent. Each
 * subscription creates a LayoutChangeListener that serves as the observer's disposable and is
 * added to the view; disposing removes it on the main thread. Only calls for this view whose
 * bounds actually moved are emitted. Subscribing off the main thread ends with an error instead.
 */
package app.layout;

import android.view.View;

import com.jakewharton.rxbinding4.internal.Preconditions;

import io.reactivex.rxjava3.android.MainThreadDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import kotlin.jvm.internal.Intrinsics;

public final class LayoutChangeObservable extends Observable<LayoutSizeChangeEvent> {

    public final View view;

    public LayoutChangeObservable(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.view = view;
    }

    @Override
    protected void subscribeActual(Observer<? super LayoutSizeChangeEvent> observer) {
        Intrinsics.checkNotNullParameter(observer, "observer");
        if (!Preconditions.checkMainThread(observer)) {
            return;
        }
        LayoutChangeObservable.LayoutChangeListener listener = new LayoutChangeObservable.LayoutChangeListener(view, observer);
        observer.onSubscribe(listener);
        view.addOnLayoutChangeListener(listener);
    }

    public static final class LayoutChangeListener extends MainThreadDisposable implements View.OnLayoutChangeListener {

        public final View view;

        public final Observer<? super LayoutSizeChangeEvent> observer;

        @Override
        protected void onDispose() {
            view.removeOnLayoutChangeListener(this);
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Intrinsics.checkNotNullParameter(v, "v");
            // A dispose() from another thread removes the listener only later, on the main thread,
            // so this flag stops events in between.
            if (isDisposed()) {
                return;
            }
            if (!Intrinsics.areEqual(view, v)) {
                return;
            }
            // Example: bounds (0,0,100,50) with old bounds (0,0,100,50) emit nothing. If right
            // grows from 100 to 120, one event carries both sets of bounds.
            if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                return;
            }
            observer.onNext(new LayoutSizeChangeEvent(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        }

        public LayoutChangeListener(View view, Observer<? super LayoutSizeChangeEvent> observer) {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(observer, "observer");

            this.view = view;
            this.observer = observer;
        }
    }
}
