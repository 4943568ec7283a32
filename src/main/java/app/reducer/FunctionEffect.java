/*
 * Effect that runs a stored function and then emits a fixed action.
 */
package app.reducer;

import io.reactivex.rxjava3.internal.operators.single.SingleFromCallable;
import io.reactivex.rxjava3.core.Single;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.Callable;

/**
 * The function is invoked when the Single is subscribed; the Single then emits the next action.
 */
public final class FunctionEffect implements EffectSource{
    public final Function0 function;
    public final Action nextAction;

    public FunctionEffect(Function0 function, Action nextAction) {
        this.function = function;
        this.nextAction = nextAction;
    }

    @Override
    public Single<Action> effect() {
        Callable<Action> callable = new Callable<Action>() {
            @Override
            public Action call() {
                function.invoke();
                return nextAction;

            }
        };
        SingleFromCallable<Action> scheduler = new SingleFromCallable<>(callable);
        Intrinsics.checkNotNullExpressionValue(scheduler, "Single.fromCallable {\n  \u2026\n        nextAction\n    }");
        return scheduler;
    }
}
