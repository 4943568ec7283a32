/*
 * Builds the drawer as a ConfigPresenter around a Color2 made from the sender colour's string
 * value, creating a new drawer on each get call. The module is only null-checked.
 */
package app.annotation;

import java.util.Objects;

import javax.inject.Provider;

import app.annotation3.Color2;
import app.draw.mode.ConfigPresenter;
import kotlin.jvm.internal.Intrinsics;

public final class DrawerFactory implements Provider {
    public final AnnotationModule module;
    public final Provider<AnnotationView.SenderColor> colorProvider;

    public DrawerFactory(AnnotationModule module, Provider<AnnotationView.SenderColor> colorProvider) {
        this.module = module;
        this.colorProvider = colorProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        AnnotationView.SenderColor color = this.colorProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(color, "color");
        return new ConfigPresenter(new Color2(color.value));
    }
}
