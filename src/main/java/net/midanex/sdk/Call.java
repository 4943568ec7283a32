/*
 * Represents one call from creation to teardown. Each Call builds its own sinks, video,
 * screenshare and audio modules, frame fetcher and conference manager. It sends control actions
 * such as START and STOP through a CallExecutor and receives native integer status codes in
 * updateStatus. updateStatus maps those codes to CallStatus, stamps active and end times, records
 * network info and traffic, and calls release on any end code. Each status change, including the
 * initial CREATING, is posted on rtcc.bus as a StatusEvent.
 */
package net.midanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.Keep;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.call2.AudioModule;
import app.call2.CallControlTask;
import app.call2.CallListener;
import app.call2.ConferenceManager;
import app.call2.FrameFetcher;
import app.call2.NetworkChangeReceiver;
import app.call2.RecordingModule;
import app.call2.ScreenshareModule;
import app.call2.Sink.DataChannelSink;
import app.call2.Sink.ScreenshareSink;
import app.call2.Sink.VideoSink;
import app.call2.VideoModule;
import app.call2.callbacks.DataListener;
import app.call2.callbacks.ModeListener;
import app.eventbus.EventMarker;
import app.eventbus.EventReceiver;
import app.call.usb.CallUtils.NetworkType;
import app.util.Logger2;
import e.b.a.util.StringUtils;
import net.midanex.sdk.event.call.StatusEvent;
import app.util.Preconditions;

/**
 * Besides the per-call state, nests the value types a call reports (stats, quality, history,
 * traffic) and the enums used for status and control.
 */
public class Call {

    @Keep
    public static class Stats {

        public float videoGrabRate;
        public float videoRateIn;
        public float videoRateOut;
        public long videoIpThroughputIn;
        public long videoIpThroughputOut;
        public long videoPacketLossIn;
        public long audioPacketLossIn;
        public long audioPacketMissed;
        public int videoJitterIn;
        public int videoWidthIn, videoHeightIn;
        public int videoWidthOut, videoHeightOut;
        public int cpu;
        public long timestamp;

    }

    /**
     * Immutable pair of local and remote values; the constructor is private, so create is the only
     * way to build one.
     */
    @Keep
    public static class QualityIndicator {

        public final int local;
        public final int remote;

        private QualityIndicator(int local, int remote) {
            this.local = local;
            this.remote = remote;
        }

        public static QualityIndicator create(int local, int remote) {
            return new QualityIndicator(local, remote);
        }

    }

    /**
     * Append-only list of history entries; 100 is the starting capacity, not a limit, and
     * entries() returns the live list rather than a copy.
     */
    @Keep
    public static class StatsHistory {
        public final List<HistoryEntry> entries = new ArrayList<>(100);

        @Keep
        public StatsHistory() {
        }

        public void add(HistoryEntry entry) {
            entries.add(entry);
        }

        /**
         * Builds an NqiEntry from the update time and the four NQI values and appends it.
         */
        @Keep
        public void addNqi(int updateTime,
                           int audioNqiIn,
                           int audioNqiOut,
                           int videoNqiIn,
                           int videoNqiOut) {

            add(new NqiEntry(
                    updateTime,
                    audioNqiIn, audioNqiOut,
                    videoNqiIn, videoNqiOut));

        }

        /**
         * Builds an FpsEntry from the update time, frame size and frame count and appends it.
         */
        @Keep
        public void addFps(int updateTime,
                           int width,
                           int height,
                           int frameCount) {

            add(new FpsEntry(
                    updateTime,
                    width, height,
                    frameCount));

        }

        public List<HistoryEntry> entries() {
            return entries;
        }

        public abstract static class HistoryEntry {
            public HistoryEntry(int updateTime) {
            }
        }

        public static class NqiEntry extends HistoryEntry {
            public NqiEntry(int updateTime, int audioNqiIn, int audioNqiOut, int videoNqiIn, int videoNqiOut) {
                super(updateTime);
            }
        }

        public static class FpsEntry extends HistoryEntry {
            public FpsEntry(int updateTime, int width, int height, int frameCount) {
                super(updateTime);
            }
        }

    }

    /**
     * The inbound constructor always uses CALL_INBOUND; isConference is true only for the two
     * CONFERENCE values.
     */
    public enum CallType {
        UNKNOWN, CALL_OUTBOUND,
        CALL_INBOUND, CONFERENCE_HOST,
        CONFERENCE_ATTENDEE; }

