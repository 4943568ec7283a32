/*
 * Contract VideoModule drives: bind to a call's sink, start, stop, unbind.
 */
package app.call2;

import net.midanex.sdk.Call;

public interface VideoProducer {

    void onBind(Call call, Sink.VideoSink sink);

    void onUnbind();

    void onStart();

    void onStop();

    boolean isStarted();
}
