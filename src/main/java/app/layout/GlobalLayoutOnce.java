/*
 * One-shot global layout listener. On the first layout pass after it is registered on the view's
 * tree observer, it unregisters itself and then runs the callback. Because removal comes first, a
 * layout that the callback itself triggers cannot call it again.
 */
package app.layout;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class GlobalLayoutOnce implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View view;
    public final Function0<Unit> callback;

    @Override
    public void onGlobalLayout() {
        View view = GlobalLayoutOnce.this.view;
        Intrinsics.checkNotNullParameter(view, "$this$removeOnGlobalLayoutListenerCompat");
        Intrinsics.checkNotNullParameter(this, "listener");
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        callback.invoke();
    }

    public GlobalLayoutOnce(View view, Function0<Unit> callback) {
        this.view = view;
        this.callback = callback;
    }
}
