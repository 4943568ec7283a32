/*
 * Connects an annotation overlay's collaborators. On construction it asks the settings interactor
 * to load, turns the interactor's Ready and Failure states into StateHandler callbacks, and
 * forwards each message on the mapper's annotatedEvents stream to the MessageSender. Touches come
 * in through handleTouch and go to the touch handler, and sendMessage pushes outgoing messages
 * into the mapper's messageSubject. The mode setters map the view's enums onto DrawModeController
 * values. One touchesDisabled flag gates both handleTouch and sendMessage, and clear tears down
 * every collaborator and disposes both subscriptions.
 */
package app.annotation;

import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

import app.annotation3.Clearable;
import annotation.touch.TouchHandler;
import app.draw.mode.DrawModeController;
import app.event.codec.EventMessageMapper;
import app.settings.SettingsInteractor;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.internal.functions.Functions;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("ALL")
public final class AnnotationPresenter implements AnnotationView {
    public final ViewGroup container;
    public final SettingsInteractor interactor;
    public final MessageSender messageSender;
    public final StateHandler stateHandler;
    public final DrawModeController drawingModeSelector;
    public final Clearable drawer;
    public final TouchHandler eventInterpreter;
    public final EventMessageMapper parser;
    /**
     * Holds the settings-state and annotated-event subscriptions so that clear can dispose both
     * with one call.
     */
    public final CompositeDisposable subscriptions;

    /**
     * Starts false, so touches and outgoing messages are live until disableTouches is called. Both
     * handleTouch and sendMessage read it.
     */
    public boolean touchesDisabled;

