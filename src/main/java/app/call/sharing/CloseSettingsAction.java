package app.call.sharing;

public final class CloseSettingsAction implements f.w.b.a {
    public final OpenSettingsClickListener owner; // final

    public CloseSettingsAction(OpenSettingsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final Object a() {
        // Detaching is skipped when no panel exists, but the field is cleared either way so the
        // next open builds a new one.
        if (owner.activity.settingsCoordinator != null) {
            owner.activity.settingsCoordinator.detachSameType(
                    owner.activity.coordinatorOwner
            );
        }
        owner.activity.settingsCoordinator = null;
        return f.q_2.a;
    }
}
