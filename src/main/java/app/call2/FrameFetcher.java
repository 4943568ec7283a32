/*
 * Groups a call's two frame caches with the fetchers that fill them: a video fetcher writes to
 * largeFrames and a screenshare fetcher writes to smallFrames. isActive reports false once
 * tornDown is set.
 */
package app.call2;

import android.util.Log;

import app.util.Logger2;
import net.midanex.sdk.Call;
import net.midanex.sdk.FrameCache;

public final class FrameFetcher {
    public final static Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.FRAME_FETCHER);

    /**
     * Volatile, so a teardown flagged on one thread is seen by isActive on other threads.
     */
    public volatile boolean tornDown;

    public final FrameCache largeFrames = new FrameCache(5);
    public final FrameCache smallFrames = new FrameCache(1);

    public final FrameFetcherThread.VideoFetcher largeFetcher;
    public final FrameFetcherThread.ScreenshareFetcher smallFetcher;

    // ================================================================================
    //  Constructors
    // ================================================================================

    public FrameFetcher(final Call call) {
        this.largeFetcher = new FrameFetcherThread.VideoFetcher(call, largeFrames);
        this.smallFetcher = new FrameFetcherThread.ScreenshareFetcher(call, smallFrames);
    }

    // ================================================================================
    //  Utils
    // ================================================================================

    public final boolean isActive() {
        if (tornDown) {
            if (LOG.infoEnabled) Log.i(LOG.tag, "FrameFetcher must not be [teardown]");
            return false;
        }
        return true;
    }
}
