package app.call.sharing;

import android.view.ViewGroup;

import io.xoi.visionlive.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.room.RoomView.CloseHistory;

public final class OpenHistoryAction implements Function0<Unit> {
    public final OpenSettingsClickListener owner; // final

    public OpenHistoryAction(OpenSettingsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final Unit invoke() {
        // Opens the history panel at most once; a non-null coordinator means it is already shown,
        // so repeated calls do nothing.
        if (owner.activity.historyCoordinator == null) {
            owner.activity.historyCoordinator = owner.activity.roomView.createPanelView(
                    (ViewGroup) owner.activity.findViewById(R.id.universal_history_container),
                    new CloseHistory(new CloseHistoryAction(owner))
            );
            // Attaches before onStart so the coordinator is owned by the activity before it
            // starts.
            owner.activity.historyCoordinator.attachTo(owner.activity.coordinatorOwner);
            owner.activity.historyCoordinator.onStart();
        }
        return Unit.INSTANCE;
    }
}
