/*
 * BaseStore hands it to Checks as the reducer, and StateTransitionFunction calls such a reducer
 * with the Checks, the current state and effect pair, and the action. The previous effect is
 * ignored; only the state is read from the pair.
 */
package app.reducer;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.reflect.KClass;
import kotlin.reflect.full.KClasses;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.jvm.JvmClassMappingKt;

/**
 * Reducer function that forwards each action to the reducer registered in a [ReducerBuilder]
 * for the action's class or, failing that, for one of its superclasses. Without a matching
 * reducer the state is kept and paired with [NeverEffect].
 */
public final class ReducerFunction<S> extends Lambda
        implements Function3 {

    public final ReducerBuilder<S> reducers;

    public ReducerFunction(ReducerBuilder<S> reducers) {
        super(3);
        this.reducers = reducers;
    }

    @Override
    public Object invoke(
            Object o,
            Object o2,
            Object o3
    ) {
        Checks<S> checks = (Checks<S>) o;
        Pair pairStateAndEffect = (Pair) o2;
        Action action = (Action) o3;
        // The Checks argument is only null-checked and not otherwise used.
        Intrinsics.checkNotNullParameter(checks, "$receiver");
        Intrinsics.checkNotNullParameter(pairStateAndEffect, "<name for destructuring parameter 0>");
        Intrinsics.checkNotNullParameter(action, "action");
        S state = (S) pairStateAndEffect.getFirst();
        KClass<? extends Action> key  = JvmClassMappingKt.getKotlinClass(action.getClass());
        // Tries an exact class match first; the scan below runs only when the action's own class
        // has no entry.
        Function2<S, Action, Pair<S, EffectSource>> reduceState = reducers.reducers.get(key);
        if(reduceState == null){
            Map<KClass<?>, Function2<S, Action, Pair<S, EffectSource>>> reducerMap = reducers.reducers;
            LinkedHashMap destination = new LinkedHashMap();
            Iterator iterator = reducerMap.entrySet().iterator();

            // Keeps every registered class that the action's class is a subclass of. Example: Base
            // is registered before Mid, and the action is a Leaf, where Leaf extends Mid and Mid
            // extends Base. Both classes match, and the first one in registration order, Base, is
            // chosen rather than the nearer Mid.
            while (iterator.hasNext()) {
                Map.Entry element = (Map.Entry)iterator.next();
                if (KClasses.isSubclassOf(key, (KClass<?>) element.getKey())) {
                    destination.put(element.getKey(), element.getValue());
                }
            }

            reduceState = (Function2<S, Action, Pair<S, EffectSource>>) CollectionsKt.firstOrNull(destination.values());
        }


        Pair<S, EffectSource> pair;
        // An unmatched action, or a reducer that returns null, keeps the current state and pairs
        // it with NeverEffect, so nothing follows it.
        if(reduceState != null &&(pair = reduceState.invoke(state, action)) != null){
            return pair;
        }else{
            pair = new Pair<>(state, NeverEffect.INSTANCE);
            return pair;
        }
    }
}
