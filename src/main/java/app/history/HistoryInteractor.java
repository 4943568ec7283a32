/*
 * Store for the history screen that mirrors the transcript store's history list. Its initial state
 * stream maps each TranscriptState to a HistoryState. A second mapping turns each TranscriptState
 * into an UpdateState action, which is handed together with the store's viewActions to a relay
 * helper. The rules set up by StoreConfigurator replace state on each UpdateState and run
 * CloseCallback on a HideAction.
 */
package app.history;

import app.live.model.Sentence;
import app.live.model.TranscriptState;
import app.quality.rules.ViewUtilsKt;
import app.reducer.Action;
import app.reducer.BaseStore;
import app.reducer.ReducerBuilder;
import app.reducer.Store;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;

import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class HistoryInteractor extends BaseStore<HistoryState> {

    public final Function1<ReducerBuilder<HistoryState>, Unit> storeConfigurator;

    public HistoryInteractor(Dismissible coordinator, Store<TranscriptState> featureInteractor) {
        // The state observable is built in a static helper because it is passed to the superclass
        // constructor before any instance fields exist.
        super(createStateObservable(featureInteractor));
        this.storeConfigurator = new StoreConfigurator(coordinator);
        Observable viewState = featureInteractor.getState().map(UpdateStateMapper.INSTANCE);
        // Keeps the subscription handle returned by relay in the inherited disposables container.
        disposables.add(ViewUtilsKt.relay(viewState, viewActions));
    }

    private static Observable createStateObservable(Store<TranscriptState> featureInteractor) {
        return featureInteractor.getState().map(StateMapper.INSTANCE);
    }

    @Override
    public Function1<ReducerBuilder<HistoryState>, Unit> createReducer() {
        // Returns the same configurator on every call, so the rules always come from one instance
        // holding the coordinator.
        return this.storeConfigurator;
    }

    public static final class StoreConfigurator extends Lambda<Unit> implements Function1<ReducerBuilder<HistoryState>, Unit> {

        public final Dismissible coordinator;

        public StoreConfigurator(Dismissible coordinator) {
            super(1);
            this.coordinator = coordinator;
        }

        @Override
        public Unit invoke(ReducerBuilder<HistoryState> builder) {
            // Rules are keyed by Kotlin class: UpdateState goes to StateReducer, and HideAction
            // goes to CloseCallback.
            builder.reduceState(Reflection.getOrCreateKotlinClass(UpdateState.class), StateReducer.INSTANCE);
            // CloseCallback receives this configurator and reads its coordinator only when
            // invoked.
            builder.executeSimpleCommand(Reflection.getOrCreateKotlinClass(HideAction.class), new CloseCallback(this));
            return Unit.INSTANCE;
        }
    }

    public static final class UpdateState implements Action {
        public final List<Sentence> sentences;

        public UpdateState(List<Sentence> sentences) {
            this.sentences = sentences;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o instanceof UpdateState && Objects.equals(this.sentences, ((UpdateState) o).sentences));
        }

        @Override
        public int hashCode() {
            List<Sentence> sentences = this.sentences;
            return sentences != null ? sentences.hashCode() : 0;
        }

        @Override
        public String toString() {
            return new StringBuilder("UpdateState(sentences=")
                    .append(this.sentences)
                    .append(")")
                    .toString();
        }
    }

    public static final class StateMapper<T, R> implements Function<TranscriptState, HistoryState> {

        public static final StateMapper INSTANCE = new StateMapper();

        @Override
        public HistoryState apply(TranscriptState state) {
            // Both mappers read the same history field, so the initial state and later UpdateState
            // actions carry the list from the same TranscriptState.
            return new HistoryState(state.history);
        }
    }

    public static final class UpdateStateMapper<T, R> implements Function<TranscriptState, UpdateState> {

        public static final UpdateStateMapper INSTANCE = new UpdateStateMapper();

        @Override
        public UpdateState apply(TranscriptState state) {
            return new UpdateState(state.history);
        }
    }
}
