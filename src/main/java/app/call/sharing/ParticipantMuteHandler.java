package app.call.sharing;

import com.lanmezo.universal.internal.ui.CallActivity;

import net.midanex.sdk.Participant;

public class ParticipantMuteHandler implements PermissionRequestDialog.PermissionRequestListener {
    public final CallActivity activity; // final

    public final Participant participant; // final

    public ParticipantMuteHandler(CallActivity activity, Participant participant) {
        this.activity = activity;
        this.participant = participant;
    }

    @Override
    public void onAccept() {
        // Accepting unmutes both the local controller and the given participant; denying does
        // nothing.
        activity.call.audioModule.muteRecorder(false);
        participant.mute(false);
    }

    @Override
    public void onDeny() {
    }
}
