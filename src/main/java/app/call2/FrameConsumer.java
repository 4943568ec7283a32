/*
 * Contract for receivers that are handed frames, plus start, stop, call bind and unbind lifecycle
 * hooks.
 */
package app.call2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;

public interface FrameConsumer {

    void onFrame(Frame frame);

    boolean isStarted();

    void onStart();

    void onStop();

    void onBind(Call call);

    void onUnbind();

}