    /**
     * hangup accepts every value except ENDED; updateStatus sets ENDED on any of the three end
     * codes.
     */
    public enum CallStatus {
        CREATING, RINGING, PROCEEDING,
        ACTIVE,
        ENDED }

    /**
     * Chosen in updateStatus from the end code; LOCAL is chosen only when hangup() ran before
     * native reports LOCAL_ENDED.
     */
    public enum EndReason { LOCAL, REMOTE, DEAD_PARTY, UNEXPECTED }

    /**
     * Stays UNKNOWN until an ACTIVE_WEBRTC or ACTIVE_DRIVER code arrives.
     */
    public enum RemoteType { UNKNOWN, WEBRTC, DRIVER }

    public static class Traffic {

        /**
         * Number of received bytes.
         */
        public final long rxBytes;

        /**
         * Number of transmitted bytes.
         */
        public final long txBytes;

        /**
         * Snapshot of the cumulative bytes TrafficStats counts as received and sent for this app's
         * uid.
         */
        public Traffic() {
            int uid = android.os.Process.myUid();
            rxBytes = TrafficStats.getUidRxBytes(uid);
            txBytes = TrafficStats.getUidTxBytes(uid);
        }

        /**
         * Bytes moved since origin was taken: the current uid totals minus origin's. Example:
         * origin rx 1,000 and now 4,072 gives rxBytes 3,072.
         */
        public Traffic(Traffic origin) {
            int uid = android.os.Process.myUid();
            rxBytes = TrafficStats.getUidRxBytes(uid) - origin.rxBytes;
            txBytes = TrafficStats.getUidTxBytes(uid) - origin.txBytes;
        }

        @Override
        public String toString() {
            return StringUtils
                    .newBuilder("Traffic{rx=").append(formatBytes(rxBytes))
                    .append(", tx=").append(formatBytes(txBytes))
                    .append('}')
                    .toString();
        }

