/*
 * Builds the object graph for one room by hand, in Dagger style. The constructor wraps the six
 * values the caller supplies in instance providers. It then chains memoizing providers: settings
 * and the language service feed a repository, and the repository feeds the room's transcript
 * store. Three nested sub-graphs (a settings panel, a history panel and a third view component)
 * each take their own view group and callbacks, and each reads the room's store or interactor
 * providers, so all children built from one room work on the same transcript state. Providers are
 * lazy and build nothing until a get call, but each provider field must be assigned before it is
 * passed to a factory that consumes it.
 */
package app.room;

import android.view.ViewGroup;

import app.reducer.BaseStore;
import app.reducer.Store;
import app.lookup.ServiceLocator;
import app.room.RoomView.CloseHistory;
import app.room.RoomView.CloseSettings;
import app.room.RoomView.LiveTranslationLanguagesUrl;
import app.room.RoomView.LocaleLanguage;
import app.room.RoomView.OpenHistory;
import app.room.RoomView.Role;
import app.live.data.LanguageService;
import app.live.data.LiveTranslationEntity;
import app.history.CoordinatorFactory;
import app.history.Dismissible;
import app.history.FeatureFactory;
import app.history.FeatureImplFactory;
import app.history.HistoryComponent;
import app.history.HistoryFeature;
import app.history.HistoryState;
import app.history.HistoryView;
import app.history.ViewFactory;
import app.garleno.ComponentProvider;
import app.garleno.GarleNoComponent;
import app.garleno.GarleNoPresenter;
import app.garleno.GarleNoState;
import app.garleno.GarleNoView;
import app.garleno.InteractorProvider;
import app.garleno.RootViewProvider;
import app.garleno.TranslationInteractorProvider;
import app.live.model.FontSizeControls;
import app.live.model.LanguageSource;
import app.live.model.Lifecycle;
import app.live.model.Settings;
import app.live.model.TranscriptState;
import app.live.presenter.SettingsPanel;
import app.live.presenter.SettingsPanelComponent;
import app.live.presenter.SettingsPanelCoordinatorImpl;
import app.live.presenter.SettingsPanelFactory;
import app.live.presenter.SettingsPanelState;
import app.live.presenter.StartStopTranslationFactory;
import app.live.presenter.TextSizeSelectorFactory;
import app.live.presenter.TranslationPresenterFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * Parent scope whose memoized providers live as long as this instance. Each getter hands out a
 * builder that keeps a reference back here, so child graphs can read these providers.
 */
public final class RoomComponent implements TranslationComponent {
  /**
   * Lets the constructor wrap this component as its own TranslationComponent provider and pass it
   * to the builders.
   */
  public final RoomComponent self = this;
  public Provider<LiveTranslationEntity> page;
  public Provider<Role> role;
  public Provider<LocaleLanguage> languages;
  public Provider<Settings> domain;
  public Provider<ServiceLocator> lookup;
  public Provider<LanguageService> services;
  public Provider<LiveTranslationLanguagesUrl> url;
  public Provider<LanguageSource> repository;
  /**
   * The room's transcript store as a BaseStore. The settings panel graph reads it directly for its
   * font-size and start/stop collaborators.
   */
  public Provider<BaseStore<TranscriptState>> interactor;
  public Provider<TranslationComponent> component;
  public Provider<RoomView> translationFeature;
  /**
   * Store built from the same interactor. The history graph, the third view graph and the settings
   * panel presenter all read this provider.
   */
  public Provider<Store<TranscriptState>> store;

  public RoomComponent(final ComponentModule componentModule,
                       final LiveTranslationEntity page,
                       final Role role,
                       final LocaleLanguage languages,
                       final LiveTranslationLanguagesUrl url,
                       final ServiceLocator lookup) {

    // Each of these providers returns, on every get, the exact instance the caller passed in.
    this.page = InstanceFactory.create(page);
    this.role = InstanceFactory.create(role);
    this.languages = InstanceFactory.create(languages);
    this.lookup = InstanceFactory.create(lookup);
    this.url = InstanceFactory.create(url);


    // DoubleCheck memoizes: the factory runs on the first get only, and every later get returns
    // the same object, which makes each of these a per-room singleton. Settings are derived from
    // the page, role and locale language.
    this.domain = DoubleCheck.provider(new DomainSettingsFactory(componentModule, this.page, this.role, this.languages));
    this.services = DoubleCheck.provider(new NetworkApiFactory(componentModule, this.lookup));
    // The repository factory captures the services and url provider references as they are at this
    // point, so both fields must be assigned above this line.
    this.repository = DoubleCheck.provider(new LiveTranslationRepositoryFactory(componentModule, services, this.url));


    // The transcript store combines domain settings with the repository. Every sub-graph reaches
    // it, either directly or through store.
    this.interactor = DoubleCheck.provider(new SettingsRepositoryFactory(componentModule, domain, repository));

    // Exposes this instance through the provider interface, so the feature factory can receive its
    // own enclosing component.
    component = InstanceFactory.create((TranslationComponent) self);

    // Built from the transcript store, the settings and this component's own provider; it must
    // therefore come after the component assignment above.
    this.translationFeature = DoubleCheck.provider(new TranslationFeatureFactory(componentModule, interactor, domain, component));
    // Derived from interactor, so both providers resolve to views of one memoized transcript
    // store.
    store = DoubleCheck.provider(new InteractorFactory(componentModule, interactor));

  }

