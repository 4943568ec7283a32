/*
 * Base for a store whose state stream is built lazily. On first access, the subclass's
 * createReducer block fills a ReducerBuilder. The builder is wrapped in a ReducerFunction and
 * handed to a Checks together with the first initial state, the action subject and the hook
 * reducer. The Checks' state stream is then cached. Callers push actions into actions() and read
 * getState(); dispose() releases the disposables and the Checks' action stream.
 */
package app.reducer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.internal.operators.observable.ObservableElementAtSingle;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;
import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.LazyKt;

public abstract class BaseStore<S> implements Store<S> {

    public final Observable<S> initialState;
    public final CompositeDisposable disposables;
    public final PublishSubject<Action> viewActions;
    /**
     * Receives the old state, old effect, action, new state and new effect of each transition, in
     * the order StateTransitionFunction passes them; here it is always the no-op
     * DefaultHookReducer.
     */
    public final Function5<S, EffectSource, Action, S, EffectSource, Unit> hookReducer;
    public final Lazy<Checks<S>> reducerLazy;
    public final Lazy<Observable<S>> stateLazy;

    /**
     * Returns a block that registers this store's reducers on the builder it is given. It runs
     * once, inside the lazy factory rather than the constructor, so subclass fields are already
     * set when it runs.
     */
    public abstract Function1<ReducerBuilder<S>, Unit> createReducer();


    public BaseStore(Observable<S> initialObservable){
        Intrinsics.checkNotNullParameter(initialObservable, "initialObservable");
        this.initialState = initialObservable;
        this.disposables = new CompositeDisposable();
        PublishSubject<Action> subject = PublishSubject.create();
        Intrinsics.checkNotNullExpressionValue(subject, "PublishSubject.create()");
        this.viewActions = subject;
        this.hookReducer = DefaultHookReducer.INSTANCE;
        final class InitialStateFactory extends Lambda<Checks<S>> implements Function0<Checks<S>>{
            InitialStateFactory() {
                super(0);
            }

            @Override
            public Checks<S> invoke() {
                Observable<S> initialState = BaseStore.this.initialState;
                PublishSubject<Action> viewActions = BaseStore.this.viewActions;
                ReducerBuilder<S> sReducerBuilder = new ReducerBuilder<>();
                createReducer().invoke(sReducerBuilder);
                ReducerFunction<S> reducer = new ReducerFunction<>(sReducerBuilder);
                Function5<S, EffectSource, Action, S, EffectSource, Unit> hookReducer = BaseStore.this.hookReducer;
                Intrinsics.checkNotNullParameter(initialState, "initialState");
                Intrinsics.checkNotNullParameter(viewActions, "viewActions");
                Intrinsics.checkNotNullParameter(reducer, "reducer");
                Intrinsics.checkNotNullParameter(hookReducer, "hookReducer");
                // This is elementAt(0) without a default, the same as firstOrError: only the first
                // initial state is used, and an initial stream that completes empty yields an
                // error.
                Single<S> firstState = new ObservableElementAtSingle<>(initialState, 0L, null);
                Intrinsics.checkNotNullExpressionValue(firstState, "initialState.firstOrError()");
                return new Checks<>(firstState, viewActions, reducer, hookReducer, true);
            }
        }

        // Kotlin's default lazy is synchronized, so the reducer is built at most once even if
        // several threads read the state first at the same time.
        this.reducerLazy = LazyKt.lazy(new InitialStateFactory());

        final class StateFactory extends Lambda<Observable<S>> implements Function0<Observable<S>> {
            StateFactory() {
                super(0);
            }

            @Override
            public Observable<S> invoke() {
                // Reading the state forces reducerLazy, so the first getState call is what runs
                // createReducer.
                return reducerLazy.getValue().state;
            }
        }

        this.stateLazy = LazyKt.lazy(new StateFactory());
    }

    @Override
    public Subject<Action> actions() {
        return viewActions;
    }

    @Override
    public Observable<S> getState() {
        return stateLazy.getValue();
    }

    /**
     * Disposing also forces reducerLazy, so a store whose state was never read still builds its
     * reducer here before the Checks' action stream is disposed.
     */
    public void dispose(){
        disposables.dispose();
        this.reducerLazy.getValue().viewActions.dispose();
    }
}
