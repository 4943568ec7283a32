package app.call;

import android.content.Context;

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

import f.w.c.j_2;

import java.util.Objects;

import l.a.a.b.g;

import m.a.a;

/**
 * Builds the annotation object graph once per call and returns its presenter as the annotation
 * view.
 */
public final class AdvancedAnnotationsFactory implements a {
    public final CallComponent.Builder module;
    public final a<Context> contextProvider;
    public final a<g> mainSchedulerProvider;
    public final a<ServiceLocator> networkConnectorProvider;
    public final a<AnnotationView.SenderColor> senderColorProvider;
    public final a<AnnotationView.SenderIdGetter> senderIdGetterProvider;
    public final a<AnnotationView.MessageSender> newAnnotationSenderProvider;
    public final a<AnnotationView.StateHandler> stateHandlerProvider;
    public final a<AnnotationView.SettingsUrl> settingsUrlProvider;

    public AdvancedAnnotationsFactory(
            CallComponent.Builder builder,
            a<Context> context, a<g> mainScheduler,
            a<ServiceLocator> networkConnector,
            a<AnnotationView.SenderColor> senderColor,
            a<AnnotationView.SenderIdGetter> senderIdGetter,
            a<AnnotationView.MessageSender> newAnnotationSender,
            a<AnnotationView.StateHandler> stateHandler,
            a<AnnotationView.SettingsUrl> settingsUrl) {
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

    @Override // m.a.a
    public Object get() {
        CallComponent.Builder builder = this.module;
        Context context = contextProvider.get();
        g scheduler = mainSchedulerProvider.get();
        ServiceLocator connector = networkConnectorProvider.get();
        AnnotationView.SenderColor senderColor = senderColorProvider.get();
        AnnotationView.SenderIdGetter senderIdGetter = senderIdGetterProvider.get();
        AnnotationView.MessageSender messageSender = newAnnotationSenderProvider.get();
        AnnotationView.StateHandler stateHandler = stateHandlerProvider.get();
        AnnotationView.SettingsUrl settingsUrl = settingsUrlProvider.get();
        // Every input is checked for null before the graph is built.
        Objects.requireNonNull(builder);
        j_2.e(context, "context");
        j_2.e(scheduler, "mainScheduler");
        j_2.e(connector, "networkConnector");
        j_2.e(senderColor, "senderColor");
        j_2.e(senderIdGetter, "senderIdGetter");
        j_2.e(messageSender, "newAnnotationSender");
        j_2.e(stateHandler, "stateHandler");
        j_2.e(settingsUrl, "settingsUrl");
        // Each input is checked in AppContext against its class before use.
        AppContext.requireSet(context, Context.class);
        AppContext.requireSet(scheduler, g.class);
        AppContext.requireSet(settingsUrl, AnnotationView.SettingsUrl.class);
        AppContext.requireSet(connector, ServiceLocator.class);
        AppContext.requireSet(messageSender, AnnotationView.MessageSender.class);
        AppContext.requireSet(stateHandler, AnnotationView.StateHandler.class);
        AppContext.requireSet(senderIdGetter, AnnotationView.SenderIdGetter.class);
        AppContext.requireSet(senderColor, AnnotationView.SenderColor.class);
        // One fresh module per call, so graphs built by separate calls share no instances.
        AnnotationModule m = new AnnotationModule(); // inline module

        k.a.b contextFactory = new k.a.b(context);
        a layoutFactory = new LayoutFactory(m, contextFactory);
        Object uninitialized = k.a.a.c;
        // Each factory is wrapped in a caching provider unless it already is one, so every node is
        // created once within this graph and shared by the nodes that depend on it.
        a layoutProvider = layoutFactory instanceof k.a.a ? layoutFactory : new k.a.a(layoutFactory);
        k.a.b connectorFactory = new k.a.b(connector);
        a apiFactory = new ApiProvider(m, connectorFactory);
        a apiProvider = apiFactory instanceof k.a.a ? apiFactory : new k.a.a(apiFactory);
        k.a.b settingsUrlFactory = new k.a.b(settingsUrl);
        a apiClientFactory = new ApiClientFactory(m, apiProvider, settingsUrlFactory);
        a apiClientProvider = apiClientFactory instanceof k.a.a ? apiClientFactory : new k.a.a(apiClientFactory);
        a repositoryFactory = new RepositoryInteractorFactory(m, apiClientProvider);
        a repositoryProvider = repositoryFactory instanceof k.a.a ? repositoryFactory : new k.a.a(repositoryFactory);
        k.a.b senderColorFactory = new k.a.b(senderColor);
        a drawerFactory = new DrawerFactory(m, senderColorFactory);
        a drawerProvider = drawerFactory instanceof k.a.a ? drawerFactory : new k.a.a(drawerFactory);
        k.a.b schedulerFactory = new k.a.b(scheduler);
        // The event interpreter depends on layout, drawer, repository and scheduler, so these must
        // be built first.
        a eventInterpreterFactory = new EventInterpreterFactory(m, layoutProvider, drawerProvider, repositoryProvider, schedulerFactory);
        a eventInterpreterProvider = eventInterpreterFactory instanceof k.a.a ? eventInterpreterFactory : new k.a.a(eventInterpreterFactory);
        a secondInterpreterFactory = new SecondInterpreterProvider(m, eventInterpreterProvider);
        a secondInterpreterProvider = secondInterpreterFactory instanceof k.a.a ? secondInterpreterFactory : new k.a.a(secondInterpreterFactory);
        k.a.b senderIdGetterFactory = new k.a.b(senderIdGetter);
        a parserFactory = new ParserFactory(m, secondInterpreterProvider, senderIdGetterFactory);
        a parserFactoryProvider = parserFactory instanceof k.a.a ? parserFactory : new k.a.a(parserFactory);
        a parserProviderFactory = new ParserProvider(m, parserFactoryProvider);
        a parserProvider = parserProviderFactory instanceof k.a.a ? parserProviderFactory : new k.a.a(parserProviderFactory);
        // The settings presenter shares the same layout, repository, parser, interpreter and
        // drawer instances as the main presenter.
        a settingsPresenterFactory = new SettingsPresenterFactory(m, layoutProvider, repositoryProvider, parserProvider, secondInterpreterProvider, drawerProvider, schedulerFactory);
        a settingsPresenterProvider = settingsPresenterFactory instanceof k.a.a ? settingsPresenterFactory : new k.a.a(settingsPresenterFactory);
        a interpreterFactory = new InterpreterProvider(m, eventInterpreterProvider);
        a interpreterProvider = interpreterFactory instanceof k.a.a ? interpreterFactory : new k.a.a(interpreterFactory);
        k.a.b messageSenderFactory = new k.a.b(messageSender);
        k.a.b stateHandlerFactory = new k.a.b(stateHandler);
        a presenterFactory = new PresenterFactory(m, layoutProvider, repositoryProvider, drawerProvider, settingsPresenterProvider, interpreterProvider, parserFactoryProvider, messageSenderFactory, stateHandlerFactory);
        a presenterProvider = presenterFactory instanceof k.a.a ? presenterFactory : new k.a.a(presenterFactory);
        // Only the presenter is read; the other nodes are built lazily through its dependencies.
        AnnotationView advancedAnnotationsApi = (AnnotationView) presenterProvider.get();
        // A null presenter fails here.
        Objects.requireNonNull(advancedAnnotationsApi, "Cannot return null from a non-@Nullable @Provides method");

        return advancedAnnotationsApi;
    }
}
