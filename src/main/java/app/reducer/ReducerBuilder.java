/*
 * Builds the class-to-reducer table that a ReducerFunction consults. Both registration paths end
 * in register: reduceState wraps a state-only function in ReduceFunction, and executeSimpleCommand
 * wraps a command in ExecuteCommandFunction. Either way, each entry maps a state and an action to
 * a state and effect pair.
 */
package app.reducer;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.reflect.KClass;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the reducers of a state, one per action class.
 *
 * @param <S> the type of the reduced state
 */
public final class ReducerBuilder<S> {
    /**
     * LinkedHashMap keeps registration order. ReducerFunction relies on that order when several
     * registered superclasses match one action: the first one registered wins.
     */
    public final Map<KClass<?>, Function2<S, Action, Pair<S, EffectSource>>> reducers = new LinkedHashMap<>();

    public final <A extends Action> void register(
            KClass<A> actionClass,
            Function2<? super S, ? super A, ? extends Pair<? extends S, ? extends EffectSource>> reducer
    ){
        // Each exact action class may have only one reducer, so registering the same KClass twice
        // throws DuplicateActionException. A subclass and its superclass may both be registered.
        if(reducers.get(actionClass)!=null){
            throw new DuplicateActionException(actionClass);
        }
        Map map = reducers;
        // Throws ClassCastException unless the reducer is a function of arity 2. The raw map lets
        // the wildcard-typed reducer be stored under the map's declared value type.
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(reducer, 2);
        map.put(actionClass, reducer);
    }

    public final <A extends Action> void reduceState(
            KClass<A> $this$changesState,
            Function2<? super S, ? super A, ? extends S> reduce
    ){
        Intrinsics.checkNotNullParameter($this$changesState, "$this$changesState");
        Intrinsics.checkNotNullParameter(reduce, "reduce");
        ReduceFunction<S> function = new ReduceFunction<>(reduce);
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(function, 2);
        KClass<A> actionClass = $this$changesState;
        register(actionClass, function);
    }


    public final <A extends Action> void executeSimpleCommand(
            KClass<A> $this$executesSimpleCommand,
            Function0<Unit> function
    ){
        Intrinsics.checkNotNullParameter($this$executesSimpleCommand, "$this$executesSimpleCommand");
        Intrinsics.checkNotNullParameter(function, "function");
        ExecuteCommandFunction<S> function2 = new ExecuteCommandFunction<>(function);
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(function2, 2);
        KClass<A> actionClass = $this$executesSimpleCommand;
        register(actionClass, function2);
    }

    public static final class DuplicateActionException  extends IllegalStateException{
        public DuplicateActionException(KClass<?> action) {
            super("Action " + action+ " already present in the reducer");
            Intrinsics.checkNotNullParameter(action, "action");
        }
    }
}
