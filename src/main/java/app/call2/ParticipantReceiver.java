package app.call2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;

/**
 * Frame consumer interface responsible for pulling frames to show them to end user
 * for a distant Participant.
 */
public interface ParticipantReceiver {

    /**
     * Called when bound to a {@link Call} and a {@link Participant}
     * <p>
     * @param call - the {@link Call}
     * @param participant - the {@link Participant} on the call
     */
    void onBind(Call call, Participant participant);

    /**
     * Called when unbound from the {@link Call}
     */
    void onUnbind();

    /**
     * Called when a video frame is available
     * @param frame - the video frame
     */
    void onFrame(Frame frame);

    /**
     * Called when frames are required.
     */
    void onStart();

    /**
     * Called when frames are no longer expected.
     */
    void onStop();

    /**
     * Whether this receiver is currently started
     *
     * @return - true if started
     */
    boolean isStarted();

    /**
     * @return - the participant this receiver is bound to,
     * or null if {@link #onBind} has not been called or {@link #onUnbind} has been called
     */
    Participant participant();
}
