/*
 * Turns any existing View into a screenshare producer. from rejects null and returns a
 * ViewProducer, which reaches the view only through a weak reference. onBind stores the sink, and
 * onStart builds a ScreenshareSender from the view and the sink set at that moment, so onBind has
 * to come first. onStop stops and drops the sender, and onUnbind drops the sink.
 */
package net.midanex.sdk.internal.view;

import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;


import java.lang.ref.WeakReference;

import app.call2.ScreenshareProducer;
import app.call2.Sink.ScreenshareSink;
import screenshare.ScreenshareSender;
import app.util.Logger2;
import app.util.Logger2.LogCategory;

import net.midanex.sdk.Call;
import app.call.AppContext;
import app.util.Preconditions;

@Keep
final public class ScreenshareProducerFactory {
    public final static Logger2 log = Logger2.forCategory(LogCategory.SCREENSHARE_PRODUCER);

    public static ScreenshareProducer from(View view) {
        // Fails at once instead of building a producer that has nothing to capture.
        if (view == null) throw Preconditions.nullArgument("[view] must not be null");
        return new ViewProducer(view);
    }

    public static class ViewProducer implements ScreenshareProducer {
        public final String label;
        /**
         * Weak so this producer does not keep the view alive after its screen is gone.
         */
        public final WeakReference<View> viewRef;

        public ScreenshareSender handler;
        public ScreenshareSink sink;

        public boolean isStarted;

        public ViewProducer(View view) {
            viewRef = new WeakReference<>(view);
            // Computed once while the view is certainly present, for log lines.
            label = AppContext.describe(view);
        }

        @Override public boolean isStarted() {
            return isStarted;
        }

        @Override public void onBind(Call call, ScreenshareSink sink) {
            if (log.debugEnabled) log.debug("onBind() %s", label);
            this.sink = sink;
        }

        @Override public void onStart() {
            if (log.debugEnabled) log.debug("onStart() %s", label);
            // If the view has been collected, isStarted stays false and no sender is created.
            if (viewRef.get() == null) {
                if (log.errorEnabled) Log.e(log.tag, "[view] reference is null");
                return;
            }
            isStarted = true;
            handler = new ScreenshareSender(viewRef.get(), sink);
        }

        @Override public void onStop() {
            if (log.debugEnabled) log.debug("onStop() %s", label);
            isStarted = false;
            // handler is null when onStart found no view or a previous onStop already ran; in both
            // cases there is nothing to stop.
            if (handler != null) {
                handler.stop();
                handler = null;
            }
        }

        @Override public void onUnbind() {
            if (log.debugEnabled) log.debug("onUnbind() %s", label);

            // Only the field is cleared; a sender built earlier still holds the sink it was given.
            sink = null;
        }
    }
}
