/*
 * Manages the video side of one call. It keeps atomic sending and receiving flags, binds at most
 * one weakly held VideoProducer to the call's video sink, and reports changes as VideoEvent and
 * VideoProfileEvent posts on the rtcc bus. start and stop only check the connection and call
 * status, then queue STARTVIDEO or STOPVIDEO on the call's executor. The flags themselves are
 * flipped by applySending and applyReceiving, which also start or stop the producer, the
 * participant's video consumer and the audioControl fetcher. Once torndown is true, setProducer,
 * start, stop and the two apply methods return without effect.
 */
package app.call2;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.Logger2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import app.util.Preconditions;

public class VideoModule {

    /**
     * Each constant carries its frame size in pixels, width first; for example WVGA is 854 by 480.
     */
    public enum VideoProfile {
        QCIF(176, 144),
        QVGA(320, 240),
        VGA(640, 480),
        WVGA(854, 480),
        HD_720(1280, 720);

        public final int width;
        public final int height;

        VideoProfile(int w, int h) {
            this.width = w;
            this.height = h;
        }
    }

    /**
     * Describes one device camera by its index, its Camera.CameraInfo facing constant and its
     * orientation, and can be written to and rebuilt from a Parcel.
     */
    public static class CameraSource implements Parcelable {

        public final int cameraId;
        public final int facing;
        public final int orientation;
        /**
         * Resolved once when the class initialises; either stays null if no camera with that
         * facing is found.
         */
        public static final CameraSource BACK;
        public static final CameraSource FRONT;

        static {
            BACK = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
            FRONT = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        public CameraSource(int id, int facing, int orientation) {
            this.cameraId = id;
            this.facing = facing;
            this.orientation = orientation;
        }

        @Override public int describeContents() {return 0;}

        /**
         * Writes the three ints in the order id, facing, orientation; the Parcel constructor reads
         * them back in the same order, so both must change together.
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(cameraId);
            dest.writeInt(facing);
            dest.writeInt(orientation);
        }

        public CameraSource(Parcel src) {
            cameraId = src.readInt();
            facing = src.readInt();
            orientation = src.readInt();
        }

        /**
         * Walks camera indices from 0, reusing one CameraInfo, and returns the first camera whose
         * facing matches. For example, with back at 0 and front at 1, findCamera(FRONT) yields id
         * 1. A camera whose info lookup throws is skipped, and null is returned when nothing
         * matches.
         */
        public static CameraSource findCamera(int facing) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                try {
                    Camera.getCameraInfo(i, info);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                if (info.facing == facing) {
                    return new CameraSource(i, info.facing, info.orientation);
                }
            }
            return null;
        }

        /**
         * Always picks index 0 whatever its facing, and returns null when the device reports no
         * cameras; unlike findCamera, an exception from getCameraInfo propagates to the caller.
         */
        public static CameraSource findDefaultCamera() {
            int num = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            if (num == 0) { return null;}
            Camera.getCameraInfo(0, info);
            return new CameraSource(0, info.facing, info.orientation);
        }

