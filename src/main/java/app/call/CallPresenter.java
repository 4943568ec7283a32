/*
 * Coordinator over a CallComponent with empty start and reset hooks. A null component throws once
 * the superclass constructor returns.
 */
package app.call;

import app.coordinator.Coordinator;

public final class CallPresenter extends Coordinator<CallComponent> {

    @Override
    public void onReset() {}

    @Override
    public void onStart() {}

    public CallPresenter(CallComponent callComponent) {
        super(callComponent);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callComponent, "callComponent");
    }
}
