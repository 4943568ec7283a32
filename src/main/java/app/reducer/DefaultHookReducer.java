/*
 * Hook reducer that ignores every transition it is given; BaseStore installs the shared INSTANCE.
 */
package app.reducer;

import kotlin.Unit;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Hook reducer that does nothing with the state transitions it receives.
 */
public final class DefaultHookReducer extends Lambda implements Function5 {
    public static final DefaultHookReducer INSTANCE = new DefaultHookReducer();

    public DefaultHookReducer() {
        super(5);
    }

    @Override
    public Object invoke(Object o1, Object o2, Object o3, Object o4, Object o5) {
        Intrinsics.checkNotNullParameter(o2, "<anonymous parameter 1>");
        Intrinsics.checkNotNullParameter(o3, "<anonymous parameter 2>");
        Intrinsics.checkNotNullParameter(o5, "<anonymous parameter 4>");
        return Unit.INSTANCE;
    }
}
