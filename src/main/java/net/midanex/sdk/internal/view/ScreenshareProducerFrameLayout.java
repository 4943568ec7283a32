/*
 * A FrameLayout that shares its own content as a screenshare. onBind stores the sink, and onStart
 * builds a ScreenshareSender from this layout and the sink bound at that moment, so onBind must
 * come first. onStop stops and drops the sender, and onUnbind drops the sink; both then post a
 * redraw.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Keep;


import app.call2.ScreenshareProducer;
import app.call2.Sink.ScreenshareSink;
import screenshare.ScreenshareSender;
import app.util.Logger2;
import app.util.Logger2.LogCategory;

import net.midanex.sdk.Call;
import app.call.AppContext;

@Keep
public class ScreenshareProducerFrameLayout extends FrameLayout implements ScreenshareProducer {

    private final static Logger2 log = Logger2.forCategory(LogCategory.SCREENSHARE_PRODUCER);

    private ScreenshareSender handler;
    private ScreenshareSink sink;
    private String who;

    private boolean isStarted;

    public ScreenshareProducerFrameLayout(Context context) {
        super(context);
        init();
    }

    public ScreenshareProducerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenshareProducerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor the rest of setup is skipped.
        if (isInEditMode()) return;

        who = AppContext.describe(this);
        // ViewGroups skip their own onDraw by default; this turns drawing back on for the layout.
        setWillNotDraw(false);
    }

    @Override public boolean isStarted() {
        return isStarted;
    }

    @Override public void onBind(Call call, ScreenshareSink sink) {
        if (log.debugEnabled) log.debug("onBind() %s", who);
        this.sink = sink;
    }

    @Override public void onStart() {
        if (log.debugEnabled) log.debug("onStart() %s", who);
        // The flag is set before the sender exists; the sender takes this layout and the sink
        // stored at this point.
        isStarted = true;

        handler = new ScreenshareSender(this, sink);
    }

    @Override public void onStop() {
        if (log.debugEnabled) log.debug("onStop() %s", who);
        isStarted = false;

        // Expects a prior onStart(). Without one, handler is null and there is nothing to stop.
        if (handler != null) handler.stop();
        // Cleared so a later onStop finds nothing to stop.
        handler = null;
        postInvalidate();
    }

    @Override public void onUnbind() {
        if (log.debugEnabled) log.debug("onUnbind() %s", who);
        // A sender made in onStart keeps its own sink reference; only this field is cleared.
        sink = null;
        postInvalidate();
    }
}
