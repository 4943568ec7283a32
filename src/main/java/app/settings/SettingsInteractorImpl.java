/*
 * Implements the settings state holder as a reducer loop. Actions arrive through a PublishSubject,
 * and the reducer maps the current state and action to a next state plus an effect. Checks is
 * built from the initial Loading state, that subject and the reducer, and its state stream is
 * exposed through getState. A Load action yields Loading and a FetchSettings effect; when its
 * FetchSuccess or FetchFailure reaches the reducer, it becomes Ready or Failure. clear disposes
 * the viewActions of Checks.
 */
package app.settings;

import app.annotation2.AnnotationProvider;
import app.reducer.Action;
import app.reducer.EffectSource;
import app.reducer.NeverEffect;
import app.reducer.Checks;

import kotlin.Pair;
import kotlin.jvm.functions.Function3;

import java.util.List;
import java.util.Objects;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

public final class SettingsInteractorImpl implements SettingsInteractor {
    public final AnnotationProvider repository;
    public final Subject<Action> actionSubject;
    public final Function3<Checks<State>, Pair<? extends State, ? extends EffectSource>, Action, Pair<State, EffectSource>> reducer;
    public final Checks<State> state;
    public final Observable<State> stateObservable;

    public SettingsInteractorImpl(AnnotationProvider repository) {
        this.repository = repository;
        // A PublishSubject keeps no past items, so actions sent before it has a subscriber are
        // lost.
        actionSubject = PublishSubject.create();
        // Derives the next state from the action; only Load starts a fetch, other actions run no effect.
        reducer = (store, stateAndEffect, action) -> {
            // Starting from the current state means an action the reducer does not recognise
            // leaves the state unchanged.
            State nextState = stateAndEffect.getFirst();
            if (Objects.equals(action, Load.INSTANCE)) {
                nextState = State.Loading.INSTANCE;
            } else if (action instanceof FetchSuccess) {
                // A FetchSuccess replaces the current state with Ready even if no Load came before
                // it.
                nextState = new State.Ready(((FetchSuccess) action).settings);
            } else if (action instanceof FetchFailure) {
                nextState = new State.Failure(((FetchFailure) action).throwable);
            }
            // A fresh FetchSettings is built for every Load, and each one reads the repository
            // captured in the constructor.
            EffectSource effect = Objects.equals(action, Load.INSTANCE)
                    ? new FetchSettings(this.repository)
                    : NeverEffect.INSTANCE;
            return new Pair<>(nextState, effect);
        };
        // The initial state is Loading even though this class creates a FetchSettings effect only
        // in response to a Load action.
        Single<State> initialState = Single.just(State.Loading.INSTANCE);
        state = new Checks<>(initialState, actionSubject, reducer, null, false, 24);
        // The stream is read once here, so getState hands every caller the same Observable.
        stateObservable = state.getState();
    }

    @Override
    public Observable<State> getState() {
        return stateObservable;
    }

    @Override
    public Observer<Action> actions() {
        return actionSubject;
    }

    @Override
    public void clear() {
        state.viewActions.dispose();
    }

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
