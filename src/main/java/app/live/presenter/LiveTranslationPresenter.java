package app.live.presenter;

import app.call.AppContext;
import app.reducer.Action;
import app.reducer.BaseStore;
import app.reducer.ReducerBuilder;
import app.reducer.Store;
import app.live.model.FontSizeControls;
import app.live.model.Language;
import app.live.model.Lifecycle;
import app.live.model.Settings;
import app.live.model.TranscriptState;
import app.quality.rules.ViewUtilsKt;

import f.q_2;
import f.w.b.l_2;
import f.w.c.j_2;
import f.w.c.k_2;
import f.w.c.u;

import l.a.a.b.d;
import l.a.a.b.e_2;

/**
 * Presenter for the live translation settings panel. Its state is derived from the transcript
 * state, and user actions are forwarded to the lifecycle and font size controls.
 */
public final class LiveTranslationPresenter extends BaseStore<SettingsPanelState> {
    /**
     * One binder instance is built per presenter and returned from createReducer, so every call
     * registers the same handlers.
     */
    public final l_2<ReducerBuilder<SettingsPanelState>, q_2> eventBinder = new EventBinder();
    public final Lifecycle startStopTranslation;
    public final FontSizeControls textSizeSelector;

    public LiveTranslationPresenter(
            Store<TranscriptState> featureInteractor,
            SettingsPanelCoordinator coordinator,
            Lifecycle startStopTranslation,
            FontSizeControls textSizeSelector) {
        // The initial panel state is mapped once from the current transcript state. Later changes
        // arrive only as UpdateState actions built below.
        super(featureInteractor.getState().m(ViewStateMapper.INSTANCE));

        this.startStopTranslation = startStopTranslation;
        this.textSizeSelector = textSizeSelector;

        // Each of the four fields is extracted from its own stream of the transcript state, in the
        // same order StateCombiner reads its arguments.
        d fontSizeUpdates = featureInteractor
                .getState()
                .m(FontSizeMapper.INSTANCE);
        d showUpdates = featureInteractor
                .getState()
                .m(ShowMapper.INSTANCE);
        d languageUpdates = featureInteractor
                .getState()
                .m(LanguageMapper.INSTANCE);
        d transcriptHistoryUpdates = featureInteractor
                .getState()
                .m(TranscriptHistoryMapper.INSTANCE);

        StateCombiner combineLatest = new StateCombiner();

        // The array order (font size, show, language, history) must match StateCombiner's t1..t4
        // casts. Reordering them causes a ClassCastException at runtime.
        d updateState = d.g(
                new e_2[]{fontSizeUpdates, showUpdates, languageUpdates, transcriptHistoryUpdates},
                new l.a.a.f.b.a.b<>(combineLatest), l.a.a.b.b.a);

        // Combined UpdateState values are relayed into viewActions. The subscription is added to
        // disposables so it ends with the store.
        AppContext.addTo(ViewUtilsKt.relay(updateState, this.viewActions), this.disposables);
    }

    @Override
    public l_2<ReducerBuilder<SettingsPanelState>, q_2> createReducer() {
        return this.eventBinder;
    }

