/*
 * Reducer for command actions: it leaves the state unchanged and defers the command to an effect.
 */
package app.reducer;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Keeps the state and returns a [FunctionEffect] that runs the function and then emits
 * [NextAction].
 */
public final class ExecuteCommandFunction<S> extends Lambda implements Function2 {
    public final Function0 function;

    public ExecuteCommandFunction(Function0 function) {
        super(2);
        this.function = function;
    }

    @Override
    public Object invoke(Object o, Object o2) {
        S state = (S) o;
        Intrinsics.checkNotNullParameter((Action)o2, "<anonymous parameter 1>");
        NextAction nextAction = NextAction.INSTANCE;
        Intrinsics.checkNotNullParameter(nextAction, "nextAction");
        Intrinsics.checkNotNullParameter(function, "function");
        return new Pair<>(state, new FunctionEffect(function, nextAction));
    }
}
