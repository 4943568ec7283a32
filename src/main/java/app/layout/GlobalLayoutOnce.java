package app.layout;

import android.view.View;
import android.view.ViewTreeObserver;

import f.w.b.a;
import f.w.c.j_2;

/**
 * Runs its callback on the first global layout only, then unregisters itself.
 */
public final class GlobalLayoutOnce implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View view;
    public final a callback;

    @Override
    public void onGlobalLayout() {
        View view = GlobalLayoutOnce.this.view;
        j_2.e(view, "$this$removeOnGlobalLayoutListenerCompat");
        j_2.e(this, "listener");
        // Removed before the callback, so a layout triggered by the callback cannot call it again.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        callback.a();
    }

    public GlobalLayoutOnce(View view, a callback) {
        this.view = view;
        this.callback = callback;
    }
}
