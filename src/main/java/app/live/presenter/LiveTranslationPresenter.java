/*
 * Drives the live translation settings panel from the transcript feature's state. The base store's
 * state source maps each feature state to a SettingsPanelState. Separately, four per-field streams
 * (font size, show flag, language, transcript history) are merged into UpdateState actions and
 * relayed into viewActions. The reducer registered for UpdateState builds the next panel state
 * from such an action. Each other registered action type is bound to a command on the coordinator,
 * the lifecycle or the font size controls.
 */
package app.live.presenter;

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

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.internal.functions.Functions;

/**
 * Presenter for the live translation settings panel. Its state is derived from the transcript
 * state, and user actions are forwarded to the lifecycle, the font size controls and the panel
 * coordinator.
 */
public final class LiveTranslationPresenter extends BaseStore<SettingsPanelState> {
    /**
     * Created once per presenter, so createReducer hands back the same binder on every call.
     */
    public final Function1<ReducerBuilder<SettingsPanelState>, Unit> eventBinder = new EventBinder();
    /**
     * Receives the close and open-history requests from the panel commands.
     */
    public final SettingsPanelCoordinator coordinator;
    /**
     * Started by TranslationEnabled and stopped by TranslationDisabled.
     */
    public final Lifecycle startStopTranslation;
    /**
     * Receives the small, medium and large font size choices.
     */
    public final FontSizeControls textSizeSelector;

    public LiveTranslationPresenter(
            Store<TranscriptState> featureInteractor,
            SettingsPanelCoordinator coordinator,
            Lifecycle startStopTranslation,
            FontSizeControls textSizeSelector) {
        // Each feature state maps to a SettingsPanelState that copies all four display fields.
        // This becomes the store's state source.
        super(featureInteractor.getState().map(ViewStateMapper.INSTANCE));

        this.coordinator = coordinator;
        this.startStopTranslation = startStopTranslation;
        this.textSizeSelector = textSizeSelector;

        // Each of the four streams maps every feature state to one field. combineLatest needs one
        // source per UpdateState argument, in the order StateCombiner reads them.
        Observable fontSizeUpdates = featureInteractor
                .getState()
                .map(FontSizeMapper.INSTANCE);
        Observable showUpdates = featureInteractor
                .getState()
                .map(ShowMapper.INSTANCE);
        Observable languageUpdates = featureInteractor
                .getState()
                .map(LanguageMapper.INSTANCE);
        Observable transcriptHistoryUpdates = featureInteractor
                .getState()
                .map(TranscriptHistoryMapper.INSTANCE);

        StateCombiner combineLatest = new StateCombiner();

        // combineLatestArray emits nothing until all four sources have emitted once. After that it
        // emits a new UpdateState whenever any source emits, built from the latest value of each.
        // Since each feature state reaches all four maps, one state change can produce up to four
        // UpdateState actions. Flowable.bufferSize() sets the size of the internal queue.
        Observable updateState = Observable.combineLatestArray(
                new ObservableSource[]{fontSizeUpdates, showUpdates, languageUpdates, transcriptHistoryUpdates},
                Functions.toFunction(combineLatest), Flowable.bufferSize());

        // relay links the combined stream to viewActions. Keeping what relay returns in
        // disposables ties its lifetime to that collection.
        this.disposables.add(ViewUtilsKt.relay(updateState, this.viewActions));
    }

    /**
     * Returns the binder that registers the UpdateState reducer and the commands below on this
     * store's ReducerBuilder.
     */
    @Override
    public Function1<ReducerBuilder<SettingsPanelState>, Unit> createReducer() {
        return this.eventBinder;
    }

