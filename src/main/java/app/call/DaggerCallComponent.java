package app.call;

import android.content.Context;
import android.view.ViewGroup;

import app.annotation.AnnotationView;
import app.call.step.CallStep;
import app.live.data.LiveTranslationEntity;
import app.lookup.ServiceLocator;
import app.room.RoomView;
import app.session.state.SessionState;
import app.support.AnnotationController;

import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.MyScreenshareProducerWebView;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.internal.view.ProgressivexImageView;

import java.util.Objects;

import l.a.a.b.g;

/**
 * Top-level graph holding application-wide providers shared by every call injector.
 */
public final class DaggerCallComponent implements SdkComponent {

    public final DaggerCallComponent component = this;
    public m.a.a<Context> applicationContextProvider;
    public m.a.a<g> mainSchedulerProvider;
    public m.a.a<ServiceLocator> connectorProvider;

    public DaggerCallComponent(ContextHolder context, DaggerCallComponent$Builder builder) {
        m.a.a contextFactory = new ContextProvider(context);
        Object uninitialized = k.a.a.c;
        // Context, scheduler and connector are each cached, so all calls share one instance.
        applicationContextProvider = !(contextFactory instanceof k.a.a) ? new k.a.a(contextFactory) : contextFactory;
        m.a.a schedulerFactory = new MainSchedulerProvider(context);
        mainSchedulerProvider = !(schedulerFactory instanceof k.a.a) ? new k.a.a(schedulerFactory) : schedulerFactory;
        // The I/O scheduler provider is created but not kept.
        if ((Object) new IoSchedulerProvider(context) instanceof k.a.a) {
        }
        m.a.a connectorFactory = new RetrofitProvider(context);
        connectorProvider = !(connectorFactory instanceof k.a.a) ? new k.a.a(connectorFactory) : connectorFactory;
    }

    public static final class CallViewInjector implements CallComponent {

        public final DaggerCallComponent component;
        public final CallViewInjector self;
        public m.a.a<CallPresenter> presenterFactoryProvider;
        public m.a.a<AnnotationView> advancedAnnotationsApiProvider;
        public m.a.a<AnnotationController> annotationsWrapperProvider;
        public m.a.a<ViewGroup> containerProvider;
        public m.a.a<AnnotationView.SenderColor> senderColorProvider;
        public m.a.a<AnnotationView.SenderIdGetter> senderIdGetterProvider;
        public m.a.a<AnnotationView.MessageSender> newAnnotationSenderProvider;
        public m.a.a<AnnotationView.StateHandler> stateHandlerProvider;
        public m.a.a<AnnotationView.SettingsUrl> settingsUrlProvider;

        /**
         * Fields are filled from cached providers, so every injected view sees the same container,
         * wrapper and presenter.
         */
        @Override
        public void injectCallActivity(CallActivity callActivity) {
            callActivity.root = containerProvider.get();
            callActivity.advancedAnnotationsWrapper = annotationsWrapperProvider.get();
            callActivity.presenter = presenterFactoryProvider.get();
        }

        @Override
        public void injectCameraView(MyVideoProducerCameraView cameraView) {
            cameraView.advancedAnnotationsWrapper = annotationsWrapperProvider.get();
            cameraView.advancedAnnotationsContainer = containerProvider.get();
        }

        @Override
        public AnnotationView getAdvancedAnnotationsApi() {
            return advancedAnnotationsApiProvider.get();
        }

        @Override
        public void injectProducerWrapper(MyVideoProducerWrapper producerWrapper) {
            producerWrapper.advancedAnnotationsWrapper = annotationsWrapperProvider.get();
        }

        @Override
        public void injectImageView(ProgressivexImageView imageView) {
            imageView.advancedAnnotationsWrapper = annotationsWrapperProvider.get();
            imageView.advancedAnnotationsContainer = containerProvider.get();
        }

        @Override
        public void injectConsumerView(MyVideoConsumerView consumerView) {
            consumerView.advancedAnnotationsWrapper = annotationsWrapperProvider.get();
        }

        @Override
        public void injectPlayerView(MyVideoProducerPlayerView playerView) {
            playerView.advancedAnnotationsWrapper = annotationsWrapperProvider.get();
        }

        @Override
        public void injectScreenshareView(MyScreenshareProducerWebView screenshareWebView) {
            screenshareWebView.advancedAnnotationsWrapper = annotationsWrapperProvider.get();
        }

        @Override
        public void injectAnnotationsTarget(CallStep callStep) {
            callStep.annotations = advancedAnnotationsApiProvider.get();
        }

