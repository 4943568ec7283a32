package app.call2;

import net.midanex.sdk.Call;

/**
 * Frame producer interface responsible for local screenshare to send to a distant Participant.
 * <p>
 * Sending screenshare does not actually start until a [ScreenshareProducer] is set and
 * {@link ScreenshareModule#startShare()} has been called.
 * <p>
 * When frame processing is needed, the method {@link ScreenshareProducer#onStart()} is called.
 * When frame processing can stop, the method {@link ScreenshareProducer#onStop()} is called
 */
public interface ScreenshareProducer {

    /**
     * Called when this producer is bound to a {@link Call}
     * <p>
     * @param call - the {@link Call}
     * @param sink - the sink to send frames to
     */
    void onBind(Call call, Sink.ScreenshareSink sink);

    /**
     * Called when this producer is released.
     */
    void onUnbind();

    /**
     * Called when screenshare sending starts and frames are required.
     */
    void onStart();

    /**
     * Called when screenshare sending stops and frames are no longer expected.
     */
    void onStop();

    /**
     * Whether this producer is currently started
     * @return - true: started, frames are expected
     *           false: not started
     */
    boolean isStarted();
}
