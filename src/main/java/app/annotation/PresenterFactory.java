/*
 * Assembles an app.annotation.AnnotationPresenter from eight provided values: container, settings
 * interactor, draw mode controller, drawer, touch handler, event mapper, message sender and state
 * handler. Each get call pulls one value from every provider and constructs a new presenter. That
 * presenter's constructor immediately asks the interactor to load settings and subscribes to the
 * interactor's state and the mapper's events. The module is held only to be null-checked.
 */
package app.annotation;

import android.view.ViewGroup;

import java.util.Objects;

import javax.inject.Provider;

import app.annotation3.Clearable;
import annotation.touch.TouchHandler;
import app.draw.mode.DrawModeController;
import app.event.codec.EventMessageMapper;
import app.settings.SettingsInteractor;
import kotlin.jvm.internal.Intrinsics;

public final class PresenterFactory implements Provider {
    public final AnnotationModule module;
    public final Provider<ViewGroup> viewGroupProvider;
    public final Provider<SettingsInteractor> interactorProvider;
    public final Provider<DrawModeController> drawingModeSelectorProvider;
    public final Provider<Clearable> drawerProvider;
    public final Provider<TouchHandler> eventInterpreterProvider;
    public final Provider<EventMessageMapper> parserProvider;
    public final Provider<AnnotationView.MessageSender> messageSenderProvider;
    public final Provider<AnnotationView.StateHandler> stateHandlerProvider;

    public PresenterFactory(AnnotationModule module, Provider<ViewGroup> viewGroupProvider, Provider<SettingsInteractor> interactorProvider, Provider<DrawModeController> drawingModeSelectorProvider, Provider<Clearable> drawerProvider, Provider<TouchHandler> eventInterpreterProvider, Provider<EventMessageMapper> parserProvider, Provider<AnnotationView.MessageSender> messageSenderProvider, Provider<AnnotationView.StateHandler> stateHandlerProvider) {
        this.module = module;
        this.viewGroupProvider = viewGroupProvider;
        this.interactorProvider = interactorProvider;
        this.drawingModeSelectorProvider = drawingModeSelectorProvider;
        this.drawerProvider = drawerProvider;
        this.eventInterpreterProvider = eventInterpreterProvider;
        this.parserProvider = parserProvider;
        this.messageSenderProvider = messageSenderProvider;
        this.stateHandlerProvider = stateHandlerProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        // All eight values are obtained in the order written before any null check runs. The
        // checks that follow name the dependency at fault if a provider returned null.
        ViewGroup viewGroup = this.viewGroupProvider.get();
        SettingsInteractor interactor = this.interactorProvider.get();
        DrawModeController drawingModeSelector = this.drawingModeSelectorProvider.get();
        Clearable drawer = this.drawerProvider.get();
        TouchHandler eventInterpreter = this.eventInterpreterProvider.get();
        EventMessageMapper parser = this.parserProvider.get();
        AnnotationView.MessageSender messageSender = this.messageSenderProvider.get();
        AnnotationView.StateHandler stateHandler = this.stateHandlerProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(viewGroup, "viewGroup");
        Intrinsics.checkNotNullParameter(interactor, "interactor");
        Intrinsics.checkNotNullParameter(drawingModeSelector, "drawingModeSelector");
        Intrinsics.checkNotNullParameter(drawer, "drawer");
        Intrinsics.checkNotNullParameter(eventInterpreter, "eventInterpreter");
        Intrinsics.checkNotNullParameter(parser, "parser");
        Intrinsics.checkNotNullParameter(messageSender, "messageSender");
        Intrinsics.checkNotNullParameter(stateHandler, "stateHandler");
        // Arguments follow the presenter constructor's order, in which the message sender and
        // state handler come before the mode controller. That is not the field order of this
        // class.
        return new AnnotationPresenter(viewGroup, interactor, messageSender, stateHandler, drawingModeSelector, drawer, eventInterpreter, parser);
    }
}
