/*
 * Root dependency graph for the call feature. Its constructor builds app-wide memoized providers
 * for the context, the main scheduler and the connector from a ContextHolder. The nested
 * CallViewInjector and CallSubcomponentImpl read those fields through their component reference,
 * so every graph made from one root shares those three instances. CallViewInjector builds the
 * annotation graph and fills views by field injection, while CallSubcomponentImpl builds a
 * RoomView. Constructors assign providers in dependency order, because each factory captures the
 * provider fields that exist at the moment it is created.
 */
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

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import io.reactivex.rxjava3.core.Scheduler;

import java.util.Objects;

import javax.inject.Provider;

public final class DaggerCallComponent implements SdkComponent {

    public final DaggerCallComponent component = this;
    public Provider<Context> applicationContextProvider;
    public Provider<Scheduler> mainSchedulerProvider;
    public Provider<ServiceLocator> connectorProvider;

    /**
     * Marker type of the generated constructors' last parameter; callers pass null.
     */
    public static final class Builder {
    }

    /**
     * Each root provider is built from the same ContextHolder.
     */
    public DaggerCallComponent(ContextHolder context, DaggerCallComponent.Builder builder) {
        Provider contextFactory = new ContextProvider(context);
        // Memoized, so the whole root and everything built from it see one context.
        applicationContextProvider = DoubleCheck.provider(contextFactory);
        Provider schedulerFactory = new MainSchedulerProvider(context);
        // One main scheduler per root; AdvancedAnnotationsFactory passes it on into the annotation
        // graph.
        mainSchedulerProvider = DoubleCheck.provider(schedulerFactory);
        // The I/O scheduler provider is created but not kept.
        new IoSchedulerProvider(context);
        Provider connectorFactory = new RetrofitProvider(context);
        // The memoized connector is shared by the annotation API and by the RoomView use case in
        // CallSubcomponentImpl.
        connectorProvider = DoubleCheck.provider(connectorFactory);
    }

    /**
     * Per-call graph bound to caller-supplied annotation callbacks and session state. Every
     * provider it keeps is either DoubleCheck-wrapped or a constant. As a result, everything it
     * injects into the activity, the views and the CallStep comes from one AnnotationView, one
     * annotation controller, one container and one presenter.
     */
    public static final class CallViewInjector implements CallComponent {

        public final DaggerCallComponent component;
        public final CallViewInjector self;
        public Provider<CallPresenter> presenterFactoryProvider;
        public Provider<AnnotationView> advancedAnnotationsApiProvider;
        public Provider<AnnotationController> annotationsWrapperProvider;
        public Provider<ViewGroup> containerProvider;
        public Provider<AnnotationView.SenderColor> senderColorProvider;
        public Provider<AnnotationView.SenderIdGetter> senderIdGetterProvider;
        public Provider<AnnotationView.MessageSender> newAnnotationSenderProvider;
        public Provider<AnnotationView.StateHandler> stateHandlerProvider;
        public Provider<AnnotationView.SettingsUrl> settingsUrlProvider;

        @Override
        public void injectCallActivity(CallActivity callActivity) {
            // The activity's root is the annotation view's container, the same ViewGroup that is
            // given to the camera and image views.
            callActivity.root = containerProvider.get();
            callActivity.advancedAnnotationsWrapper = annotationsWrapperProvider.get();
            // The presenter's component is this injector, supplied by the constant provider set up
            // in the constructor.
            callActivity.presenter = presenterFactoryProvider.get();
        }

        @Override
        public void injectCameraView(MyVideoProducerCameraView cameraView) {
            cameraView.advancedAnnotationsWrapper = annotationsWrapperProvider.get();
            cameraView.advancedAnnotationsContainer = containerProvider.get();
        }

