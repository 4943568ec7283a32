package app.call.sharing;

public final class CloseHistoryAction implements f.w.b.a {
    public final OpenSettingsClickListener owner; // final

    public CloseHistoryAction(OpenSettingsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final Object a() {
        // Detaching is skipped when no panel exists, but the field is cleared either way so the
        // next open builds a new one.
        if (owner.activity.historyCoordinator != null) {
            owner.activity.historyCoordinator.detachSameType(
                    owner.activity.coordinatorOwner
            );
        }
        owner.activity.historyCoordinator = null;
        return f.q_2.a;
    }
}
