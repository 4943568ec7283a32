package app.reducer;

import io.reactivex.rxjava3.core.Single;

/**
 * Source of the effect that follows a reduced action.
 */
public interface EffectSource {
    /**
     * Retrieves the effect as a Single that emits the next action.
     */
    Single<Action> effect();
}
