/*
 * Implements RoomView for live translation. It keeps the room's Settings, derives the flags and
 * language its getters return, and builds the history, settings-panel and overlay coordinators
 * from the component's builders. It also forwards user input to a BaseStore<TranscriptState> as
 * actions. The store exists only when the settings are Settings.Enabled; with Disabled it stays
 * null and every store-backed method falls back to false, null or a no-op. State queries either
 * map the store's state Observable or block for its first value.
 */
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
import app.room.RoomComponent.GarleNoBuilderImpl;
import app.room.RoomComponent.GarleNoComponentImpl;
import app.room.RoomComponent.HistoryBuilderImpl;
import app.room.RoomComponent.HistoryComponentImpl;
import app.room.RoomComponent.SettingsPanelBuilderImpl;
import app.room.RoomComponent.SettingsPanelComponentImpl;

import dagger.internal.Preconditions;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;
import java.util.Objects;

import javax.inject.Provider;

import kotlin.NoWhenBranchMatchedException;

public final class TranslationFeature implements RoomView {
    /**
     * Null for disabled rooms; every method null-checks it before use.
     */
    public final BaseStore<TranscriptState> interactor;
    public final TranslationComponent component;
    /**
     * Always "en-US"; getLiveUrl returns it.
     */
    public final String defaultLanguage;
    /**
     * True exactly when the settings are Settings.Enabled; returned by isLive.
     */
    public final boolean isCustomSettings;
    public final Settings.Enabled.LanguageISO6391 locale;
    /**
     * True only for Enabled settings whose language mode is Confirmation; returned by isHost.
     */
    public final boolean isConfirmationRequired;
    public final Settings settings;