        public boolean isBack() {
            return facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        public boolean isFront() {
            return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        /**
         * Any facing value other than the front constant prints as "back".
         */
        @Override public String toString() {
            return new StringBuilder("CameraSource{")
                    .append("id=").append(cameraId)
                    .append(", facing=").append(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    .append(", orientation=").append(orientation).append('}').toString();
        }

        /**
         * Parcelable requires this static CREATOR; it rebuilds instances through the Parcel
         * constructor.
         */
        public static final Creator<CameraSource> CREATOR = new Creator<CameraSource>() {

            @Override public CameraSource createFromParcel(Parcel source) {return new CameraSource(source);}

            @Override public CameraSource[] newArray(int size) {return new CameraSource[size];}
        };
    }//--- END OF STATIC CLASS ---


    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.VIDEO);
    /**
     * Atomic flags, so the compare-and-set in the apply methods acts only on a real change of
     * state.
     */
    public final AtomicBoolean sending = new AtomicBoolean(false);
    public final AtomicBoolean receiving = new AtomicBoolean(false);
    public final Call call;
    public final Rtcc rtcc;
    public final FrameFetcher audioControl;
    /**
     * Held weakly, so this module does not keep a producer alive; once it is collected,
     * getProducer returns null and unbindProducer does nothing.
     */
    public WeakReference<VideoProducer> producer = new WeakReference<>(null);
    /** Internally used, to tell you are not allowed to use this object at all */
    public boolean torndown;


    public VideoModule(Rtcc rtcc, Call call, FrameFetcher audioControl) {
        this.rtcc = rtcc;
        this.call = call;
        this.audioControl = audioControl;
    }


    /**
     * Gate for setProducer, start and stop: returns false, with an info log, after torndown is
     * set.
     */
    public final boolean isAlive() {
        if (this.torndown) {
            if (LOG.infoEnabled) {
                Log.i(LOG.tag, "VideoModule must not be [teardown]");
            }
            return false;
        }
        return true;
    }


    public boolean isReceiving() {
        return this.receiving.get();
    }

    public boolean isSending() {
        return this.sending.get();
    }


    public VideoProducer getProducer() {
        return this.producer.get();
    }

    /**
     * Passing the instance already bound does nothing, and null only unbinds the current producer.
     * Otherwise the old producer is stopped and unbound first, and the new one is bound to
     * call.videoSink. It is started at once if video is already being sent, so swapping producers
     * mid-send keeps frames flowing.
     */
    public void setProducer(VideoProducer value) {
        if (LOG.debugEnabled) {
            LOG.debug("producer(%s)", String.valueOf(value));
        }
        if (!isAlive()) { return;}
        // Identity comparison: an equal but different instance is still rebound.
        if (this.producer.get() == value) { return;}
        this.unbindProducer();
        if (value == null) { return;}
        value.onBind(this.call, this.call.videoSink);
        // onBind must come before onStart, so the producer has its sink before it produces.
        if (this.sending.get()) { value.onStart();}
        this.producer = new WeakReference<>(value);
    }

    /**
     * Unbinds the current [producer]
     */
    public void releaseProducer() {
        if (LOG.debugEnabled) {
            Log.d(LOG.tag, "releaseProducer()");
        }
        this.unbindProducer();
    }

    /**
     * Does not set the sending flag itself; it only queues the STARTVIDEO task for this call id.
     * When already sending, it logs and still queues the task.
     */
    public void start() {
        if (LOG.debugEnabled) {
            Log.d(LOG.tag, "start()");
        }
        if (!isAlive()) { return;}
        if (!Preconditions.checkRtccStatus(LOG, this.rtcc, Rtcc.Status.CONNECTED)) { return;}
        if (!Preconditions.checkCallStatus(LOG, this.call, Call.CallStatus.ACTIVE)) { return;}
        if (this.sending.get() && LOG.infoEnabled) {Log.i(LOG.tag, "Call is already [sending] video");}
        // Runs only when the rtcc status is CONNECTED and the call is ACTIVE; either failed check
        // returns above.
        this.call.executor.startTask(Call.CallAction.STARTVIDEO, this.call.callId);
    }

    public void stop() {
        if (LOG.debugEnabled) {
            Log.d(LOG.tag, "stop()");
        }
        if (!isAlive()) { return;}
        if (!Preconditions.checkRtccStatus(LOG, this.rtcc, Rtcc.Status.CONNECTED)) { return;}
        if (!Preconditions.checkCallStatus(LOG, this.call, Call.CallStatus.ACTIVE)) { return;}
        if (!this.sending.get() && LOG.infoEnabled) {Log.i(LOG.tag, "Call must be [sending] video");}
        // As with start, the task is queued even when not sending; the earlier line only logs.
        this.call.executor.startTask(Call.CallAction.STOPVIDEO, this.call.callId);
    }


    /**
     * Stops a started producer before onUnbind, so it never keeps running unbound; clearing the
     * reference makes later getProducer calls return null.
     */
    public final void unbindProducer() {
        VideoProducer prev = this.producer.get();
        if (prev == null) { return;}
        if (prev.isStarted()) { prev.onStop();}
        prev.onUnbind();
        this.producer.clear();
    }

    /**
     * Stores the profile in the call's options bundle under "video.profile" and then announces it
     * with a VideoProfileEvent; unlike the other setters it does not check torndown.
     */
    public final synchronized void setProfile(VideoProfile profile) {
        Bundle options = this.call.options.bundle;
        options.putSerializable("video.profile", profile);
        this.rtcc.bus.post(new VideoProfileEvent(this.call, profile));
    }


    public synchronized void setReceiving(boolean value) {
        this.applyReceiving(value, false);
    }

    /**
     * compareAndSet(!value, value) succeeds only when the flag actually flips: with receiving
     * false, applyReceiving(true) proceeds, and a second applyReceiving(true) returns at once.
     * Repeated calls therefore cause no duplicate consumer starts or events. silent suppresses the
     * VideoEvent post.
     */
    public final synchronized void applyReceiving(boolean value, boolean silent) {
        if (this.torndown) { return;}
        if (!this.receiving.compareAndSet(!value, value)) { return;}
        if (value) {
            // The large fetcher of audioControl is resumed or paused with the flag, but only while
            // audioControl reports active.
            if (this.audioControl.isActive()) {
                this.audioControl.largeFetcher.resumeFetching();
            }
        } else {
            if (this.audioControl.isActive()) {
                this.audioControl.largeFetcher.pause();
            }
        }
        // Only one-to-one calls have a single participant to update; conference calls skip this
        // step.
        if (!this.call.isConference()) {
            Participant participant = this.call.participant;
            if (participant != null) {
                ParticipantReceiver consumer = participant.getVideoConsumer();
                // Checking isStarted avoids starting or stopping a consumer that is already in the
                // wanted state.
                if (consumer != null && consumer.isStarted() != value) {
                    if (value) {consumer.onStart();}
                    else {consumer.onStop();}
                }
                participant.sendingVideo.set(value);
            }
        }
        if (!silent) {
            // The event carries the current values of both flags, not just the one that changed.
            this.rtcc.bus.post(new VideoEvent(this.call, this.sending.get(), this.receiving.get()));
        }
    }

    /**
     * Uses the same flip-only compare-and-set as applyReceiving. With no producer bound, only the
     * flag changes; a producer bound later by setProducer is started then, because sending is
     * already true.
     */
    public final synchronized void applySending(boolean value, boolean silent) {
        if (this.torndown) { return;}
        if (!this.sending.compareAndSet(!value, value)) { return;}
        // apply changes
        VideoProducer producer = this.producer.get();
        if (producer != null) {
            if (value) {producer.onStart();}
            else {producer.onStop();}
        }
        if (!silent) {
            this.rtcc.bus.post(new VideoEvent(this.call, this.sending.get(), this.receiving.get()));
        }
    }

}