  @Override
  public SettingsPanelComponent.Builder getInteractorComponent() {
    // Each call returns a fresh builder bound to this room.
    return new SettingsPanelBuilderImpl(self);
  }

  /**
   * Returns the history panel builder, bound to this room like the other getters.
   */
  @Override
  public HistoryComponent.Listener getNetworkComponent() {
    return new HistoryBuilderImpl(self);
  }

  /**
   * Returns the builder for the view component that takes a view group and enabled settings.
   */
  @Override
  public GarleNoComponent.ComponentBuilder getViewComponent() {
    return new GarleNoBuilderImpl(self);
  }

  /**
   * Holds the room reference together with the view group and enabled settings that
   * GarleNoComponentImpl takes as constructor inputs.
   */
  public static final class GarleNoBuilderImpl implements GarleNoComponent.ComponentBuilder {
    public final RoomComponent roomComponent;

    public ViewGroup viewGroup;

    public Settings.Enabled settings;

    public GarleNoBuilderImpl(RoomComponent roomComponent) {
      this.roomComponent = roomComponent;
    }
  }

  /**
   * Sub-graph for the enabled-settings view. Its own store is built from the room's store and the
   * enabled settings, and its view renders that child store inside the supplied view group.
   */
  public static final class GarleNoComponentImpl implements GarleNoComponent {
    public final RoomComponent roomComponent;

    public final GarleNoComponentImpl self = this;

    public Provider<ViewGroup> viewGroup;
    public Provider<Settings.Enabled> settings;
    public Provider<GarleNoComponent> component;

    public Provider<GarleNoView> view;
    public Provider<Store<GarleNoState>> store;
    public Provider<BaseStore<GarleNoState>> interactor;
    public Provider<GarleNoPresenter> presenter;

    public GarleNoComponentImpl(RoomComponent roomComponent, final GarleNoComponent.GarleNoModule garleNoModule,
                                      final ViewGroup viewGroup,
                                      final Settings.Enabled settings) {
      this.roomComponent = roomComponent;

      this.viewGroup = InstanceFactory.create(viewGroup);
      this.settings = InstanceFactory.create(settings);
      this.component = InstanceFactory.create((GarleNoComponent) self);

      // Reading roomComponent.store ties this child's state to the room's transcript state rather
      // than giving it an independent copy.
      this.interactor = DoubleCheck.provider(new TranslationInteractorProvider(garleNoModule, roomComponent.store, this.settings));

      this.store = DoubleCheck.provider(new InteractorProvider(garleNoModule, interactor));
      this.view = DoubleCheck.provider(new RootViewProvider(garleNoModule, this.viewGroup, store));
      // The presenter is built from this component's own provider rather than from the individual
      // pieces above.
      this.presenter = DoubleCheck.provider(new ComponentProvider(garleNoModule, component));
    }

    @Override
    public GarleNoView getView() {
      // Returns the same memoized view on every call for the life of this component.
      return view.get();
    }

    @Override
    public BaseStore<GarleNoState> getInteractor() {
      return interactor.get();
    }
  }

  /**
   * Holds the room reference together with the view group and the close-settings and open-history
   * callbacks that SettingsPanelComponentImpl takes as inputs.
   */
  public static final class SettingsPanelBuilderImpl implements SettingsPanelComponent.Builder {
    public final RoomComponent roomComponent;

    public ViewGroup viewGroup;

    public CloseSettings closeSettings;

    public OpenHistory openHistory;

    public SettingsPanelBuilderImpl(RoomComponent roomComponent) {
      this.roomComponent = roomComponent;
    }
  }

  /**
   * Settings panel sub-graph. A coordinator, the font-size controls and the start/stop lifecycle
   * feed the panel's own store, and the panel view renders that store inside the given view group.
   */
  public static final class SettingsPanelComponentImpl implements SettingsPanelComponent {
    public final RoomComponent roomComponent;

    public final SettingsPanelComponentImpl self = this;

    public Provider<ViewGroup> viewGroup;
    public Provider<CloseSettings> closeSettings;
    public Provider<OpenHistory> openHistory;
    public Provider<SettingsPanelComponent> component;

