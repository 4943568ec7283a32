package app.room;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import app.coordinator.Coordinator;
import app.history.HistoryComponent;
import app.history.HistoryFeature;
import app.live.model.EmptyAction;
import app.live.model.Language;
import app.live.model.LiveTranslationDisplaySettings;
import app.live.model.NewMessageAction;
import app.live.model.SelectLanguageAction;
import app.live.model.Settings;
import app.live.model.SupportedLanguages;
import app.live.model.TranscriptState;
import app.live.presenter.SettingsPanelComponent;
import app.live.presenter.SettingsPanelCoordinatorImpl;
import app.garleno.GarleNoComponent;
import app.garleno.GarleNoPresenter;
import app.reducer.Action;
import app.reducer.BaseStore;
import app.room.di.HistoryComponentBuilder;
import app.room.di.HistoryComponentImpl;
import app.room.di.GarleNoComponentBuilder;
import app.room.di.GarleNoComponentImpl;
import app.room.di.SettingsPanelComponentBuilder;
import app.room.di.SettingsPanelComponentImpl;
import app.util.Utils;

import java.util.List;
import java.util.Objects;

/**
 * Room feature for live translation, built from a Settings value that is either
 * Settings.Disabled.INSTANCE or a Settings.Enabled; any other Settings subtype makes the
 * constructor throw.
 */
public final class TranslationFeature implements RoomView {
    /**
     * Null whenever settings is not Settings.Enabled, so every method that touches it checks for
     * null first and falls back to FALSE, null or a no-op.
     */
    public final BaseStore<TranscriptState> interactor;
    public final TranslationComponent component;
    public final String defaultLanguage;
    public final boolean isCustomSettings;
    public final Settings.Enabled.Language locale;
    public final boolean isConfirmationRequired;
    public final Settings settings;

