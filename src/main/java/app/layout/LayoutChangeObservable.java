package app.layout;

import android.view.View;

import app.quality.rules.ViewUtilsKt;

import f.w.c.j_2;

import l.a.a.b.d;
import l.a.a.b.f_2;

/**
 * Emits a size event each time the view's bounds change, only while subscribed.
 */
public final class LayoutChangeObservable extends d<LayoutSizeChangeEvent> {

    public final View view;

    public LayoutChangeObservable(View view) {
        j_2.e(view, "view");
        this.view = view;
    }

    @Override
    public void s(f_2<? super LayoutSizeChangeEvent> observer) {
        j_2.e(observer, "observer");
        // Off the main thread the subscription gets nothing and no listener is added.
        if (!ViewUtilsKt.ensureMainThread(observer)) {
            return;
        }
        LayoutChangeObservable.LayoutChangeListener listener = new LayoutChangeObservable.LayoutChangeListener(view, observer);
        // Hand over the disposable before attaching, so disposal can detach it.
        observer.b(listener);
        view.addOnLayoutChangeListener(listener);
    }

    public static final class LayoutChangeListener extends l.a.a.a.b implements View.OnLayoutChangeListener {

        public final View view;

        public final f_2<? super LayoutSizeChangeEvent> observer;

        @Override
        public void b() {
            view.removeOnLayoutChangeListener(this);
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            j_2.e(v, "v");
            // Callbacks after disposal are ignored.
            if (a()) {
                return;
            }
            if (!j_2.a(view, v)) {
                return;
            }
            // Layout passes that leave all four edges unchanged emit nothing.
            if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                return;
            }
            observer.e(new LayoutSizeChangeEvent(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        }

        public LayoutChangeListener(View view, f_2<? super LayoutSizeChangeEvent> observer) {
            j_2.e(view, "view");
            j_2.e(observer, "observer");

            this.view = view;
            this.observer = observer;
        }
    }
}