    public AnnotationPresenter(ViewGroup viewGroup,
                               SettingsInteractor interactor,
                               MessageSender messageSender,
                               StateHandler stateHandler,
                               DrawModeController drawingModeSelector,
                               Clearable drawer, TouchHandler eventInterpreter,
                               EventMessageMapper parser) {
        Intrinsics.checkNotNullParameter(viewGroup, "container");
        Intrinsics.checkNotNullParameter(interactor, "interactor");
        Intrinsics.checkNotNullParameter(messageSender, "messageSender");
        Intrinsics.checkNotNullParameter(stateHandler, "stateHandler");
        Intrinsics.checkNotNullParameter(drawingModeSelector, "drawingModeSelector");
        Intrinsics.checkNotNullParameter(drawer, "drawer");
        Intrinsics.checkNotNullParameter(eventInterpreter, "eventInterpreter");
        Intrinsics.checkNotNullParameter(parser, "parser");
        this.container = viewGroup;
        this.interactor = interactor;
        this.messageSender = messageSender;
        this.stateHandler = stateHandler;
        this.drawingModeSelector = drawingModeSelector;
        this.drawer = drawer;
        this.eventInterpreter = eventInterpreter;
        this.parser = parser;

        subscriptions = new CompositeDisposable();
        // Settings loading is requested as soon as the presenter exists. The outcome arrives
        // through the getState subscription below.
        interactor.actions().onNext(SettingsInteractor.Load.INSTANCE);
        Observable state = interactor.getState();
        Consumer stateConsumer = new Consumer() {
            @Override
            public void accept(Object o) {
                SettingsInteractor.State loadingState = (SettingsInteractor.State) o;
                // Loading is ignored. Ready reports completion, and Failure passes its throwable
                // to stateHandler. Any other State subtype fails both checks and is ignored as
                // well.
                if (!Intrinsics.areEqual(loadingState, SettingsInteractor.State.Loading.INSTANCE)) {
                    if (loadingState instanceof SettingsInteractor.State.Ready) {
                        AnnotationPresenter.this.stateHandler.onComplete();
                    } else if (loadingState instanceof SettingsInteractor.State.Failure) {
                        AnnotationPresenter presenter = AnnotationPresenter.this;
                        Throwable throwable = ((SettingsInteractor.State.Failure) loadingState).throwable;
                        presenter.stateHandler.onError(throwable);
                    }
                }
            }
        };
        // Neither subscription handles errors itself. ON_ERROR_MISSING hands any stream error to
        // RxJava's global error hook instead of stateHandler, and EMPTY_ACTION makes completion a
        // no-op.
        Consumer<Throwable> errorConsumer = Functions.ON_ERROR_MISSING;
        Action completeAction = Functions.EMPTY_ACTION;
        Disposable stateSubscription = state.subscribe(stateConsumer, errorConsumer, completeAction);
        Intrinsics.checkNotNullExpressionValue(stateSubscription, "interactor.state.subscri\u2026)\n            }\n        }");
        this.subscriptions.add(stateSubscription);
        // Every message the mapper emits on annotatedEvents is passed on unchanged to
        // messageSender.
        Disposable messageSubscription = parser.annotatedEvents.subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                InbandMessage message = (InbandMessage) o;
                MessageSender sender = AnnotationPresenter.this.messageSender;
                Intrinsics.checkNotNullExpressionValue(message, "it");
                sender.send(message);
            }
        }, errorConsumer, completeAction);
        Intrinsics.checkNotNullExpressionValue(messageSubscription, "parser.messageCommands.s\u2026cessMessage(it)\n        }");
        this.subscriptions.add(messageSubscription);

    }

    @Override
    public void reset() {
        // Only dismisses the touch handler's current interaction. Unlike clear, it leaves
        // settings, the drawer and the subscriptions untouched.
        this.eventInterpreter.dismiss();
    }

    @Override
    public void requestAnnotation(AnnotationRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        // The request goes to the mode controller as it is, with no parsing in this class.
        this.drawingModeSelector.setTool(request);
    }

    @Override
    public boolean handleTouch(TouchEvent touchEvent, View view) {
        Intrinsics.checkNotNullParameter(touchEvent, "touch");
        Intrinsics.checkNotNullParameter(view, "fromView");
        // While touches are disabled, the touch is reported as handled (true) without reaching the
        // touch handler. Otherwise the handler's own result is returned.
        return !this.touchesDisabled ? this.eventInterpreter.onTouch(touchEvent.motionEvent, view) : true;
    }

    @Override
    public void clear() {
        // The container's touch listener is detached before the collaborators below are cleared.
        // The mapper's buffer and this presenter's subscriptions are disposed last.
        this.container.setOnTouchListener(null);
        this.interactor.clear();
        this.eventInterpreter.clear();
        this.drawer.clear();
        this.parser.messageBuffer.dispose();
        this.subscriptions.dispose();
    }

    @Override
    public void enableTouches() {
        this.touchesDisabled = false;
    }

    @Override
    public void setCapability(Capability capability) {
        Intrinsics.checkNotNullParameter(capability, "capability");
        DrawModeController selector = this.drawingModeSelector;
        DrawModeController.WriteMode writeMode;
        // For example, Capability.Driven becomes WriteMode.Driven. The default branch is reached
        // only by a Capability constant that has no case here, and it throws.
        switch (capability) {
            case Standalone:
                writeMode = DrawModeController.WriteMode.Standalone;
                break;
            case Driven:
                writeMode = DrawModeController.WriteMode.Driven;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        selector.setWriteMode(writeMode);
    }

    @Override
    public void sendMessage(InbandMessage inbandMessage) {
        Intrinsics.checkNotNullParameter(inbandMessage, "annotation");
        // While touches are disabled the message is dropped without notice, so the flag that
        // blocks drawing also blocks outgoing messages.
        if (!this.touchesDisabled) {
            EventMessageMapper parser = this.parser;
            Objects.requireNonNull(parser);
            Intrinsics.checkNotNullParameter(inbandMessage, "message");
            parser.messageSubject.onNext(inbandMessage);
        }
    }

    @Override
    public void setDrawingMode(DrawingMode drawingMode) {
        Intrinsics.checkNotNullParameter(drawingMode, "mode");
        DrawModeController selector = this.drawingModeSelector;
        DrawModeController.DrawKind drawKind;
        // Pointer and DrawDrop map to the DrawKind of the same name. A DrawingMode with no case
        // here throws, as in setCapability.
        switch (drawingMode) {
            case Pointer:
                drawKind = DrawModeController.DrawKind.Pointer;
                break;
            case DrawDrop:
                drawKind = DrawModeController.DrawKind.DrawDrop;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        selector.setDrawKind(drawKind);
    }

    @Override
    public void disableTouches() {
        // Only sets the flag, which takes effect on the next handleTouch or sendMessage call.
        this.touchesDisabled = true;
    }

    @Override
    public ViewGroup getContainer() {
        return container;
    }
}