    /**
     * Registers how each action type is handled. UpdateState goes through UpdateReducer, and each
     * of the seven other action types maps to a command built by createCommand.
     */
    private final class EventBinder
            extends Lambda<Unit>
            implements Function1<ReducerBuilder<SettingsPanelState>, Unit> {
        public EventBinder() {
            // Arity 1 matches the single ReducerBuilder argument of invoke.
            super(1);
        }

        @Override
        public final Unit invoke(ReducerBuilder<SettingsPanelState> $receiver) {
            Intrinsics.checkNotNullParameter($receiver, "$receiver");
            // UpdateState is the only type registered with reduceState here, and UpdateReducer
            // produces the next SettingsPanelState from it.
            $receiver.reduceState(Reflection.getOrCreateKotlinClass(UpdateState.class), UpdateReducer.INSTANCE);
            // The ids passed here must stay aligned with the switch cases in createCommand.
            // Otherwise an action would run another action's command.
            $receiver.executeSimpleCommand(
                    Reflection.getOrCreateKotlinClass(CloseAction.class),
                    createCommand(0, this));
            $receiver.executeSimpleCommand(
                    Reflection.getOrCreateKotlinClass(TranslationEnabled.class),
                    createCommand(1, this));
            $receiver.executeSimpleCommand(
                    Reflection.getOrCreateKotlinClass(TranslationDisabled.class),
                    createCommand(2, this));
            $receiver.executeSimpleCommand(
                    Reflection.getOrCreateKotlinClass(SmallSizeSelected.class),
                    createCommand(3, this));
            $receiver.executeSimpleCommand(
                    Reflection.getOrCreateKotlinClass(MediumSizeSelected.class),
                    createCommand(4, this));
            $receiver.executeSimpleCommand(
                    Reflection.getOrCreateKotlinClass(LargeSizeSelected.class),
                    createCommand(5, this));
            $receiver.executeSimpleCommand(
                    Reflection.getOrCreateKotlinClass(ShowHistory.class),
                    createCommand(6, this));
            return Unit.INSTANCE;
        }

        /**
         * typeId selects the command. Each id from 0 to 6 must match its registration in invoke
         * above.
         */
        private final Function0<Unit> createCommand(int typeId, Object owner) {
            switch (typeId) {
                case 0:
                    // CloseAction closes the panel through its coordinator.
                    return new Function0<Unit>() {
                        @Override
                        public final Unit invoke() {
                            coordinator.close();
                            return Unit.INSTANCE;
                        }
                    };
                // TranslationEnabled starts translation through the lifecycle.
                case 1:
                    return new Function0<Unit>() {
                        @Override
                        public final Unit invoke() {
                            startStopTranslation.start();
                            return Unit.INSTANCE;
                        }
                    };
                // TranslationDisabled stops translation through the lifecycle.
                case 2:
                    return new Function0<Unit>() {
                        @Override
                        public final Unit invoke() {
                            startStopTranslation.stop();
                            return Unit.INSTANCE;
                        }
                    };
                // Cases 3 to 5 set the small, medium and large font sizes for the matching
                // selection actions.
                case 3:
                    return new Function0<Unit>() {
                        @Override
                        public final Unit invoke() {
                            textSizeSelector.setFontSizeSmall();
                            return Unit.INSTANCE;
                        }
                    };
                case 4:
                    return new Function0<Unit>() {
                        @Override
                        public final Unit invoke() {
                            textSizeSelector.setFontSizeMedium();
                            return Unit.INSTANCE;
                        }
                    };
                case 5:
                    return new Function0<Unit>() {
                        @Override
                        public final Unit invoke() {
                            textSizeSelector.setFontSizeLarge();
                            return Unit.INSTANCE;
                        }
                    };
                // ShowHistory does not change state. It asks the coordinator to open the history.
                case 6:
                    return new Function0<Unit>() {
                        @Override
                        public final Unit invoke() {
                            coordinator.openHistory();
                            return Unit.INSTANCE;
                        }
                    };
            }
            // Only an id outside 0 to 6 reaches this line, and throwing null raises a
            // NullPointerException.
            throw null;
        }
    }

    /**
     * The action StateCombiner builds from the four latest display fields. Its arguments come in
     * the order font size, show, language, transcript history.
     */
    public static final class UpdateState
            implements Action {
        public final Settings.Enabled.FontSize fontSize;
        public final boolean show;
        public final Language language;
        public final Settings.Enabled.TranscriptHistory transcriptHistory;

        public UpdateState(Settings.Enabled.FontSize fontSize, boolean show, Language language, Settings.Enabled.TranscriptHistory transcriptHistory) {
            // Language may be null here, but font size and transcript history must not be.
            Intrinsics.checkNotNullParameter(fontSize, "fontSize");
            Intrinsics.checkNotNullParameter(transcriptHistory, "transcriptHistory");
            this.fontSize = fontSize;
            this.show = show;
            this.language = language;
            this.transcriptHistory = transcriptHistory;
        }

        @Override
        public boolean equals(Object $receiver) {
            // Two UpdateStates are equal when all four fields match, compared in constructor
            // order.
            if (this != $receiver) {
                if ($receiver instanceof UpdateState) {
                    UpdateState updateState = (UpdateState) $receiver;
                    if (Intrinsics.areEqual(fontSize, updateState.fontSize)) {
                        if (show == updateState.show) {
                            if (Intrinsics.areEqual(language, updateState.language)) {
                                if (Intrinsics.areEqual(transcriptHistory, updateState.transcriptHistory)) {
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
            // Fields are folded in constructor order, multiplying by 31 after each one. For
            // example, a font size hash of 1 with show true gives (31 + 1) * 31 before the
            // language is added.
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
            // Lists the four fields in constructor order.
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