    public Provider<SettingsPanelCoordinatorImpl> coordinator;
    public Provider<FontSizeControls> fontSizeControls;
    public Provider<Lifecycle> lifecycle;

    public Provider<SettingsPanel> settingsPanel;

    public Provider<Store<SettingsPanelState>> store;
    public Provider<BaseStore<SettingsPanelState>> interactor;

    public SettingsPanelComponentImpl(RoomComponent roomComponent, final SettingsPanelComponent.Module panelComponentModule,
                                      final ViewGroup viewGroup,
                                      final CloseSettings settings,
                                      final OpenHistory history) {
      this.roomComponent = roomComponent;

      this.viewGroup = InstanceFactory.create(viewGroup);
      this.component = InstanceFactory.create((SettingsPanelComponent) self);
      this.closeSettings = InstanceFactory.create(settings);
      this.openHistory = InstanceFactory.create(history);

      // Fully qualified because the imported app.history CoordinatorFactory already takes the
      // simple name. This coordinator receives both navigation callbacks.
      this.coordinator = DoubleCheck.provider(new app.live.presenter.CoordinatorFactory(panelComponentModule, component, closeSettings, openHistory));
      // The font-size and start/stop controls act on the room's transcript store, not on this
      // panel's own store.
      this.fontSizeControls = DoubleCheck.provider(new TextSizeSelectorFactory(panelComponentModule, roomComponent.interactor));
      this.lifecycle = DoubleCheck.provider(new StartStopTranslationFactory(panelComponentModule, roomComponent.interactor));

      // The panel's store depends on the coordinator, lifecycle and font controls, so those three
      // provider fields must be assigned first.
      this.interactor = DoubleCheck.provider(new TranslationPresenterFactory(panelComponentModule, roomComponent.store, coordinator, lifecycle, fontSizeControls));
      // Fully qualified to tell it apart from the InteractorFactory in this package that the room
      // constructor uses.
      this.store = DoubleCheck.provider(new app.live.presenter.InteractorFactory(panelComponentModule, interactor));

      // The view needs the panel's store, so it is wired last.
      this.settingsPanel = DoubleCheck.provider(new SettingsPanelFactory(panelComponentModule, this.viewGroup, store));

    }

    @Override
    public BaseStore<SettingsPanelState> interactor() {
      return interactor.get();
    }

    @Override
    public SettingsPanel settingsPanel() {
      return settingsPanel.get();
    }
  }

  /**
   * Holds the room reference together with the view group and close-history callback that
   * HistoryComponentImpl takes as inputs.
   */
  public static final class HistoryBuilderImpl implements HistoryComponent.Listener {
    public final RoomComponent roomComponent;

    public ViewGroup viewGroup;

    public CloseHistory closeHistory;

    public HistoryBuilderImpl(RoomComponent roomComponent) {
      this.roomComponent = roomComponent;
    }
  }

  /**
   * History sub-graph, wired as a chain: the feature feeds the coordinator, the coordinator and
   * the room's store feed the interactor, the interactor feeds the store, and the store feeds the
   * view.
   */
  public static final class HistoryComponentImpl implements HistoryComponent {
    public final RoomComponent roomComponent;

    public final HistoryComponentImpl self = this;

    public Provider<ViewGroup> viewGroup;
    public Provider<HistoryComponent> component;
    public Provider<CloseHistory> closeHistory;

    public Provider<HistoryFeature> feature;
    public Provider<Dismissible> coordinator;
    public Provider<BaseStore<HistoryState>> interactor;
    public Provider<Store<HistoryState>> store;
    public Provider<HistoryView> view;

    public HistoryComponentImpl(RoomComponent roomComponent, final HistoryComponent.Dependencies historyComponent,
                                final ViewGroup viewGroup,
                                final CloseHistory history) {
      this.roomComponent = roomComponent;

      this.viewGroup = InstanceFactory.create(viewGroup);
      this.component = InstanceFactory.create((HistoryComponent) self);
      this.closeHistory = InstanceFactory.create(history);

      // The feature receives this component's own provider and the close-history callback.
      this.feature = DoubleCheck.provider(new FeatureImplFactory(historyComponent, component, closeHistory));
      this.coordinator = DoubleCheck.provider(new CoordinatorFactory(historyComponent, feature));

      // The history state is built from the coordinator and the room's shared transcript store.
      this.interactor = DoubleCheck.provider(new FeatureFactory(historyComponent, coordinator, roomComponent.store));
      // Fully qualified to avoid a clash with this package's InteractorFactory.
      this.store = DoubleCheck.provider(new app.history.InteractorFactory(historyComponent, interactor));
      this.view = DoubleCheck.provider(new ViewFactory(historyComponent, this.viewGroup, store));
    }

    @Override
    public BaseStore<HistoryState> getInteractor() {
      return interactor.get();
    }

    @Override
    public HistoryView getView() {
      return view.get();
    }
  }
}
