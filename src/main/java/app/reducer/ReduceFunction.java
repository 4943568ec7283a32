/*
 * Adapts a state-only reducer to the state-and-effect reducer shape that ReducerBuilder stores.
 */
package app.reducer;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final  class ReduceFunction<S> extends Lambda implements Function2 {
    public final Function2 reduce;

    public ReduceFunction(Function2 reduce) {
        super(2);
        this.reduce = reduce;
    }

    @Override
    public Object invoke(Object o, Object o2) {
        S state = (S) o;
        Action action = (Action) o2;
        // The new state comes from reduce(state, action). It is paired with NeverEffect, whose
        // Single never emits, so no action follows it.
        Intrinsics.checkNotNullParameter(action, "action");
        return new Pair<>(this.reduce.invoke(state, action), NeverEffect.INSTANCE);

    }
}
