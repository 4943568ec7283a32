/*
 * RxJava BiFunction that folds one action into the running state and effect pair, taking the
 * previous result first and the action second, as an accumulator does. It uses the reducer, outer
 * Checks and hook reducer held by a Checks.Holder.
 */
package app.reducer;

import io.reactivex.rxjava3.functions.BiFunction;
import kotlin.Pair;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

/**
 * Applies each action to the current state and effect through the reducer and reports the
 * transition to the hook reducer.
 */
public final class StateTransitionFunction<T1, T2, R> implements BiFunction {
    public final Checks.Holder owner;

    public StateTransitionFunction(Checks.Holder owner){
        this.owner = owner;
    }

    @Override
    public Object apply(Object o1, Object o2) {
        Pair stateAndEffect = (Pair) o1;
        Action action = (Action) o2;
        Object state = stateAndEffect.getFirst();
        EffectSource effect = (EffectSource) stateAndEffect.getSecond();
        Function3 reducer = owner.reducer;
        Checks outer = owner.outer;
        Pair currentStateAndEffect = new Pair<>(state, effect);
        Intrinsics.checkNotNullExpressionValue(action, "action");
        // The holder's outer Checks is passed as the reducer's first argument, matching
        // ReducerFunction's argument order.
        Pair newStateAndEffect = (Pair) reducer.invoke(outer, currentStateAndEffect, action);
        Object newState = newStateAndEffect.getFirst();
        EffectSource newEffect = (EffectSource) newStateAndEffect.getSecond();
        // The hook runs after reducing and sees both the old and the new state and effect. Its
        // result is ignored and the new pair is returned as is, but an exception thrown by the
        // hook propagates out of apply.
        owner.hookReducer.invoke(state, effect, action, newState, newEffect);
        return newStateAndEffect;
    }
}
