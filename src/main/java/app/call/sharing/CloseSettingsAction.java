package app.call.sharing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CloseSettingsAction implements Function0<Unit> {
    public final OpenSettingsClickListener owner; // final

    public CloseSettingsAction(OpenSettingsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final Unit invoke() {
        // Detaching is skipped when no panel exists, but the field is cleared either way so the
        // next open builds a new one.
        if (owner.activity.settingsCoordinator != null) {
            owner.activity.settingsCoordinator.detachSameType(
                    owner.activity.coordinatorOwner
            );
        }
        owner.activity.settingsCoordinator = null;
        return Unit.INSTANCE;
    }
}
