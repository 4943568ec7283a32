/*
 * Adapts a Kotlin Function1 to an RxJava Consumer. The function's result is discarded, but a null
 * result makes the check throw, so the function must return a non-null value such as Unit.
 */
package app.reducer;

import io.reactivex.rxjava3.functions.Consumer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Consumer that passes each value to the wrapped function.
 */
public final class FunctionConsumer implements Consumer {
    public final Function1 function;

    public FunctionConsumer(Function1 function) {
        this.function = function;
    }

    @Override
    public final void accept(Object value) {
        Object result = function.invoke(value);
        Intrinsics.checkNotNullExpressionValue(result, "invoke(...)");
    }
}
