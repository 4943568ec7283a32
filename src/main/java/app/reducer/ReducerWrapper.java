/*
 * Wraps a function of state and action so that the state is returned unchanged as the pair's first
 * element and the function's result becomes the second. The action must be non-null or the check
 * throws.
 */
package app.reducer;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final  class ReducerWrapper<S> extends Lambda implements Function2 {
    public final Function2 reducer;

    public ReducerWrapper(Function2 reducer){
        super(2);
        this.reducer = reducer;
    }

    @Override
    public Object invoke(Object o, Object o2) {
        S state = (S) o;
        Function2 reducer = this.reducer;

        Action action = (Action) o2;
        Intrinsics.checkNotNullParameter(action, "action");
        return new Pair<>(state, reducer.invoke(state, action));
    }
}
