/*
 * Creates a new ConstraintLayout for the provided context on each get call, gives it a freshly
 * generated view id and turns clipping off.
 */
package app.annotation;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Objects;

import javax.inject.Provider;

import kotlin.jvm.internal.Intrinsics;

public final class LayoutFactory implements Provider {
    public final AnnotationModule module;
    public final Provider<Context> contextProvider;

    public LayoutFactory(AnnotationModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        Context context = this.contextProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(context, "context");
        ConstraintLayout constraintLayout = new ConstraintLayout(context);
        // generateViewId gives each created layout its own id, so several layouts can sit in one
        // hierarchy without id clashes.
        constraintLayout.setId(View.generateViewId());
        // With child and padding clipping turned off, children can draw beyond this layout's
        // bounds and padding.
        constraintLayout.setClipChildren(false);
        constraintLayout.setClipToPadding(false);
        return constraintLayout;
    }
}