        /**
         * Builds the per-call graph; every input must be non-null.
         */
        public CallViewInjector(DaggerCallComponent component, CallComponent.Builder moduleBuilder, AnnotationView.SenderIdGetter senderIdGetter, AnnotationView.SenderColor senderColor, AnnotationView.MessageSender messageSender, AnnotationView.StateHandler stateHandler, AnnotationView.SettingsUrl annotationsUrl, SessionState sessionConfig, DaggerCallComponent$Builder builder) {
            this.self = this;
            this.component = component;
            Objects.requireNonNull(senderColor, "instance cannot be null");
            senderColorProvider = new k.a.b(senderColor);
            Objects.requireNonNull(senderIdGetter, "instance cannot be null");
            senderIdGetterProvider = new k.a.b(senderIdGetter);
            Objects.requireNonNull(messageSender, "instance cannot be null");
            newAnnotationSenderProvider = new k.a.b(messageSender);
            Objects.requireNonNull(stateHandler, "instance cannot be null");
            stateHandlerProvider = new k.a.b(stateHandler);
            Objects.requireNonNull(annotationsUrl, "instance cannot be null");
            settingsUrlProvider = new k.a.b(annotationsUrl);
            m.a.a advancedAnnotationsFactory = new AdvancedAnnotationsFactory(moduleBuilder, component.applicationContextProvider, component.mainSchedulerProvider, component.connectorProvider, senderColorProvider, senderIdGetterProvider, newAnnotationSenderProvider, stateHandlerProvider, settingsUrlProvider);
            Object uninitialized = k.a.a.c;
            // Cached so the container, the wrapper and getAdvancedAnnotationsApi all use one
            // annotation view.
            advancedAnnotationsApiProvider = !(advancedAnnotationsFactory instanceof k.a.a) ? new k.a.a(advancedAnnotationsFactory) : advancedAnnotationsFactory;
            Objects.requireNonNull(sessionConfig, "instance cannot be null");
            k.a.b sessionConfigFactory = new k.a.b(sessionConfig);
            m.a.a annotationsWrapperFactory = new SessionAnnotationsFactory(moduleBuilder, advancedAnnotationsApiProvider, sessionConfigFactory);
            annotationsWrapperProvider = !(annotationsWrapperFactory instanceof k.a.a) ? new k.a.a(annotationsWrapperFactory) : annotationsWrapperFactory;
            m.a.a containerFactory = new AnnotationsContainerFactory(moduleBuilder, advancedAnnotationsApiProvider);
            containerProvider = !(containerFactory instanceof k.a.a) ? new k.a.a(containerFactory) : containerFactory;
            // The injector provides itself as the component the presenter wraps.
            k.a.b componentFactory = new k.a.b(this);
            m.a.a presenterFactory = new CallComponentFactory(moduleBuilder, componentFactory);
            presenterFactoryProvider = !(presenterFactory instanceof k.a.a) ? new k.a.a(presenterFactory) : presenterFactory;
        }
    }

    public static final class CallSubcomponentImpl implements CallSubcomponent {

        public final DaggerCallComponent component;

        public m.a.a<LiveTranslationEntity> liveTranslationProvider;
        public m.a.a<RoomView.Role> roleProvider;
        public m.a.a<RoomView.LocaleLanguage> localeProvider;
        public m.a.a<RoomView> roomViewProvider;

        public RoomView getComponent() {
            return roomViewProvider.get();
        }

        /**
         * Builds the per-call room view graph from the given values and the shared connector;
         * every value must be non-null.
         */
        public CallSubcomponentImpl(DaggerCallComponent daggerCallComponent, CallSubcomponent.Builder module, LiveTranslationEntity liveTranslation, RoomView.Role role, RoomView.LocaleLanguage locale, RoomView.LiveTranslationLanguagesUrl languagesUrl, DaggerCallComponent$Builder builder) {
            this.component = daggerCallComponent;
            Objects.requireNonNull(liveTranslation, "instance cannot be null");
            liveTranslationProvider = new k.a.b(liveTranslation);
            Objects.requireNonNull(role, "instance cannot be null");
            roleProvider = new k.a.b(role);
            Objects.requireNonNull(locale, "instance cannot be null");
            localeProvider = new k.a.b(locale);
            Objects.requireNonNull(languagesUrl, "instance cannot be null");
            k.a.b languagesUrlFactory = new k.a.b(languagesUrl);
            m.a.a roomViewFactory = new UseCaseProvider(module, liveTranslationProvider, roleProvider, localeProvider, languagesUrlFactory, daggerCallComponent.connectorProvider);
            Object uninitialized = k.a.a.c;
            roomViewProvider = !(roomViewFactory instanceof k.a.a) ? new k.a.a(roomViewFactory) : roomViewFactory;
        }
    }
}