        @Override
        public AnnotationView getAdvancedAnnotationsApi() {
            // The same instance that injectAnnotationsTarget assigns, and the one the controller
            // and the container were derived from.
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
         * The five annotation callbacks and the session config must be non-null, or construction
         * throws NullPointerException with "instance cannot be null". The trailing Builder
         * argument is not read.
         */
        public CallViewInjector(DaggerCallComponent component, CallComponent.Builder moduleBuilder, AnnotationView.SenderIdGetter senderIdGetter, AnnotationView.SenderColor senderColor, AnnotationView.MessageSender messageSender, AnnotationView.StateHandler stateHandler, AnnotationView.SettingsUrl annotationsUrl, SessionState sessionConfig, DaggerCallComponent.Builder builder) {
            this.self = this;
            this.component = component;
            // The null checks run here, so a missing callback fails when the injector is built
            // rather than on first injection.
            Objects.requireNonNull(senderColor, "instance cannot be null");
            senderColorProvider = InstanceFactory.create(senderColor);
            Objects.requireNonNull(senderIdGetter, "instance cannot be null");
            senderIdGetterProvider = InstanceFactory.create(senderIdGetter);
            Objects.requireNonNull(messageSender, "instance cannot be null");
            newAnnotationSenderProvider = InstanceFactory.create(messageSender);
            Objects.requireNonNull(stateHandler, "instance cannot be null");
            stateHandlerProvider = InstanceFactory.create(stateHandler);
            Objects.requireNonNull(annotationsUrl, "instance cannot be null");
            settingsUrlProvider = InstanceFactory.create(annotationsUrl);
            // Must follow the five constant providers above, because the factory captures those
            // fields as they stand at this point.
            Provider advancedAnnotationsFactory = new AdvancedAnnotationsFactory(moduleBuilder, component.applicationContextProvider, component.mainSchedulerProvider, component.connectorProvider, senderColorProvider, senderIdGetterProvider, newAnnotationSenderProvider, stateHandlerProvider, settingsUrlProvider);
            advancedAnnotationsApiProvider = DoubleCheck.provider(advancedAnnotationsFactory);
            Objects.requireNonNull(sessionConfig, "instance cannot be null");
            Provider sessionConfigFactory = InstanceFactory.create(sessionConfig);
            // The controller and the container both derive from the memoized annotation view, so
            // they must be built after it is assigned.
            Provider annotationsWrapperFactory = new SessionAnnotationsFactory(moduleBuilder, advancedAnnotationsApiProvider, sessionConfigFactory);
            annotationsWrapperProvider = DoubleCheck.provider(annotationsWrapperFactory);
            Provider containerFactory = new AnnotationsContainerFactory(moduleBuilder, advancedAnnotationsApiProvider);
            containerProvider = DoubleCheck.provider(containerFactory);
            // The injector hands itself over as the CallComponent. Nothing calls get() during
            // construction, so the presenter is first made when injectCallActivity runs.
            Provider componentFactory = InstanceFactory.create(this);
            Provider presenterFactory = new CallComponentFactory(moduleBuilder, componentFactory);
            presenterFactoryProvider = DoubleCheck.provider(presenterFactory);
        }
    }

    /**
     * Graph that produces one RoomView from the live translation data, role, locale and languages
     * URL, plus the root's connector. Repeated getComponent calls return that same memoized
     * RoomView.
     */
    public static final class CallSubcomponentImpl implements CallSubcomponent {

        public final DaggerCallComponent component;

        public Provider<LiveTranslationEntity> liveTranslationProvider;
        public Provider<RoomView.Role> roleProvider;
        public Provider<RoomView.LocaleLanguage> localeProvider;
        public Provider<RoomView> roomViewProvider;

        @Override
        public RoomView getComponent() {
            return roomViewProvider.get();
        }

        /**
         * Each of the four value arguments must be non-null. The trailing Builder argument is not
         * read.
         */
        public CallSubcomponentImpl(DaggerCallComponent daggerCallComponent, CallSubcomponent.Builder module, LiveTranslationEntity liveTranslation, RoomView.Role role, RoomView.LocaleLanguage locale, RoomView.LiveTranslationLanguagesUrl languagesUrl, DaggerCallComponent.Builder builder) {
            this.component = daggerCallComponent;
            Objects.requireNonNull(liveTranslation, "instance cannot be null");
            liveTranslationProvider = InstanceFactory.create(liveTranslation);
            Objects.requireNonNull(role, "instance cannot be null");
            roleProvider = InstanceFactory.create(role);
            Objects.requireNonNull(locale, "instance cannot be null");
            localeProvider = InstanceFactory.create(locale);
            Objects.requireNonNull(languagesUrl, "instance cannot be null");
            // The languages URL provider is used only by the factory below, so it is not kept as a
            // field.
            Provider languagesUrlFactory = InstanceFactory.create(languagesUrl);
            Provider roomViewFactory = new UseCaseProvider(module, liveTranslationProvider, roleProvider, localeProvider, languagesUrlFactory, daggerCallComponent.connectorProvider);
            roomViewProvider = DoubleCheck.provider(roomViewFactory);
        }
    }
}
