/*
 * Provider that wires the whole annotation feature and returns its presenter as an AnnotationView.
 * Each get() reads its eight injected inputs and checks them. It then builds a fresh
 * AnnotationModule and a chain of DoubleCheck-wrapped factories in dependency order: layout, API,
 * API client, repository, drawer, event interpreter, second interpreter, parser factory, parser
 * provider, settings presenter, interpreter and finally presenter. Memoization holds only within
 * one call, so every get() yields a new graph; CallViewInjector wraps this factory in DoubleCheck
 * to keep one graph per injector.
 */
package app.call;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import app.annotation.AnnotationModule;
import app.annotation.AnnotationView;
import app.annotation.ApiClientFactory;
import app.annotation.ApiProvider;
import app.annotation.DrawerFactory;
import app.annotation.EventInterpreterFactory;
import app.annotation.InterpreterProvider;
import app.annotation.LayoutFactory;
import app.annotation.ParserFactory;
import app.annotation.ParserProvider;
import app.annotation.PresenterFactory;
import app.annotation.RepositoryInteractorFactory;
import app.annotation.SecondInterpreterProvider;
import app.annotation.SettingsPresenterFactory;
import app.lookup.ServiceLocator;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public final class AdvancedAnnotationsFactory implements Provider {
    public final CallComponent.Builder module;
    public final Provider<Context> contextProvider;
    public final Provider<Scheduler> mainSchedulerProvider;
    public final Provider<ServiceLocator> networkConnectorProvider;
    public final Provider<AnnotationView.SenderColor> senderColorProvider;
    public final Provider<AnnotationView.SenderIdGetter> senderIdGetterProvider;
    public final Provider<AnnotationView.MessageSender> newAnnotationSenderProvider;
    public final Provider<AnnotationView.StateHandler> stateHandlerProvider;
    public final Provider<AnnotationView.SettingsUrl> settingsUrlProvider;

    /**
     * Only stores the providers; none of them is called until get().
     */
    public AdvancedAnnotationsFactory(
            CallComponent.Builder builder,
            Provider<Context> context, Provider<Scheduler> mainScheduler,
            Provider<ServiceLocator> networkConnector,
            Provider<AnnotationView.SenderColor> senderColor,
            Provider<AnnotationView.SenderIdGetter> senderIdGetter,
            Provider<AnnotationView.MessageSender> newAnnotationSender,
            Provider<AnnotationView.StateHandler> stateHandler,
            Provider<AnnotationView.SettingsUrl> settingsUrl) {
        this.module = builder;
        this.contextProvider = context;
        this.mainSchedulerProvider = mainScheduler;
        this.networkConnectorProvider = networkConnector;
        this.senderColorProvider = senderColor;
        this.senderIdGetterProvider = senderIdGetter;
        this.newAnnotationSenderProvider = newAnnotationSender;
        this.stateHandlerProvider = stateHandler;
        this.settingsUrlProvider = settingsUrl;
    }

    @Override // Provider
    public Object get() {
        // All inputs are fetched before any check, so a provider that throws does so ahead of the
        // null checks.
        CallComponent.Builder builder = this.module;
        Context context = contextProvider.get();
        Scheduler scheduler = mainSchedulerProvider.get();
        ServiceLocator connector = networkConnectorProvider.get();
        AnnotationView.SenderColor senderColor = senderColorProvider.get();
        AnnotationView.SenderIdGetter senderIdGetter = senderIdGetterProvider.get();
        AnnotationView.MessageSender messageSender = newAnnotationSenderProvider.get();
        AnnotationView.StateHandler stateHandler = stateHandlerProvider.get();
        AnnotationView.SettingsUrl settingsUrl = settingsUrlProvider.get();
        // The builder is only checked for null; the AnnotationModule created below supplies the
        // bindings.
        Objects.requireNonNull(builder);
        // Each call throws and names the parameter, for example newAnnotationSender when the
        // message sender is null.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(scheduler, "mainScheduler");
        Intrinsics.checkNotNullParameter(connector, "networkConnector");
        Intrinsics.checkNotNullParameter(senderColor, "senderColor");
        Intrinsics.checkNotNullParameter(senderIdGetter, "senderIdGetter");
        Intrinsics.checkNotNullParameter(messageSender, "newAnnotationSender");
        Intrinsics.checkNotNullParameter(stateHandler, "stateHandler");
        Intrinsics.checkNotNullParameter(settingsUrl, "settingsUrl");
        // Each input is checked against its class before use.
        Preconditions.checkBuilderRequirement(context, Context.class);
        Preconditions.checkBuilderRequirement(scheduler, Scheduler.class);
        Preconditions.checkBuilderRequirement(settingsUrl, AnnotationView.SettingsUrl.class);
        Preconditions.checkBuilderRequirement(connector, ServiceLocator.class);
        Preconditions.checkBuilderRequirement(messageSender, AnnotationView.MessageSender.class);
        Preconditions.checkBuilderRequirement(stateHandler, AnnotationView.StateHandler.class);
        Preconditions.checkBuilderRequirement(senderIdGetter, AnnotationView.SenderIdGetter.class);
        Preconditions.checkBuilderRequirement(senderColor, AnnotationView.SenderColor.class);
        // A new module is made on each get(), so nothing is shared with earlier calls.
        AnnotationModule m = new AnnotationModule(); // inline module

        // Plain inputs are wrapped as constant providers so that the module's factories can
        // consume them alongside the memoized ones.
        Provider contextFactory = InstanceFactory.create(context);
        Provider layoutFactory = new LayoutFactory(m, contextFactory);
        // Memoized, so the layout built here is the same instance handed to the event interpreter,
        // the settings presenter and the presenter.
        Provider layoutProvider = DoubleCheck.provider(layoutFactory);
        Provider connectorFactory = InstanceFactory.create(connector);
        // The connector feeds the API, the API together with the settings URL feeds the API
        // client, and the API client feeds the repository. Each stage is memoized before the next
        // one uses it.
        Provider apiFactory = new ApiProvider(m, connectorFactory);
        Provider apiProvider = DoubleCheck.provider(apiFactory);
        Provider settingsUrlFactory = InstanceFactory.create(settingsUrl);
        Provider apiClientFactory = new ApiClientFactory(m, apiProvider, settingsUrlFactory);
        Provider apiClientProvider = DoubleCheck.provider(apiClientFactory);
        Provider repositoryFactory = new RepositoryInteractorFactory(m, apiClientProvider);
        // The one repository is shared by the event interpreter, the settings presenter and the
        // presenter.
        Provider repositoryProvider = DoubleCheck.provider(repositoryFactory);
        Provider senderColorFactory = InstanceFactory.create(senderColor);
        Provider drawerFactory = new DrawerFactory(m, senderColorFactory);
        // The one drawer is shared by those same three consumers.
        Provider drawerProvider = DoubleCheck.provider(drawerFactory);
        Provider schedulerFactory = InstanceFactory.create(scheduler);
        // The main scheduler goes to the event interpreter and the settings presenter, but not to
        // the presenter.
        Provider eventInterpreterFactory = new EventInterpreterFactory(m, layoutProvider, drawerProvider, repositoryProvider, schedulerFactory);
        // The memoized event interpreter is the single input of both the second interpreter and
        // the interpreter below.
        Provider eventInterpreterProvider = DoubleCheck.provider(eventInterpreterFactory);
        Provider secondInterpreterFactory = new SecondInterpreterProvider(m, eventInterpreterProvider);
        Provider secondInterpreterProvider = DoubleCheck.provider(secondInterpreterFactory);
        Provider senderIdGetterFactory = InstanceFactory.create(senderIdGetter);
        // The parser factory combines the second interpreter with the sender id getter. Its
        // memoized instance goes both to the parser provider and directly to the presenter.
        Provider parserFactory = new ParserFactory(m, secondInterpreterProvider, senderIdGetterFactory);
        Provider parserFactoryProvider = DoubleCheck.provider(parserFactory);
        Provider parserProviderFactory = new ParserProvider(m, parserFactoryProvider);
        Provider parserProvider = DoubleCheck.provider(parserProviderFactory);
        // Declared before the presenter because the presenter factory takes the memoized settings
        // presenter as an input.
        Provider settingsPresenterFactory = new SettingsPresenterFactory(m, layoutProvider, repositoryProvider, parserProvider, secondInterpreterProvider, drawerProvider, schedulerFactory);
        Provider settingsPresenterProvider = DoubleCheck.provider(settingsPresenterFactory);
        Provider interpreterFactory = new InterpreterProvider(m, eventInterpreterProvider);
        Provider interpreterProvider = DoubleCheck.provider(interpreterFactory);
        Provider messageSenderFactory = InstanceFactory.create(messageSender);
        Provider stateHandlerFactory = InstanceFactory.create(stateHandler);
        // The message sender and the state handler reach only the presenter.
        Provider presenterFactory = new PresenterFactory(m, layoutProvider, repositoryProvider, drawerProvider, settingsPresenterProvider, interpreterProvider, parserFactoryProvider, messageSenderFactory, stateHandlerFactory);
        Provider presenterProvider = DoubleCheck.provider(presenterFactory);
        // This get() pulls the whole chain. Each DoubleCheck computes its value at most once, so
        // shared dependencies are built once per call. The cast throws if the presenter is not an
        // AnnotationView.
        AnnotationView advancedAnnotationsApi = (AnnotationView) presenterProvider.get();
        // A null presenter is rejected with Dagger's standard provision message.
        Objects.requireNonNull(advancedAnnotationsApi, "Cannot return null from a non-@Nullable @Provides method");

        return advancedAnnotationsApi;
    }
}
