package app.call.sharing;

import com.lanmezo.universal.internal.ui.CallActivity;

public class ParticipantUnmuteHandler implements PermissionRequestDialog.PermissionRequestListener {
    public final CallActivity activity; // final

    public ParticipantUnmuteHandler(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAccept() {
        activity.call.audioModule.muteRecorder(false);

        // The own participant is unmuted only in conference calls.
        if (activity.call.isConference()) {
            activity.call.statsCollector.self.mute(false);
        }
    }

    @Override
    public void onDeny() {
    }

}