    /**
     * Settings must be Settings.Disabled.INSTANCE or a Settings.Enabled. Any other subtype, and
     * also null, ends in NoWhenBranchMatchedException, though by then the empty action has already
     * been posted.
     */
    public TranslationFeature(Provider<BaseStore<TranscriptState>> interactorProvider, Settings settings, TranslationComponent translationComponent) {
        this.settings = settings;
        this.component = translationComponent;
        boolean isEnabled = settings instanceof Settings.Enabled;
        Settings.Enabled.LanguageISO6391 language = null;
        // The provider is only called for enabled settings, so a disabled room never creates a
        // store.
        this.interactor = isEnabled ? interactorProvider.get() : null;

        // Sends an empty action to the interactor on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // The field is read when the runnable runs, not when it is posted; a null store or
            // action subject makes it a no-op.
            @Override
            public final void run() {
                BaseStore<TranscriptState> interactor = TranslationFeature.this.interactor;
                if (interactor != null) {
                    PublishSubject<Action> actions = interactor.viewActions;
                    if (actions != null) {
                        actions.onNext(EmptyAction.INSTANCE);
                    }
                }
            }
        });

        List<Language> supportedLanguages = SupportedLanguages.LANGUAGES;
        this.defaultLanguage = "en-US";
        this.isCustomSettings = isEnabled;
        // Same Disabled/Enabled split as below: Disabled leaves locale null, Enabled reads its
        // language, and anything else throws NoWhenBranchMatchedException.
        if (!Objects.equals(settings, Settings.Disabled.INSTANCE)) {
            if (!isEnabled) {
                throw new NoWhenBranchMatchedException();
            }
            language = ((Settings.Enabled) settings).language;
        }
        this.locale = language;
        boolean customLanguageMode = false;
        if (!Objects.equals(settings, Settings.Disabled.INSTANCE)) {
            if (!isEnabled) {
                throw new NoWhenBranchMatchedException();
            }
            // For example Enabled with LanguageMode.Auto leaves this false, and Confirmation sets
            // it true.
            if (((Settings.Enabled) settings).languageMode == Settings.Enabled.LanguageMode.Confirmation) {
                customLanguageMode = true;
            }
        }
        this.isConfirmationRequired = customLanguageMode;
    }

    @Override
    public final Coordinator<?> createPanelView(ViewGroup rootView, CloseHistory closeFeature) {
        // Each call casts the component's builder to HistoryBuilderImpl, fills it, and builds a
        // new HistoryComponentImpl whose feature is returned; the cast throws ClassCastException
        // for any other builder type.
        HistoryBuilderImpl builder = (HistoryBuilderImpl) component.getNetworkComponent();
        Objects.requireNonNull(builder);
        builder.viewGroup = rootView;
        builder.closeHistory = closeFeature;
        // checkBuilderRequirement throws IllegalStateException when a required value is null, so a
        // null rootView or closeFeature fails here before any component is built.
        Preconditions.checkBuilderRequirement(rootView, ViewGroup.class);
        Preconditions.checkBuilderRequirement(builder.closeHistory, CloseHistory.class);
        return (HistoryFeature) new HistoryComponentImpl(builder.roomComponent, new HistoryComponent.Dependencies(), builder.viewGroup, builder.closeHistory)
                .feature.get();
    }

    @Override
    public final Coordinator<?> createLayoutView(ViewGroup rootView, CloseSettings closeFeature, OpenHistory openHistory) {
        // Same pattern as createPanelView with three required values: the root view, the close
        // callback and the open-history callback, each checked before a new
        // SettingsPanelComponentImpl is built.
        SettingsPanelBuilderImpl builder = (SettingsPanelBuilderImpl) component.getInteractorComponent();
        Objects.requireNonNull(builder);
        builder.viewGroup = rootView;
        builder.openHistory = openHistory;
        builder.closeSettings = closeFeature;
        Preconditions.checkBuilderRequirement(rootView, ViewGroup.class);
        Preconditions.checkBuilderRequirement(builder.closeSettings, CloseSettings.class);
        Preconditions.checkBuilderRequirement(builder.openHistory, OpenHistory.class);
        return (SettingsPanelCoordinatorImpl) new SettingsPanelComponentImpl(builder.roomComponent, new SettingsPanelComponent.Module(), builder.viewGroup, builder.closeSettings, builder.openHistory)
                .coordinator.get();
    }

    /**
     * Returns null for Disabled settings, so callers must handle having no overlay; any other
     * Settings subtype throws NoWhenBranchMatchedException.
     */
    @Override
    public final Coordinator<?> createOverlayView(ViewGroup rootView) {
        GarleNoPresenter presenter;
        Settings settings = this.settings;
        if (settings instanceof Settings.Enabled) {
            GarleNoBuilderImpl builder = (GarleNoBuilderImpl) component.getViewComponent();
            Objects.requireNonNull(builder);
            builder.viewGroup = rootView;
            // The builder receives the settings given to the constructor, so the overlay always
            // reflects them; a new GarleNoComponentImpl is built on each call.
            Settings.Enabled enabledSettings = (Settings.Enabled) this.settings;
            Objects.requireNonNull(enabledSettings);
            builder.settings = enabledSettings;
            Preconditions.checkBuilderRequirement(builder.viewGroup, ViewGroup.class);
            Preconditions.checkBuilderRequirement(builder.settings, Settings.Enabled.class);
            presenter = new GarleNoComponentImpl(builder.roomComponent, new GarleNoComponent.GarleNoModule(), builder.viewGroup, builder.settings)
                    .presenter.get();
        } else {
            if (!Objects.equals(settings, Settings.Disabled.INSTANCE)) {
                throw new NoWhenBranchMatchedException();
            }
            presenter = null;
        }
        return presenter;
    }

    @Override
    public final Observable<Boolean> observeHandRaised() {
        BaseStore<TranscriptState> interactor = this.interactor;
        if (interactor != null) {
            Observable<TranscriptState> state = interactor.getState();
            if (state != null) {
                return state.map(LoadingFlagFunction.IS_LOADING);
            }
        }
        return Observable.just(Boolean.FALSE);
    }

    @Override
    public final Observable<Boolean> observeMuted() {
        BaseStore<TranscriptState> interactor = this.interactor;
        if (interactor != null) {
            Observable<TranscriptState> state = interactor.getState();
            if (state != null) {
                return state.map(ItemsNotEmptyFunction.HAS_ITEMS);
            }
        }
        return Observable.just(Boolean.FALSE);
    }

    @Override
    public final void postMessage(Language language) {
        BaseStore<TranscriptState> interactor;
        interactor = this.interactor;
        if (interactor != null) {
            PublishSubject<Action> actions = interactor.viewActions;
            if (actions != null) {
                actions.onNext(new SelectLanguageAction(language));
            }
        }
    }

    @Override
    public final void bindProcess(RoomView.Message message, RoomView.Pid pid) {
        BaseStore<TranscriptState> interactor;
        interactor = this.interactor;
        if (interactor != null) {
            PublishSubject<Action> actions = interactor.viewActions;
            if (actions != null) {
                actions.onNext(new NewMessageAction(message, pid));
            }
        }
    }

    @Override
    public final Language getSession() {
        BaseStore<TranscriptState> interactor;
        Observable<TranscriptState> state;
        interactor = this.interactor;
        if (interactor != null) {
            state = interactor.getState();
            if (state != null) {
                LiveTranslationDisplaySettings displaySettings = state.blockingFirst().displaySettings;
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
        return this.isConfirmationRequired;
    }

    @Override
    public final boolean isLive() {
        return this.isCustomSettings;
    }

    @Override
    public final Settings.Enabled.LanguageISO6391 getLanguage() {
        return this.locale;
    }

    @Override
    public final String getLiveUrl() {
        return this.defaultLanguage;
    }

    @Override
    public final List<Language> getMessages() {
        BaseStore<TranscriptState> interactor;
        Observable<TranscriptState> state;
        interactor = this.interactor;
        if (interactor != null) {
            state = interactor.getState();
            if (state != null) {
                return state.blockingFirst().languages;
            }
        }

        return null;
    }
}