    /**
     * The interactor provider is only asked for a store when settings are enabled, so a disabled
     * room never builds one.
     */
    public TranslationFeature(m.a.a<BaseStore<TranscriptState>> interactorProvider, Settings settings, TranslationComponent translationComponent) {
        this.settings = settings;
        this.component = translationComponent;
        boolean isEnabled = settings instanceof Settings.Enabled;
        Settings.Enabled.Language language = null;
        this.interactor = isEnabled ? interactorProvider.get() : null;

        // Sends an empty action to the interactor on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                BaseStore<TranscriptState> interactor = TranslationFeature.this.interactor;
                if (interactor != null) {
                    l.a.a.l.a<Action> actions = interactor.actions;
                    if (actions != null) {
                        actions.e(EmptyAction.INSTANCE);
                    }
                }
            }
        });

        List<Language> supportedLanguages = SupportedLanguages.LANGUAGES;
        // Fixed value regardless of settings; SupportedLanguages.LANGUAGES above is read but not
        // used.
        this.defaultLanguage = "en-US";
        this.isCustomSettings = isEnabled;
        // Same Disabled/Enabled split as below: Disabled leaves locale null, Enabled reads its
        // language, and anything else throws f.h.
        if (!Objects.equals(settings, Settings.Disabled.INSTANCE)) {
            if (!isEnabled) {
                throw new f.h();
            }
            language = ((Settings.Enabled) settings).language;
        }
        this.locale = language;
        boolean customLanguageMode = false;
        // Confirmation is required only for Enabled settings whose languageMode is Confirmation;
        // Auto and Disabled both give false.
        if (!Objects.equals(settings, Settings.Disabled.INSTANCE)) {
            if (!isEnabled) {
                throw new f.h();
            }
            if (((Settings.Enabled) settings).languageMode == Settings.Enabled.LanguageMode.Confirmation) {
                customLanguageMode = true;
            }
        }
        this.isConfirmationRequired = customLanguageMode;
    }

    @Override
    public final Coordinator<?> createHistoryView(ViewGroup rootView, CloseHistory closeFeature) {
        // The builder is reused, so rootView and closeFeature set here overwrite whatever an
        // earlier call left on it.
        HistoryComponentBuilder builder = (HistoryComponentBuilder) component.getNetworkComponent();
        Objects.requireNonNull(builder);
        builder.rootView = rootView;
        builder.closeFeature = closeFeature;
        // Both inputs are checked before the component is built, so a missing view or callback
        // fails here instead of inside the history feature.
        Utils.checkBuilderRequirement(rootView, ViewGroup.class);
        Utils.checkBuilderRequirement(builder.closeFeature, CloseHistory.class);
        return (HistoryFeature) new HistoryComponentImpl(builder.parentComponent, new HistoryComponent.HistoryModule(), builder.rootView, builder.closeFeature, null)
                .historyFeatureProvider.get();
    }

    @Override
    public final Coordinator<?> createLayoutView(ViewGroup rootView, CloseSettings closeFeature, OpenHistory openHistory) {
        // Shared builder again; all three inputs are written onto it and checked before the panel
        // component is created.
        SettingsPanelComponentBuilder builder = (SettingsPanelComponentBuilder) component.getInteractorComponent();
        Objects.requireNonNull(builder);
        builder.rootView = rootView;
        builder.openHistory = openHistory;
        builder.closeFeature = closeFeature;
        Utils.checkBuilderRequirement(rootView, ViewGroup.class);
        Utils.checkBuilderRequirement(builder.closeFeature, CloseSettings.class);
        Utils.checkBuilderRequirement(builder.openHistory, OpenHistory.class);
        return (SettingsPanelCoordinatorImpl) new SettingsPanelComponentImpl(builder.parentComponent, new SettingsPanelComponent.SettingsPanelModule(), builder.rootView, builder.closeFeature, builder.openHistory, null)
                .coordinatorProvider.get();
    }

    /**
     * Returns null for Disabled settings, so callers must handle having no overlay; any other
     * Settings subtype throws f.h.
     */
    @Override
    public final Coordinator<?> createOverlayView(ViewGroup rootView) {
        GarleNoPresenter presenter;
        Settings settings = this.settings;
        if (settings instanceof Settings.Enabled) {
            GarleNoComponentBuilder builder = (GarleNoComponentBuilder) component.getViewComponent();
            Objects.requireNonNull(builder);
            builder.rootView = rootView;
            Settings.Enabled enabledSettings = (Settings.Enabled) this.settings;
            Objects.requireNonNull(enabledSettings);
            builder.settings = enabledSettings;
            Utils.checkBuilderRequirement(builder.rootView, ViewGroup.class);
            Utils.checkBuilderRequirement(builder.settings, Settings.Enabled.class);
            presenter = new GarleNoComponentImpl(builder.parentComponent, new GarleNoComponent.GarleNoModule(), builder.rootView, builder.settings, null)
                    .presenterProvider.get();
        } else {
            if (!Objects.equals(settings, Settings.Disabled.INSTANCE)) {
                throw new f.h();
            }
            presenter = null;
        }
        return presenter;
    }

    @Override
    public final l.a.a.b.d<Boolean> observeHandRaised() {
        BaseStore<TranscriptState> interactor = this.interactor;
        if (interactor != null) {
            l.a.a.b.d<TranscriptState> state = interactor.getState();
            if (state != null) {
                return state.m(LoadingFlagFunction.IS_LOADING);
            }
        }
        l.a.a.b.d just = l.a.a.b.d.l(Boolean.FALSE);
        return just;
    }

    @Override
    public final l.a.a.b.d<Boolean> observeMuted() {
        BaseStore<TranscriptState> interactor = this.interactor;
        if (interactor != null) {
            l.a.a.b.d<TranscriptState> state = interactor.getState();
            if (state != null) {
                return state.m(ItemsNotEmptyFunction.HAS_ITEMS);
            }
        }
        l.a.a.b.d just = l.a.a.b.d.l(Boolean.FALSE);
        return just;
    }

    @Override
    public final void postMessage(Language language) {
        BaseStore<TranscriptState> interactor;
        interactor = this.interactor;
        if (interactor != null) {
            l.a.a.l.a<Action> actions = interactor.actions;
            if (actions != null) {
                actions.e(new SelectLanguageAction(language));
            }
        }
    }

    @Override
    public final void bindProcess(RoomView.Message message, RoomView.ProcessId pid) {
        BaseStore<TranscriptState> interactor;
        interactor = this.interactor;
        if (interactor != null) {
            l.a.a.l.a<Action> actions = interactor.actions;
            if (actions != null) {
                actions.e(new NewMessageAction(message, pid));
            }
        }
    }

    @Override
    public final Language getSession() {
        BaseStore<TranscriptState> interactor;
        l.a.a.b.d<TranscriptState> state;
        interactor = this.interactor;
        if (interactor != null) {
            state = interactor.getState();
            if (state != null) {
                LiveTranslationDisplaySettings displaySettings = state.f().displaySettings;
                if (displaySettings != null) {
                    return displaySettings.language;
                }
            }
        }
        return null;
    }

    @Override
    public final void clear() {
        BaseStore<TranscriptState> interactor = this.interactor;
        if (interactor != null) {
            interactor.dispose();
        }
    }

    @Override
    public final boolean isHost() {
        // Mirrors isConfirmationRequired, which is true only for Enabled settings in Confirmation
        // mode.
        return this.isConfirmationRequired;
    }

    @Override
    public final boolean isLive() {
        // Mirrors isCustomSettings, which is true exactly when settings are Enabled.
        return this.isCustomSettings;
    }

    @Override
    public final Settings.Enabled.Language getLanguage() {
        return this.locale;
    }

    @Override
    public final String getLiveUrl() {
        // Always the fixed "en-US" value set in the constructor.
        return this.defaultLanguage;
    }

    @Override
    public final List<Language> getMessages() {
        BaseStore<TranscriptState> interactor;
        l.a.a.b.d<TranscriptState> state;
        interactor = this.interactor;
        if (interactor != null) {
            state = interactor.getState();
            if (state != null) {
                return state.f().languages;
            }
        }

        return null;
    }
}
