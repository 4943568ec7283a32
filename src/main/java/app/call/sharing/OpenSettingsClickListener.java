package app.call.sharing;

import android.view.View;
import android.view.ViewGroup;

import com.lanmezo.universal.internal.ui.CallActivity;

import io.xoi.visionlive.R;

import app.room.RoomView.CloseSettings;
import app.room.RoomView.OpenHistory;

/**
 * Opens the settings panel, wiring in its close and open-history actions.
 */
public class OpenSettingsClickListener implements View.OnClickListener {
    public final CallActivity activity; // final

    public OpenSettingsClickListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A non-null coordinator means the panel is already open, so further clicks do nothing
        // until CloseSettingsAction clears it.
        if (activity.settingsCoordinator == null) {
            activity.settingsCoordinator = activity.roomView.createLayoutView(
                    (ViewGroup) activity.findViewById(R.id.universal_panel_setting_container),
                    new CloseSettings(new CloseSettingsAction(OpenSettingsClickListener.this)),
                    new OpenHistory(new OpenHistoryAction(OpenSettingsClickListener.this))
            );
            activity.settingsCoordinator.attachTo(activity.coordinatorOwner);
            activity.settingsCoordinator.onStart();
        }
    }

}
