/*
 * Redux-style store. Actions from the view and actions emitted by effects are merged and scanned
 * into (state, effect) pairs once initialState succeeds. A replay(1) connectable shares that
 * single scan between the public state stream and the effect runner, so each action is reduced
 * only once. Construction connects the loop at once, and disposing viewActions stops both the scan
 * and the effect subscriptions.
 */
package app.reducer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observables.ConnectableObservable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Intrinsics;

/**
 * The store engine: folds every action into a (state, effect) pair with the reducer, starting from
 * the initial state paired with NeverEffect, runs each new effect and feeds the action it emits
 * back into the loop. The loop starts at construction and runs until viewActions is disposed.
 */
public final class Checks<S> {

    /**
     * The reduced states; a new subscriber first gets the latest one.
     */
    public final Observable<S> state;

    /**
     * The connection of the action loop and of the running effects.
     */
    public final Disposable viewActions;

    /**
     * @param distinctStates when true, a state equal to the previous one is not emitted again.
     */
    public Checks(Single<S> initialState,
                  Observable<Action> actions,
                  Function3 reducer,
                  Function5 hookReducer,
                  boolean distinctStates) {
        // A null argument throws here at construction rather than later inside the stream.
        Intrinsics.checkNotNullParameter(initialState, "initialState");
        Intrinsics.checkNotNullParameter(actions, "actions");
        Intrinsics.checkNotNullParameter(reducer, "reducer");
        Intrinsics.checkNotNullParameter(hookReducer, "hookReducer");
        // Bundles what the StateTransitionFunction needs for each step.
        Holder holder = new Holder(reducer, this, hookReducer);
        // Effects may complete on any thread, so their actions go through a serialized subject.
        Subject<Action> effectActions = PublishSubject.<Action>create().toSerialized();

        // scan emits its seed first, so the initial state paired with NeverEffect is the first
        // pair. replay(1) then hands the latest pair to every later subscriber.
        ConnectableObservable<Pair<S, EffectSource>> transitions = initialState
                .flatMapObservable(initial -> Observable.merge(actions, effectActions)
                        .scan(new Pair<S, EffectSource>(initial, NeverEffect.INSTANCE),
                                new StateTransitionFunction<Pair<S, EffectSource>, Action, Pair<S, EffectSource>>(holder)))
                .replay(1);

        // Drops the effect. Subscribing to state does not start another scan, because the loop
        // already runs under connect.
        Observable<S> states = transitions.map(Pair::getFirst);
        // distinctUntilChanged compares states with equals.
        this.state = distinctStates ? states.distinctUntilChanged() : states;

        CompositeDisposable connection = new CompositeDisposable();
        // NeverEffect is skipped rather than subscribed, so pure state changes leave nothing
        // pending; a failing effect is dropped and the loop goes on. NextAction only marks a
        // finished command and is not reduced.
        connection.add(transitions
                .map(pair -> (EffectSource) pair.getSecond())
                .filter(effect -> effect != NeverEffect.INSTANCE)
                .flatMapMaybe(effect -> effect.effect().onErrorComplete())
                .filter(NoActionFilter.INSTANCE)
                .subscribe(new FunctionConsumer((Function1<Action, Unit>) action -> {
                    // The action goes back through effectActions into the same scan, so it is
                    // reduced like a view action and may start its own effect.
                    effectActions.onNext(action);
                    return Unit.INSTANCE;
                })));
        // connect comes after the effect subscriber is added, so the seed pair and every later
        // pair reach it. The returned disposable is kept so the upstream can be stopped.
        connection.add(transitions.connect());
        this.viewActions = connection;
    }

    /**
     * Each set bit of mask replaces the matching argument with its default: 8 the hook reducer
     * (DefaultHookReducer), 16 distinctStates (false).
     */
    public Checks(Single<S> initialState,
                  Observable<Action> actions,
                  Function3 reducer,
                  Function5 hookReducer,
                  boolean distinctStates,
                  int mask) {
        // Example: mask 24 (8 | 16) takes DefaultHookReducer and false whatever was passed, while
        // mask 0 keeps both arguments.
        this(initialState, actions, reducer,
                (mask & 8) != 0 ? DefaultHookReducer.INSTANCE : hookReducer,
                (mask & 16) != 0 ? false : distinctStates);
    }

    public Observable<S> getState() {
        return state;
    }

    /**
     * What one transition needs: the reducer, the store it runs for and the hook told of the
     * result.
     */
    public static final class Holder {
        public final Function3 reducer;
        public final Checks outer;
        public final Function5 hookReducer;

        public Holder(Function3 reducer, Checks outer, Function5 hookReducer) {
            this.reducer = reducer;
            this.outer = outer;
            this.hookReducer = hookReducer;
        }
    }
}
