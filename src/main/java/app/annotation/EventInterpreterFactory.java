/*
 * Builds a new TouchAnnotationController on each get call from four provided values: the container
 * view group, the main scheduler, the draw mode controller and the settings interactor. All four
 * values are fetched first and then null-checked along with the module, which serves no other
 * purpose here. A provider that returns null fails with a NullPointerException naming that
 * parameter.
 */
package app.annotation;

import android.view.ViewGroup;

import java.util.Objects;

import javax.inject.Provider;

import annotation.touch.TouchAnnotationController;
import app.draw.mode.DrawModeController;
import app.settings.SettingsInteractor;
import io.reactivex.rxjava3.core.Scheduler;
import kotlin.jvm.internal.Intrinsics;

public final class EventInterpreterFactory implements Provider {
    public final AnnotationModule module;
    public final Provider<ViewGroup> viewGroupProvider;
    public final Provider<DrawModeController> drawingModeSelectorProvider;
    public final Provider<SettingsInteractor> interactorProvider;
    public final Provider<Scheduler> mainSchedulerProvider;

    public EventInterpreterFactory(AnnotationModule module, Provider<ViewGroup> viewGroupProvider, Provider<DrawModeController> drawingModeSelectorProvider, Provider<SettingsInteractor> interactorProvider, Provider<Scheduler> mainSchedulerProvider) {
        this.module = module;
        this.viewGroupProvider = viewGroupProvider;
        this.drawingModeSelectorProvider = drawingModeSelectorProvider;
        this.interactorProvider = interactorProvider;
        this.mainSchedulerProvider = mainSchedulerProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        ViewGroup viewGroup = this.viewGroupProvider.get();
        DrawModeController drawingModeSelector = this.drawingModeSelectorProvider.get();
        SettingsInteractor settingsInteractor = this.interactorProvider.get();
        Scheduler mainScheduler = this.mainSchedulerProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(viewGroup, "viewGroup");
        Intrinsics.checkNotNullParameter(drawingModeSelector, "drawingModeSelector");
        Intrinsics.checkNotNullParameter(settingsInteractor, "settingsInteractor");
        Intrinsics.checkNotNullParameter(mainScheduler, "mainScheduler");
        // The constructor takes the view group, scheduler, mode controller and interactor in that
        // order, which differs from the order the providers are held in. Follow the constructor's
        // order when editing this call.
        return new TouchAnnotationController(viewGroup, mainScheduler, drawingModeSelector, settingsInteractor);
    }
}
