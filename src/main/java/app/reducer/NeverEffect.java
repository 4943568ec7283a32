package app.reducer;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.internal.operators.single.SingleNever;
import kotlin.jvm.internal.Intrinsics;

/**
 * Effect whose Single never emits. Used for actions that only change the state.
 */
public final class NeverEffect implements EffectSource {
    /**
     * Stateless, so a single shared instance serves every reducer.
     */
    public static final NeverEffect INSTANCE = new NeverEffect();

    @Override
    public Single<Action> effect() {
        // A never-emitting Single keeps the action chain silent until the next external action.
        Single single = SingleNever.INSTANCE;
        Intrinsics.checkNotNullExpressionValue(single, "Single.never()");
        return single;
    }
}
