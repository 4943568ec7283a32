/*
 * A WebView that shares its own content as a screenshare. onBind stores the sink, and onStart
 * builds a ScreenshareSender from this WebView and the sink bound at that moment, so onBind must
 * come first. onStop stops and drops the sender, and onUnbind drops the sink; both then post a
 * redraw.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.Keep;


import app.call2.ScreenshareProducer;
import app.call2.Sink.ScreenshareSink;
import screenshare.ScreenshareSender;
import app.util.Logger2;
import app.util.Logger2.LogCategory;

import net.midanex.sdk.Call;
import app.call.AppContext;

@Keep
public class ScreenshareProducerWebView extends WebView implements ScreenshareProducer {

    private final static Logger2 log = Logger2.forCategory(LogCategory.SCREENSHARE_PRODUCER);

    private ScreenshareSender handler;
    private ScreenshareSink sink;
    private String who;

    private boolean isStarted;

    public ScreenshareProducerWebView(Context context) {
        super(context);
        init();
    }

    public ScreenshareProducerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenshareProducerWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor the description is not set and stays null.
        if (isInEditMode()) return;
        who = AppContext.describe(this);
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
        isStarted = true;

        // The sender captures this WebView and the sink stored at this point.
        handler = new ScreenshareSender(this, sink);
    }

    @Override public void onStop() {
        if (log.debugEnabled) log.debug("onStop() %s", who);
        isStarted = false;

        // handler is null if onStart() did not run or onStop() already ran.
        if (handler != null) handler.stop();
        // Cleared so a repeated onStop finds nothing to stop.
        handler = null;
        // Posted so the call works from threads other than the UI thread.
        postInvalidate();
    }

    @Override public void onUnbind() {
        if (log.debugEnabled) log.debug("onUnbind() %s", who);
        // A sender made in onStart keeps the sink it was given; only this field is cleared.
        sink = null;
        postInvalidate();
    }
}