        /**
         * Picks the power of 1024 from the base-1024 log and prints at most one decimal. Example:
         * 1536 gives a log of about 1.06, so digitGroups is 1 and the result is "1.5 KB"; 500
         * gives group 0 and "500 B". Zero or negative returns "0" because the log would have no
         * usable value.
         */
        public static String formatBytes(long bytes) {
            if (bytes <= 0) return "0";
            String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB"};
            int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups))
                    + " " +
                    units[digitGroups];
        }

    }

    /**
     * Control actions sent through CallExecutor.startTask; each one carries a fixed int code.
     */
    public enum CallAction {
        START(0x4100), STARTNOVIDEO(0x41F0),
        STOP(0x4200), STARTVIDEO(0x4300),
        STOPVIDEO(0x4400), JOIN(0x4500),
        SWITCH(0x4600), PROFILESD(0x4700),
        PROFILEMD(0x4800), PROFILEHD(0x4900),
        LOCKPROFILE(0x4980), UNLOCKPROFILE(0x4990),
        HOLD(0x4a00), RESUME(0x4b00),
        STARTSHARE(0x4c00), STOPSHARE(0x4D00),

        STOPRECORD(0x4E3B), PAUSERECORD(0x4E3C),
        RESUMERECORD(0x4E3D), BOOKMARK(0x4E3E);

        public final int code;

        CallAction(int code) {
            this.code = code;
        }
    }

    /**
     * Seam between Call and the native side. DEFAULT is one shared Impl, so every call that uses
     * it shares a single worker thread.
     */
    public interface CallExecutor {

        Impl DEFAULT = new Impl();

        class Impl implements CallExecutor {
            /**
             * A single-thread executor runs control tasks one at a time, in submission order, off
             * the caller's thread.
             */
            public final ExecutorService executor = Executors.newSingleThreadExecutor();

            @Override
            public void startTask(CallAction action, int callId) {
                executor.execute(new CallControlTask(this, action, callId));
            }

            /**
             * Unlike startTask, this runs at once on the caller's thread and goes straight to the
             * native layer.
             */
            @Override
            public void updateNetworkInfo(String networkType, String carrierName) {
                Jni.nSetNetworkInfo(networkType, carrierName);
            }
        }

        void startTask(CallAction action, int callId);

        void updateNetworkInfo(String networkType, String carrierName);
    }

    /**
     * Call settings kept in a Bundle under string keys; each getter falls back to a default when
     * its key is absent.
     */
    public static class CallOptions {

        public static final VideoModule.CameraSource defaultCameraSource;

        static {
            VideoModule.CameraSource preferred = VideoModule.CameraSource.FRONT;
            defaultCameraSource = preferred == null ? VideoModule.CameraSource.findDefaultCamera() : preferred;
        }

        public static final ScreenshareModule.Resolution defaultResolution = ScreenshareModule.Resolution.HD_1080;

        public final Bundle bundle = new Bundle();

        public CallOptions() {
        }

        public Call.CallOptions setCameraSource(VideoModule.CameraSource source) {
            bundle.putParcelable("camera.source", source);
            return this;
        }

        /**
         * Defaults when unset: autofocus on, flash off, zoom 0.0, framerate 30, and video on (read
         * in Call.start).
         */
        public boolean isAutofocus() {
            return bundle.getBoolean("camera.autofocus", true);
        }

        public boolean isFlashOn() {
            return bundle.getBoolean("camera.flash", false);
        }

        public float getZoom() {
            return bundle.getFloat("camera.zoom", 0.0F);
        }

        public VideoModule.CameraSource getCameraSource() {
            VideoModule.CameraSource source = bundle.getParcelable("camera.source");
            // Falls back to the class-wide default camera when no source was set.
            return source == null ? Call.CallOptions.defaultCameraSource : source;
        }

        /**
         * Creates and stores the nested extras bundle on the first call, so changes made to the
         * returned bundle stay in these options.
         */
        public Bundle getExtras() {
            Bundle extras = bundle.getBundle("extras");
            if (extras == null) {
                extras = new Bundle();
                bundle.putBundle("extras", extras);
            }
            return extras;
        }

        public Call.CallOptions setVideo(boolean video) {
            bundle.putBoolean("video", video);
            return this;
        }

        @Override
        public String toString() {
            return bundle.toString();
        }

        public int getFramerate() {
            return bundle.getInt("video.framerate", 30);
        }

        public VideoModule.VideoProfile getVideoProfile() {
            VideoModule.VideoProfile profile = (VideoModule.VideoProfile)bundle.get("video.profile");
            return profile == null ? ((VideoModule.VideoProfile)null).VGA : profile;
        }

        /**
         * Copies origin's top-level entries into this instance's own bundle; a null origin leaves
         * empty options, so every getter returns its default.
         */
        public CallOptions(CallOptions origin) {
            super();
            if (origin != null) {
                bundle.putAll(origin.bundle);
            }
        }
    }

    public final CallListener session;
    public final CallExecutor executor;
    public final Rtcc rtcc;
    public final Logger2 log = Logger2.forCategory(Logger2.LogCategory.CALL);

    /**
     * Torn down and set to null by release.
     */
    public Participant participant;

    public boolean closed = false;

    /**
     * Stays -1 until the native side assigns an id; hangup uses it to decide whether a STOP can be
     * sent yet.
     */
    public int callId = -1;

    public String key;

    /**
     * Starts at CREATING; only updateStatus changes it afterwards, and only a real change posts an
     * event.
     */
    public CallStatus status = CallStatus.CREATING;
    public CallType type = CallType.UNKNOWN;
    public String sipId;
    public RemoteType remoteType = RemoteType.UNKNOWN;
    public CallOptions options = new CallOptions();
    public final VideoSink videoSink;
    public final ScreenshareSink screenshareSink;
    public final DataChannelSink dataChannelSink;
    public final FrameFetcher resources;
    public final VideoModule videoModule;
    public final ScreenshareModule screenshareModule;
    public final AudioModule audioModule;
    public final ConferenceManager statsCollector;
    /**
     * Registered when the call goes active and unregistered in release; a non-null value means a
     * registration is held.
     */
    public BroadcastReceiver connectivityReceiver;
    /**
     * Null until the call ends, then holds the traffic measured since baselineTraffic.
     */
    public Traffic traffic;
    /**
     * Snapshot taken at construction; the end-of-call traffic and toString both measure from it.
     */
    public final Traffic baselineTraffic = new Traffic();
    /**
     * All times use elapsedRealtime, so durations ignore wall-clock changes; 0 in activeStartTime
     * or endTime means that point has not been reached.
     */
    public final long createdTime = SystemClock.elapsedRealtime();
    public long activeStartTime = 0;
    public long endTime = 0;
    public EndReason endReason;
    public EventMarker preview = null;
    public EventReceiver frameRenderer = null;

    /**
     * Set by hangup; turns a later LOCAL_ENDED into EndReason.LOCAL instead of UNEXPECTED.
     */
    public boolean hangupRequested;

    /**
     * Driven mode is set by the remote party (mode event); the listeners are told of data and mode
     * events when set.
     */
    public boolean driven;
    public DataListener dataListener;
    public ModeListener modeListener;

    /**
     * Constructor for a call created on this side with the given type; callId stays -1 until it is
     * assigned. Options are copied into a new CallOptions, so later setters on the caller's object
     * don't reach this call.
     */
    public Call(Rtcc rtcc, CallListener session, CallExecutor executor, String key, CallType type, CallOptions options) {
        this.rtcc = rtcc;
        this.session = session;
        this.executor = executor;
        this.key = key;
        this.options = new CallOptions(options);
        this.type = type;

        // resources is built before the video and screenshare modules because both of them take
        // it.
        videoSink = new VideoSink(rtcc, this);
        screenshareSink = new ScreenshareSink(rtcc, this);
        dataChannelSink = new DataChannelSink(rtcc, this);
        resources = new FrameFetcher(this);
        videoModule = new VideoModule(rtcc, this, resources);
        screenshareModule = new ScreenshareModule(rtcc, this, resources);
        audioModule = new AudioModule(rtcc, this, AudioModule.NativeListener.INSTANCE);
        statsCollector = new ConferenceManager(rtcc, this, ConferenceManager.NoOpListener.DEFAULT);

        // Announces the initial CREATING status.
        rtcc.bus.post(new StatusEvent(this, status));
    }

    /**
     * Constructor for an incoming call whose id is already known; the type is fixed to
     * CALL_INBOUND and options stay at their defaults.
     */
    public Call(Rtcc rtcc, CallListener session, CallExecutor executor, int callId, String key) {
        super();
        this.rtcc = rtcc;
        this.session = session;
        this.executor = executor;
        this.key = key;
        this.callId = callId;
        this.type = CallType.CALL_INBOUND;

        videoSink = new VideoSink(rtcc, this);
        screenshareSink = new ScreenshareSink(rtcc, this);
        dataChannelSink = new DataChannelSink(rtcc, this);
        resources = new FrameFetcher(this);
        videoModule = new VideoModule(rtcc, this, resources);
        screenshareModule = new ScreenshareModule(rtcc, this, resources);
        audioModule = new AudioModule(rtcc, this, AudioModule.NativeListener.INSTANCE);
        statsCollector = new ConferenceManager(rtcc, this, ConferenceManager.NoOpListener.DEFAULT);

        rtcc.bus.post(new StatusEvent(this, status));
    }

    /**
     * Milliseconds spent active: 0 if the call never went active, otherwise measured up to endTime
     * or to now. Example: active at 10,000, no end yet and now 25,000 gives 15,000.
     */
    public long getActiveDuration() {
        if (activeStartTime == 0) {
            return 0;
        }
        long endTime = this.endTime == 0 ? SystemClock.elapsedRealtime() : this.endTime;
        return endTime - this.activeStartTime;
    }

    /**
     * Milliseconds since construction, up to endTime if the call has ended, otherwise up to now.
     */
    public long getDuration() {
        long endTime = this.endTime == 0 ? SystemClock.elapsedRealtime() : this.endTime;
        return endTime - this.createdTime;
    }

    /**
     * Tears down everything the call built and detaches it from the session; updateStatus runs it
     * on every end code.
     */
    public void release() {
        if (participant != null) {
            participant.teardown();
            participant = null;
        }
        // Clearing the field after unregistering keeps a second release from unregistering it
        // again, which Android rejects with an exception.
        if (connectivityReceiver != null) {
            rtcc.context().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        // Marks recording torn down, then tears down and drops every conference participant and
        // the listener.
        RecordingModule tracker = statsCollector.recorder;
        tracker.tornDown = true;
        tracker.state = RecordingModule.RecordingState.UNDEFINED;
        for (int i = 0; i < statsCollector.participants.size(); i++) {
            statsCollector.participants.valueAt(i).teardown();
        }
        statsCollector.participants.clear();
        if (statsCollector.listener != null) {
            statsCollector.listener = null;
        }

        // Each module has its torn-down flag set before its producer or consumer bindings are
        // dropped.
        videoModule.torndown = true;
        videoModule.unbindProducer();

        screenshareModule.tornDown = true;
        screenshareModule.unbindConsumer();
        screenshareModule.unbindProducer();

        // The audio handler gets a message before the audio fields are reset to STOPPED with no
        // route.
        audioModule.handler.sendEmptyMessage(8);
        audioModule.tornDown = true;
        audioModule.state = AudioModule.AudioState.STOPPED;
        audioModule.audioFocusRequiredAgain = false;
        audioModule.audioRoute = null;
        audioModule.audioRouteChanged = false;

        videoSink.tornDown = true;
        screenshareSink.tornDown = true;

        resources.tornDown = true;
        resources.largeFrames.teardown();
        resources.smallFrames.teardown();
        resources.largeFetcher.teardown();
        resources.smallFetcher.teardown();

        // Last step: the session no longer refers to this call.
        session.call = null;
    }

    /**
     * Asks the native side to stop the call. It is ignored, with a logged reason, unless Rtcc is
     * CONNECTED or NETWORK_LOST and the call has not ENDED.
     */
    public void hangup() {
        if (log.debugEnabled) {
            Log.d(log.tag, "hangup()");
        }

        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) {
            return;
        }

        if (status != CallStatus.CREATING && status != CallStatus.PROCEEDING
                && status != CallStatus.RINGING && status != CallStatus.ACTIVE) {
            log.error("Precondition: The [call] must be [%s] or [%s] or [%s] or [%s] but is [%s]",
                    CallStatus.CREATING, CallStatus.PROCEEDING, CallStatus.RINGING, CallStatus.ACTIVE, status);
            return;
        }

        // Recorded even when no STOP can be sent yet, so a later LOCAL_ENDED counts as a local
        // hangup.
        hangupRequested = true;

        // Without a callId there is nothing to address a STOP to, so only the flag is kept.
        if (callId == -1) { // if call has no callId assigned yet
            if (log.debugEnabled) Log.d(log.tag, "Call not yet created, requesting hangup on next status");
            return;
        }

        executor.startTask(CallAction.STOP, callId);
    }

    public boolean isConference() {
        return (type == CallType.CONFERENCE_ATTENDEE || type == CallType.CONFERENCE_HOST);
    }

    public final void start() {
        // Video counts as on unless setVideo(false) stored false; the flag picks START or
        // STARTNOVIDEO.
        if (options.bundle.getBoolean("video", true)) {
            executor.startTask(CallAction.START, callId);
        } else {
            executor.startTask(CallAction.STARTNOVIDEO, callId);
        }
    }

    /**
     * Maps a native status code to a CallStatus and performs its side effects. 28976 and any
     * unknown code post no event, and the end codes run release before the event is posted.
     */
    public void updateStatus(int updatedStatus) {
        if (log.debugEnabled) {
            log.verbose("updateStatus(status=%s)", callStatusToString(updatedStatus));
        }

        // status stays null for codes that change nothing, which skips the event at the end.
        Call.CallStatus status = null;
        EndReason endReason1 = EndReason.UNEXPECTED;

        switch (updatedStatus) {
            case 29008: { // PROCEEDING
                status = CallStatus.PROCEEDING;
                break;
            }
            case 28960: { // RINGING
                status = CallStatus.RINGING;
                break;
            }
            // Plain ACTIVE changes nothing; only ACTIVE_WEBRTC or ACTIVE_DRIVER set the remote
            // type and make the call active.
            case 28976: { // ACTIVE
                if (log.debugEnabled) Log.d(log.tag, "Waiting for secondary ACTIVE callback");
                break;
            }
            case 28977: // ACTIVE_WEBRTC
            case 28978: { // ACTIVE_DRIVER

                if (updatedStatus == 28977)
                    remoteType = RemoteType.WEBRTC;

                if (updatedStatus == 28978)
                    remoteType = RemoteType.DRIVER;

                status = CallStatus.ACTIVE;

                // Reset on each active code, so a repeated active code moves the start that
                // getActiveDuration measures from.
                this.activeStartTime = SystemClock.elapsedRealtime();

                // Classifies the active network for the native layer. It stays UNKNOWN without
                // ACCESS_NETWORK_STATE, without a connected network, or for any type or subtype
                // not listed.
                NetworkType type = NetworkType.UNKNOWN;
                final Context context = rtcc.context();
                if (context.checkPermission("android.permission.ACCESS_NETWORK_STATE",
                        android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        switch (info.getType()) {
                            // Ethernet and WiMAX are reported as WIFI.
                            case ConnectivityManager.TYPE_ETHERNET:
                            case ConnectivityManager.TYPE_WIFI:
                            case ConnectivityManager.TYPE_WIMAX:
                                type = NetworkType.WIFI;
                                break;
                            case ConnectivityManager.TYPE_MOBILE:
                                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                switch (telephonyManager.getNetworkType()) {
                                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    case TelephonyManager.NETWORK_TYPE_CDMA:
                                    case TelephonyManager.NETWORK_TYPE_EDGE:
                                    case TelephonyManager.NETWORK_TYPE_GSM:
                                    case TelephonyManager.NETWORK_TYPE_IDEN:
                                        type = NetworkType.MOBILE_2G;
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    case TelephonyManager.NETWORK_TYPE_HSPA:
                                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                    case TelephonyManager.NETWORK_TYPE_UMTS:
                                        type = NetworkType.MOBILE_3G;
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_LTE:
                                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                                    case 19: // LTE_CA
                                        type = NetworkType.MOBILE_4G;
                                        break;

                                    case 20: // NR
                                        type = NetworkType.MOBILE_5G;
                                        break;

                                }
                        }
                    }
                }

                final String networkType = type.label;
                // The carrier name is read whatever the network type, so it can name a carrier
                // while the call runs on Wi-Fi.
                String carrierName = ((TelephonyManager) rtcc.context().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
                log.debug("updateNetworkInfo(type:%s, carrier:%s)", networkType, carrierName);

                executor.updateNetworkInfo(networkType, carrierName);

                // Registered here and unregistered in release.
                connectivityReceiver = new NetworkChangeReceiver(this);
                rtcc.context().registerReceiver(
                        connectivityReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                break;
            }

            case 28992: // ENDED
            case 28993: // LOCAL_ENDED
            case 28994: // DEAD_PARTY

                status = CallStatus.ENDED;

                // Example: LOCAL_ENDED after hangup() gives LOCAL, the same code without hangup
                // gives UNEXPECTED, and ENDED gives REMOTE.
                switch (updatedStatus) {
                    case 28992:
                        endReason1 = EndReason.REMOTE;
                        break;

                    case 28993:
                        endReason1 = hangupRequested ? EndReason.LOCAL : EndReason.UNEXPECTED;
                        break;

                    case 28994:
                        endReason1 = EndReason.DEAD_PARTY;
                        break;
                }

                // The end time and traffic are fixed before release, so toString and later reads
                // report the finished call.
                this.endTime = SystemClock.elapsedRealtime();

                traffic = new Traffic(baselineTraffic);

                this.endReason = endReason1;
                log.verbose(toString());

                // release runs before status becomes ENDED and its event is posted, so listeners
                // receive a call that is already torn down.
                release();

                break;

            // Codes such as INCOMING or PAUSED land here and return without touching status.
            default:
                log.debug("updateStatus(status=%s) Unknown status", updatedStatus);
                return;
        }

        // Posts only on a real change; a repeated RINGING, for example, is not reported twice.
        if (status != null && status != this.status) {
            this.status = status;
            rtcc.bus.post(new StatusEvent(this, status));
        }
    }

    /**
     * Turns a status code into its label for logging; any code not listed gives null.
     */
    private static String callStatusToString(int status) {
        switch (status) {
            case 28944:
                return "INCOMING";
            case 28960:
                return "RINGING";
            case 28976:
                return "ACTIVE";
            case 28977:
                return "ACTIVE_WEBRTC";
            case 28978:
                return "ACTIVE_DRIVER";
            case 28992:
                return "ENDED";
            case 28993:
                return "LOCAL_ENDED";
            case 28994:
                return "DEAD_PARTY";
            case 29008:
                return "PROCEEDING";
            case 29024:
                return "PAUSED";
            case 29088:
                return "RECORD_STARTED";
            case 29089:
                return "RECORD_PAUSED";
            case 29104:
                return "RECORD_STOPPED";
            default:
                return null;
        }
    }

    /**
     * Summary for logs. Before the call ends, traffic is measured live from baselineTraffic;
     * durations go through DateUtils.formatElapsedTime, so 65 seconds shows as 01:05.
     */
    @Override
    public String toString() {
        StringBuilder builder = StringUtils.newBuilder("Call{")
                .append("id=").append(callId)
                .append(", key='");
        StringUtils.appendSeparated(builder, key, '\'', ", status=");
        builder.append(status)
                .append(", type=").append(type)
                .append(", sipId='");
        StringUtils.appendSeparated(builder, sipId, '\'', ", remoteType=");
        return builder.append(remoteType)
                .append(", endReason=").append(endReason)
                .append(", traffic=").append(traffic == null ? new Traffic(baselineTraffic) : traffic)
                .append(", duration=").append(android.text.format.DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(getDuration())))
                .append(", activeDuration=").append(android.text.format.DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(getActiveDuration())))
                .append('}')
                .toString();
    }

}
