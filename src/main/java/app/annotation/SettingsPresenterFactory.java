/*
 * Builds an app.annotation3.AnnotationPresenter, not the presenter of the same name in this
 * package, creating a new one on each get call. Its inputs are the container, settings interactor,
 * EventSource, touch handler ModeSource, draw mode controller and main scheduler supplied by six
 * providers. The module is held only to be null-checked.
 */
package app.annotation;

import android.view.ViewGroup;

import java.util.Objects;

import javax.inject.Provider;

import app.annotation3.AnnotationPresenter;
import annotation.touch.TouchHandler;
import app.draw.mode.DrawModeController;
import app.event.codec.EventSource;
import app.settings.SettingsInteractor;
import io.reactivex.rxjava3.core.Scheduler;
import kotlin.jvm.internal.Intrinsics;

/**
 * The single-type import of app.annotation3.AnnotationPresenter shadows
 * app.annotation.AnnotationPresenter throughout this file, so the plain name here always means the
 * annotation3 class.
 */
public final class SettingsPresenterFactory implements Provider {
    public final AnnotationModule module;
    public final Provider<ViewGroup> viewGroupProvider;
    public final Provider<SettingsInteractor> interactorProvider;
    public final Provider<EventSource> parserProvider;
    public final Provider<TouchHandler.ModeSource> eventInterpreterProvider;
    public final Provider<DrawModeController> drawingModeSelectorProvider;
    public final Provider<Scheduler> mainSchedulerProvider;

    public SettingsPresenterFactory(AnnotationModule module, Provider<ViewGroup> viewGroupProvider, Provider<SettingsInteractor> interactorProvider, Provider<EventSource> parserProvider, Provider<TouchHandler.ModeSource> eventInterpreterProvider, Provider<DrawModeController> drawingModeSelectorProvider, Provider<Scheduler> mainSchedulerProvider) {
        this.module = module;
        this.viewGroupProvider = viewGroupProvider;
        this.interactorProvider = interactorProvider;
        this.parserProvider = parserProvider;
        this.eventInterpreterProvider = eventInterpreterProvider;
        this.drawingModeSelectorProvider = drawingModeSelectorProvider;
        this.mainSchedulerProvider = mainSchedulerProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        ViewGroup viewGroup = this.viewGroupProvider.get();
        SettingsInteractor settingsInteractor = this.interactorProvider.get();
        // The parser is requested as an EventSource, not as the EventMessageMapper type that
        // PresenterFactory asks for.
        EventSource parser = this.parserProvider.get();
        TouchHandler.ModeSource eventInterpreter = this.eventInterpreterProvider.get();
        DrawModeController drawingModeSelector = this.drawingModeSelectorProvider.get();
        Scheduler mainScheduler = this.mainSchedulerProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(viewGroup, "viewGroup");
        Intrinsics.checkNotNullParameter(settingsInteractor, "settingsInteractor");
        Intrinsics.checkNotNullParameter(parser, "parser");
        Intrinsics.checkNotNullParameter(eventInterpreter, "eventInterpreter");
        Intrinsics.checkNotNullParameter(drawingModeSelector, "drawingModeSelector");
        Intrinsics.checkNotNullParameter(mainScheduler, "mainScheduler");
        return new AnnotationPresenter(viewGroup, settingsInteractor, parser, eventInterpreter, drawingModeSelector, mainScheduler);
    }
}
