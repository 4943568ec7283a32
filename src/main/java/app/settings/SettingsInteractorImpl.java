package app.settings;

import app.annotation2.AnnotationProvider;
import app.reducer.Action;
import app.reducer.EffectSource;
import app.reducer.NeverEffect;
import app.reducer.Store;

import f.j_2;
import f.w.b.q_2;

import java.util.List;
import java.util.Objects;

import l.a.a.b.d;
import l.a.a.b.f_2;

/**
 * Settings state machine: actions flow through a subject into a store, whose reducer picks the
 * next state and the effect to run.
 */
public final class SettingsInteractorImpl implements SettingsInteractor {
    public final AnnotationProvider repository;
    public final l.a.a.l.b<Action> actionSubject;
    public final q_2<Store<State>, j_2<? extends State, ? extends EffectSource>, Action, j_2<State, EffectSource>> reducer;
    public final Store<State> state;
    public final d<State> stateObservable;

    public SettingsInteractorImpl(AnnotationProvider repository) {
        this.repository = repository;
        // The same subject receives actions from callers and the FetchSuccess or FetchFailure
        // actions that fetch effects produce.
        actionSubject = new l.a.a.l.a<>();
        // Derives the next state from the action; only Load starts a fetch, other actions run no effect.
        reducer = (store, stateAndEffect, action) -> {
            // Unknown actions keep the current state unchanged.
            State nextState = stateAndEffect.n;
            if (Objects.equals(action, Load.INSTANCE)) {
                nextState = State.Loading.INSTANCE;
            } else if (action instanceof FetchSuccess) {
                nextState = new State.Ready(((FetchSuccess) action).settings);
            } else if (action instanceof FetchFailure) {
                nextState = new State.Failure(((FetchFailure) action).throwable);
            }
            // Every Load issues a new fetch, so repeated Load actions each trigger another
            // repository call.
            EffectSource effect = Objects.equals(action, Load.INSTANCE)
                    ? new FetchSettings(this.repository)
                    : NeverEffect.INSTANCE;
            return new j_2<>(nextState, effect);
        };
        // The store starts in Loading before any action arrives.
        l.a.a.f.e.d.b<State> initialState = new l.a.a.f.e.d.b<>(State.Loading.INSTANCE);
        state = new Store<>(initialState, actionSubject, reducer, null, false, 24);
        stateObservable = state.stateObservable;
    }

    @Override
    public d<State> getState() {
        return stateObservable;
    }

    @Override
    public f_2<Action> actions() {
        return actionSubject;
    }

    @Override
    public void clear() {
        // Disposing the store's subscription stops state updates and any running effect; later
        // actions have no effect on state.
        state.disposable.d();
    }

    /**
     * Emitted by a finished fetch; the reducer turns it into a Ready state with the same list.
     */
    public static final class FetchSuccess implements Action {
        public final List<Setting> settings;

        public FetchSuccess(List<Setting> settings) {
            this.settings = settings;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof FetchSuccess) {
                    FetchSuccess other = (FetchSuccess) o;
                    if (Objects.equals(settings, other.settings)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return settings != null ? settings.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "FetchSettingsSuccess(settings=" + settings + ")";
        }
    }

    /**
     * Emitted when a fetch fails; the reducer turns it into a Failure state with the same
     * throwable.
     */
    public static final class FetchFailure implements Action {
        public final Throwable throwable;

        public FetchFailure(Throwable throwable) {
            this.throwable = throwable;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof FetchFailure) {
                    FetchFailure other = (FetchFailure) o;
                    if (Objects.equals(throwable, other.throwable)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return throwable != null ? throwable.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "FetchSettingsFailure(throwable=" + throwable + ")";
        }
    }
}