    /**
     * Registers one reducer for UpdateState and one side-effect command per panel action.
     */
    private final class EventBinder
            extends k_2
            implements l_2<ReducerBuilder<SettingsPanelState>, q_2> {
        public EventBinder() {
            super(1);
        }

        @Override
        public final q_2 g(ReducerBuilder<SettingsPanelState> $receiver) {
            j_2.e($receiver, "$receiver");
            // UpdateState is the only action here that changes the panel state. All the others
            // only run commands.
            $receiver.reduceState(u.a(UpdateState.class), UpdateReducer.INSTANCE);
            $receiver.executeSimpleCommand(
                    u.a(CloseAction.class),
                    createCommand(0, this));
            $receiver.executeSimpleCommand(
                    u.a(TranslationEnabled.class),
                    createCommand(1, this));
            $receiver.executeSimpleCommand(
                    u.a(TranslationDisabled.class),
                    createCommand(2, this));
            $receiver.executeSimpleCommand(
                    u.a(SmallSizeSelected.class),
                    createCommand(3, this));
            $receiver.executeSimpleCommand(
                    u.a(MediumSizeSelected.class),
                    createCommand(4, this));
            $receiver.executeSimpleCommand(
                    u.a(LargeSizeSelected.class),
                    createCommand(5, this));
            $receiver.executeSimpleCommand(
                    u.a(ShowHistory.class),
                    createCommand(6, this));
            return q_2.a;
        }

        /**
         * typeId selects the command. Each id from 0 to 6 must match its registration in g above.
         */
        private final l_2 createCommand(int typeId, Object owner) {
            switch (typeId) {
                case 0:
                    // CloseAction is re-emitted unchanged on viewActions so that observers of the
                    // view can react to it.
                    return new l_2<Action, q_2>() {
                        @Override
                        public final q_2 g(Action it) {
                            j_2.e(it, "it");
                            viewActions.onNext(it);
                            return q_2.a;
                        }
                    };
                case 1:
                    return new l_2<Action, q_2>() {
                        @Override
                        public final q_2 g(Action it) {
                            j_2.e(it, "it");
                            startStopTranslation.enable();
                            return q_2.a;
                        }
                    };
                case 2:
                    return new l_2<Action, q_2>() {
                        @Override
                        public final q_2 g(Action it) {
                            j_2.e(it, "it");
                            startStopTranslation.disable();
                            return q_2.a;
                        }
                    };
                case 3:
                    return new l_2<Action, q_2>() {
                        @Override
                        public final q_2 g(Action it) {
                            j_2.e(it, "it");
                            textSizeSelector.onSmallSelected();
                            return q_2.a;
                        }
                    };
                case 4:
                    return new l_2<Action, q_2>() {
                        @Override
                        public final q_2 g(Action it) {
                            j_2.e(it, "it");
                            textSizeSelector.onMediumSelected();
                            return q_2.a;
                        }
                    };
                case 5:
                    return new l_2<Action, q_2>() {
                        @Override
                        public final q_2 g(Action it) {
                            j_2.e(it, "it");
                            textSizeSelector.onLargeSelected();
                            return q_2.a;
                        }
                    };
                // ShowHistory does not change state. It emits a new CloseAction instead.
                case 6:
                    return new l_2<Action, q_2>() {
                        @Override
                        public final q_2 g(Action it) {
                            j_2.e(it, "it");
                            viewActions.onNext(new CloseAction());
                            return q_2.a;
                        }
                    };
            }
            // Reached only for a typeId outside 0..6. It then throws a NullPointerException.
            throw null;
        }
    }

    /**
     * Action carrying the latest combined display settings. fontSize and transcriptHistory must be
     * non-null. language may be null.
     */
    public static final class UpdateState
            implements Action {
        public final Settings.Enabled.FontSize fontSize;
        public final boolean show;
        public final Language language;
        public final Settings.Enabled.TranscriptHistory transcriptHistory;

        public UpdateState(Settings.Enabled.FontSize fontSize, boolean show, Language language, Settings.Enabled.TranscriptHistory transcriptHistory) {
            j_2.e(fontSize, "fontSize");
            j_2.e(transcriptHistory, "transcriptHistory");
            this.fontSize = fontSize;
            this.show = show;
            this.language = language;
            this.transcriptHistory = transcriptHistory;
        }

        @Override
        public boolean equals(Object $receiver) {
            if (this != $receiver) {
                if ($receiver instanceof UpdateState) {
                    UpdateState updateState = (UpdateState) $receiver;
                    if (j_2.a(fontSize, updateState.fontSize)) {
                        if (show == updateState.show) {
                            if (j_2.a(language, updateState.language)) {
                                if (j_2.a(transcriptHistory, updateState.transcriptHistory)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            Settings.Enabled.FontSize fontSize = this.fontSize;
            // Hash combines the fields in declaration order with multiplier 31. show adds 1 or 0.
            int hashCode = (fontSize != null ? fontSize.hashCode() : 0) * 31;
            boolean show = this.show;
            int showInt = show ? 1 : 0;
            hashCode = (hashCode + showInt) * 31;
            Language language = this.language;
            hashCode = (hashCode + (language != null ? language.hashCode() : 0)) * 31;
            Settings.Enabled.TranscriptHistory transcriptHistory = this.transcriptHistory;
            return hashCode + (transcriptHistory != null ? transcriptHistory.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "UpdateState(fontSize=" +
                    fontSize +
                    ", show=" +
                    show +
                    ", language=" +
                    language +
                    ", transcriptHistory=" +
                    transcriptHistory +
                    ")";
        }
    }
}
