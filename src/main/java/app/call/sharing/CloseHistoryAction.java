package app.call.sharing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CloseHistoryAction implements Function0<Unit> {
    public final OpenSettingsClickListener owner; // final

    public CloseHistoryAction(OpenSettingsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final Unit invoke() {
        // Detaching is skipped when no panel exists, but the field is cleared either way so the
        // next open builds a new one.
        if (owner.activity.historyCoordinator != null) {
            owner.activity.historyCoordinator.detachSameType(
                    owner.activity.coordinatorOwner
            );
        }
        owner.activity.historyCoordinator = null;
        return Unit.INSTANCE;
    }
}
