/*
 * Marker type with no methods; SENTINEL is its one shared Usecase instance.
 */
package app.listeners;

import com.lanmezo.universal.agent.Usecase;

public interface UsecaseSentinel<T> {

    public static UsecaseSentinel<Usecase> SENTINEL = new UsecaseSentinel<Usecase>() {
    };
}
