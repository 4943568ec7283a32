/*
 * Runs a background loop that calls the subclass's fetch over and over while the thread is active,
 * waits on pauseLock while it is paused, and exits on teardown or interrupt. The two subclasses
 * pull screenshare or video frames from native code through a shared FrameCache and route each
 * frame to a consumer found on the Call. Each subclass constructor starts its own thread. Because
 * active starts false, a new thread blocks on pauseLock until resumeFetching is called.
 */
package app.call2;

import android.util.Log;

import app.util.Logger2;
import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.FrameCache;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Participant;

public abstract class FrameFetcherThread extends Thread {
    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.ENGINE);

    public final Call call;
    public final FrameCache frameCache;
    /**
     * Monitor that the run loop waits on while paused; resumeFetching notifies it.
     */
    public final Object pauseLock = new Object();

    /**
     * Volatile because callers on other threads write these flags and the loop reads them without
     * a lock.
     */
    public volatile boolean active;
    public volatile boolean tornDown;

    public FrameFetcherThread(String name, Call call, FrameCache frameCache) {
        super(name);
        this.call = call;
        this.frameCache = frameCache;
    }

    public abstract void fetch() throws InterruptedException;

    /**
     * Only clears the flag, with no notify or interrupt, so a fetch already in progress finishes
     * and the loop waits on its next pass.
     */
    public void pause() {
        LOG.debug("doPause(" + getName() + ")");

        if(!this.active) {
            return;
        }

        this.active = false;

    }

    public void resumeFetching() {
        LOG.debug("doResume(" + getName() + ")");

        if(this.active) {
            return;
        }

        // The flag is set before notifying, so a thread that has not yet reached wait sees active
        // as true under the lock and skips the wait instead of missing the notify.
        this.active = true;
        synchronized(this.pauseLock) {
            this.pauseLock.notify();
        }

    }

    public void teardown() {
        LOG.debug("teardown(" + getName() + ")");

        this.active = false;
        this.tornDown = true;
        // The interrupt wakes a thread blocked in pauseLock.wait or in the 50 ms sleep in fetch,
        // and either path ends run.
        this.interrupt();
    }

    @Override
    public void run() {
        while(!Thread.currentThread().isInterrupted()) {
            // Checked on every pass so the loop stops even if the interrupt flag was cleared
            // before the while condition could see it.
            if(this.tornDown) {
                return;
            }

            if(!this.active) {
                try {
                    synchronized(this.pauseLock) {
                        // This wait has no loop, so a notify from resume or
                        // a spurious wakeup both fall straight through to one fetch call.
                        if(!this.active) {
                            this.pauseLock.wait();
                        }
                    }
                } catch(InterruptedException e) {
                    // An interrupt while paused ends the thread for good; resumeFetching cannot
                    // restart it.
                    LOG.info(getName() + " interrupted [paused]");
                    return;
                }
            }

            try {
                fetch();
            } catch(InterruptedException e) {
                LOG.info(getName() + " interrupted [active]");
                break;
            }
        }

    }
    
    /**
     * Uses Jni.nCallGetShareFrame to get screenshare frames and hands them to the screenshare consumer of the call.
     */
    public static class ScreenshareFetcher extends FrameFetcherThread {
        public ScreenshareFetcher(Call call, FrameCache frameCache) {
            super("ScreenshareFrameFetcherThread", call, frameCache);

            if(LOG.debugEnabled) {
                Log.d(LOG.tag, "new ScreenshareFrameFetcherThread()");
            }

            // Screenshare runs at minimum priority and video at normal priority, so video fetching
            // is favoured when both compete.
            this.setPriority(MIN_PRIORITY);
            this.start();
        }

        @Override
        public void fetch() throws InterruptedException {
            // The frame is fetched before active is checked, so a frame that arrives just after
            // pause is dropped rather than delivered.
            Frame frame = Jni.nCallGetShareFrame(frameCache);
            if(!active) {
                if(LOG.infoEnabled) {
                    Log.i(LOG.tag, "Screenshare fetcher Thread is [paused]");
                }
                return;
            }

            if(frame == null) {
                if(LOG.infoEnabled) {
                    Log.i(LOG.tag, "Fetched screenshare frame is [null]");
                }
                // Backs off 50 ms when no frame is ready so the loop does not spin; an interrupt
                // during the sleep propagates and ends run.
                Thread.sleep(50);
                return;
            }

            // The consumer is re-read for every frame, so a consumer swapped or cleared on the
            // module takes effect on the next fetch.
            final FrameConsumer screenshareConsumer = call.screenshareModule.consumer.get();
            if(screenshareConsumer == null) {
                if(LOG.infoEnabled) {
                    Log.i(LOG.tag, "Fetched screenshare frame but [ScreenshareConsumer] is null");
                }
                return;
            }

            if(!screenshareConsumer.isStarted()) {
                if(LOG.warnEnabled) {
                    Log.w(LOG.tag, "Fetched screenshare frame but [ScreenshareConsumer] is not started");
                }
                return;
            }

            screenshareConsumer.onFrame(frame);
        }
    }

    /**
     * Uses Jni.nCallGetVideoFrame to get video frames and hands them to the video consumer of the matching participant.
     */
    public static class VideoFetcher extends FrameFetcherThread {
        public VideoFetcher(Call call, FrameCache frameCache) {
            super("VideoFrameFetcherThread", call, frameCache);

            if(LOG.debugEnabled) {
                Log.d(LOG.tag, "new VideoFrameFetcherThread()");
            }

            this.setPriority(NORM_PRIORITY);
            this.start();
        }

        @Override
        public void fetch() throws InterruptedException {
            Frame frame = Jni.nCallGetVideoFrame(this.frameCache);
            if(!active) {
                if(LOG.infoEnabled) {
                    Log.i(LOG.tag, "Video fetcher Thread is [paused]");
                }
                return;
            }

            if(frame == null) {
                if(LOG.infoEnabled) {
                    Log.i(LOG.tag, "Fetched video frame is [null]");
                }
                Thread.sleep(50);
                return;
            }

            final Participant participant;
            // In a conference, pid -1 selects the local participant from the stats collector, and
            // any other pid is looked up in its participants map, e.g. pid 3 uses
            // participants.get(3). Outside a conference, every frame goes to call.participant.
            if(call.isConference()) {
                if(frame.pid == -1) {
                    participant = call.statsCollector.self;
                } else {
                    participant = call.statsCollector.participants.get(frame.pid);
                }
            } else {
                participant = call.participant;
            }

            if(participant == null) {
                LOG.error("Fetched video frame but [Participant " + frame.id + "] is null");
                return;
            }

            final ParticipantReceiver videoReceiver = participant.getVideoConsumer();
            if(videoReceiver == null) {
                if(LOG.infoEnabled) {
                    LOG.info("Fetched video frame but [VideoConsumer of participant " + frame.id + "] is null");
                }
                
                return;
            }

            if(!participant.isSendingVideo()) {
                LOG.error("Fetched video frame but [Participant " + frame.id + "] is not sending video -> dropping frame");
                // This is the only drop path that evicts the frame from frameCache; the other
                // early returns leave it there.
                frameCache.remove(frame.id);
                return;
            }

            // Sending video is checked before the receiver's started state, so a participant with
            // video off has its frames evicted even when no receiver is started.
            if(!videoReceiver.isStarted()) {
                LOG.error("Fetched video frame but [" + VideoFetcher.class.getName() + "@" + Integer.toHexString(this.hashCode()) + " of participant " + frame.id + "] is not started");
                return;
            }

            videoReceiver.onFrame(frame);
        }
    }
}
