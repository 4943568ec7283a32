/*
 * Runs the audio side of a call: it starts and stops native audio through Jni, mutes the player
 * and recorder, moves output between speaker and headset (wired or Bluetooth SCO), holds audio
 * focus, and pauses audio during phone calls. Public methods such as mutePlayer, muteRecorder and
 * updateAudioState only post numbered messages to AudioHandler, whose single thread changes the
 * native engine and the shared flags in queue order. Message 1 (start) registers the headset
 * receivers, starts native audio, requests focus and applies the route, and message 0 (stop)
 * undoes each step. On focus loss the current mute flags are saved into the Boolean fields and
 * both sides are muted. On focus gain those saved values are played back. The wired and Bluetooth
 * receivers call updateAudioRoute, which posts an AudioRouteEvent and re-applies speakerphone and
 * SCO.
 */
package app.call2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Objects;

import app.util.Logger2;
import app.util.Permission;
import app.util.Preconditions;
import app.util.AppInfo;
import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;

public class AudioModule {

    public static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.AUDIO);

    /**
     * Marker interface with a shared empty INSTANCE; the handler only checks that nativeListener
     * is non-null before each native call.
     */
    public interface NativeListener {

        NativeListener INSTANCE = new NativeListener() {

        };

    }

    /**
     * Volatile so other threads see the handler thread's writes: start moves it STARTING to
     * STARTED and stop moves it STOPPING to STOPPED.
     */
    public volatile AudioState state = AudioState.STOPPED;
    /**
     * Whether the engine last asked for audio to start rather than stop.
     */
    public boolean startRequested;
    /**
     * Mirror of the native mute state, changed only by handler messages 2 to 5 and reset to false
     * on stop.
     */
    public boolean playerMuted;
    public boolean recorderMuted;

    /**
     * When true, isActive returns false, so mute requests are dropped instead of queued.
     */
    public volatile boolean tornDown;

    /**
     * Null means nothing is saved. False means applyAudioFocusLoss muted that side and restore
     * will unmute it. A side that was already muted stays null, so for example a user-muted
     * recorder is still muted after focus returns.
     */
    public Boolean playerMuteBeforeFocusLoss;
    public Boolean recorderMuteBeforeFocusLoss;

    public final Rtcc rtcc;
    public final Call call;

    public final AudioManager audioManager;
    public final AudioHandler handler;
    public final NativeListener nativeListener;
    /**
     * Instant apps skip audio focus: the request is treated as failed and MODIFY_AUDIO_SETTINGS is
     * not checked.
     */
    public final boolean skipAudioFocus;

    /**
     * Registered when start is handled and unregistered on stop; headsetReceiverRegistered tracks
     * which.
     */
    public final WiredHeadsetReceiver headsetReceiver = new WiredHeadsetReceiver();

    /**
     * Registered on start only when the BLUETOOTH permission is granted.
     */
    public final BluetoothHeadsetReceiver bluetoothReceiver = new BluetoothHeadsetReceiver();

    /**
     * Built lazily once on API 26 and later and reused, so stop abandons the same request that was
     * granted.
     */
    public AudioFocusRequest focusRequest;

    /**
     * Read on the handler thread when the start message is handled and passed to nStartAudio, so
     * they must hold their final values by then.
     */
    public volatile int sampleRate;
    public volatile int bufferSize;
    /**
     * Starts as SPEAKER; the constructor switches it to HEADSET when a wired, A2DP or SCO device
     * is already on.
     */
    public AudioRoute audioRoute = AudioRoute.SPEAKER;
    public boolean audioRouteChanged;

    /**
     * Set when focus was refused during an active phone call; it makes applyAudioFocusGain request
     * focus again instead of only restoring mute state.
     */
    public boolean audioFocusRequiredAgain;
    public boolean headsetReceiverRegistered;
    public boolean bluetoothReceiverRegistered;
    /**
     * True once SCO reported on after a start attempt; stopBluetooth returns early while it is
     * false.
     */
    public boolean bluetoothScoActive;
    /**
     * Set by the Bluetooth receiver, so updateAudioState starts SCO for a connected headset even
     * when no A2DP output is listed.
     */
    public boolean bluetoothHeadsetConnected;

    /**
     * Checks permissions, picks the initial route from the devices already attached, and starts
     * the handler thread that all later audio work runs on.
     */
    public AudioModule(Rtcc rtcc, Call call, NativeListener nativeListener) {
        this.rtcc = rtcc;
        this.call = call;
        this.nativeListener = nativeListener;
        Context context = rtcc.context();

        skipAudioFocus = AppInfo.isInstantApp(context);
        if (skipAudioFocus) {
            Preconditions.checkPermissions(log, context, AudioModule.class.getSimpleName(), Permission.RECORD_AUDIO);
        } else {
            Preconditions.checkPermissions(log, context, AudioModule.class.getSimpleName(), Permission.RECORD_AUDIO,
                    Permission.MODIFY_AUDIO_SETTINGS);
        }

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn() || isBluetoothA2dpOn(audioManager) || audioManager.isBluetoothScoOn()) {
            audioRoute = AudioRoute.HEADSET;
        }
        // Speakerphone failures are ignored so construction finishes with the route still recorded
        // in audioRoute.
        try {
            audioManager.setSpeakerphoneOn(audioRoute == AudioRoute.SPEAKER);
        } catch (Exception ignore) {
        }

        // One thread handles every message in order, so start, stop, mute and route steps never
        // run at the same time.
        HandlerThread thread = new HandlerThread("AudioModuleHandlerThread");
        thread.start();
        handler = new AudioHandler(thread);
    }

    /**
     * Below API 26 this asks the deprecated flag. Otherwise it scans the output devices for an
     * A2DP type, and a null or empty list gives false.
     */
    public static boolean isBluetoothA2dpOn(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT < 26) {
            //noinspection deprecation
            return audioManager.isBluetoothA2dpOn();
        }

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices != null && devices.length > 0) {
            for (AudioDeviceInfo info : devices) {
                if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                    return true;
            }
        }
        return false;
    }

    /**
     * Example: recorder unmuted, player muted. The recorder is saved as false and muted; the
     * player stays null, so a later restore unmutes only the recorder. A field that is already
     * non-null is left alone, so a repeated loss keeps the first saved value.
     */
    public final void applyAudioFocusLoss() {
        if (log.debugEnabled) {
            Log.d(log.tag, "applyAudioFocusLoss()");
        }

        if (recorderMuteBeforeFocusLoss == null) {
            if (!recorderMuted) {
                recorderMuteBeforeFocusLoss = false;
                muteRecorder(true);
            }
        }
        if (playerMuteBeforeFocusLoss == null) {
            if (!playerMuted) {
                playerMuteBeforeFocusLoss = false;
                mutePlayer(true);
            }
        }
    }

    public final boolean isActive() {
        if (tornDown) {
            if (log.infoEnabled) {
                Log.i(log.tag, "AudioModule must not be [teardown]");
            }
            return false;
        }
        return true;
    }

    /**
     * Posts 4 to mute or 5 to unmute; playerMuted changes only when the handler runs that message.
     */
    public void mutePlayer(boolean mute) {
        if (log.debugEnabled) {
            log.debug("mutePlayer(%b)", mute);
        }
        if (!isActive()) return;
        handler.sendEmptyMessage(mute ? 4 : 5);
    }

    /**
     * Posts 2 to mute or 3 to unmute, handled on the handler thread like mutePlayer.
     */
    public void muteRecorder(boolean mute) {
        if (log.debugEnabled) {
            log.debug("muteRecorder(%b)", mute);
        }
        if (!isActive()) return;
        handler.sendEmptyMessage(mute ? 2 : 3);
    }

    public final void requestAudioFocus(Context context) {
        if (log.debugEnabled) {
            Log.d(log.tag, "requestAudioFocus()");
        }
        int audioFocusRequest = 0;
        // Any running call-state listener is stopped first, so it is restarted only on the paths
        // below that need it.
        handler.stopPhoneStateListener();
        if (skipAudioFocus) {
            audioFocusRequest = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        } else if (Build.VERSION.SDK_INT >= 26) {
            if (focusRequest == null) {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

                focusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(playbackAttributes)
                                .setOnAudioFocusChangeListener(handler)
                                .build();
            }
            audioFocusRequest = audioManager.requestAudioFocus(focusRequest);
        } else {
            //noinspection deprecation
            audioFocusRequest = audioManager.requestAudioFocus(handler,
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        }

        // A refused focus matters only when the phone itself is in a call. A missing
        // TelephonyManager counts as idle.
        boolean isAudioFocusRequestFailed = audioFocusRequest != AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        boolean isTelephonyCallIdle = true;
        if (isAudioFocusRequestFailed) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (log.errorEnabled) {
                Log.e(log.tag, "Unable to request Audio Focus");
            }
            int callState = tm != null ? tm.getCallState() : TelephonyManager.CALL_STATE_IDLE;
            log.warn("Current call state: " + callStateToString(callState));
            if (callState != TelephonyManager.CALL_STATE_IDLE) {
                isTelephonyCallIdle = false;
            }
        }

        // Example: focus refused while the phone is OFFHOOK. Both sides are muted and saved, and
        // the call-state listener waits for IDLE to retry. Focus granted, or refused with the
        // phone idle, takes the else branch: communication mode is set and saved mute state is
        // played back.
        if (isAudioFocusRequestFailed && !isTelephonyCallIdle) {
            audioFocusRequiredAgain = true;
            applyAudioFocusLoss();
            AudioHandler.startPhoneStateListener(handler);
        } else {
            audioFocusRequiredAgain = false;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            restorePlayerAndRecorderState();
            // Below API 21 the listener also runs after success, so a phone call going OFFHOOK
            // still mutes audio there.
            if (Build.VERSION.SDK_INT < 21) {
                AudioHandler.startPhoneStateListener(handler);
            }
        }
    }

    /**
     * Each saved value is applied and then cleared to null, so a second restore does nothing until
     * the next focus loss; the route is re-applied at the end.
     */
    public final void restorePlayerAndRecorderState() {
        log.debug("restorePlayerAndRecorderState(restoreRecorderState=%s, restorePlayerState=%s)",
                String.valueOf(recorderMuteBeforeFocusLoss), String.valueOf(playerMuteBeforeFocusLoss));

        if (recorderMuteBeforeFocusLoss != null) {
            muteRecorder(recorderMuteBeforeFocusLoss);
            recorderMuteBeforeFocusLoss = null;
        }

        if (playerMuteBeforeFocusLoss != null) {
            mutePlayer(playerMuteBeforeFocusLoss);
            playerMuteBeforeFocusLoss = null;
        }

        updateAudioState();
    }

    /**
     * The event is posted only when the route really changes, but speaker and SCO are re-applied
     * every time.
     */
    public final void updateAudioRoute(AudioRoute route) {
        log.debug("updateAudioRoute(%s -> %s)", this.audioRoute, route);
        if (this.audioRoute != route) {
            this.audioRoute = route;
            rtcc.bus().post(new AudioRouteEvent(this.call, this.audioRoute));
        }

        updateAudioState();
    }

    /**
     * HEADSET turns speakerphone off and posts 7 (start SCO) only when Bluetooth audio is present,
     * so a wired headset alone gets no SCO. SPEAKER turns speakerphone on and posts 6 to stop SCO.
     */
    public final void updateAudioState() {
        log.debug("updateAudioState(route=%s)", audioRoute);
        if (audioRoute == AudioRoute.HEADSET) {
            try {
                audioManager.setSpeakerphoneOn(false);
            } catch (Exception ignore) {
            }
            if (isBluetoothA2dpOn(audioManager) || bluetoothHeadsetConnected) {
                handler.sendEmptyMessage(7);
            }
        } else {
            try {
                audioManager.setSpeakerphoneOn(audioRoute == AudioRoute.SPEAKER);
            } catch (Exception ignore) {
            }
            handler.sendEmptyMessage(6);
        }
    }

    /**
     * Used only for log text; any value other than the three states gives "UNKNOWN".
     */
    public static String callStateToString(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                return "IDLE";
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return "OFFHOOK";
            case TelephonyManager.CALL_STATE_RINGING:
                return "RINGING";
            default:
                return "UNKNOWN";
        }
    }

    public enum AudioState {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }

    /**
     * HEADSET covers both wired and Bluetooth output.
     */
    public enum AudioRoute {
        SPEAKER,
        HEADSET
    }

    /**
     * Built on the handler thread, so its callbacks arrive on that thread's looper. Example: IDLE,
     * RINGING, OFFHOOK, IDLE mutes at OFFHOOK and runs applyAudioFocusGain two seconds after the
     * final IDLE. RINGING is only recorded.
     */
    public class CallStateListener extends PhoneStateListener {

        public final Context context;
        public final TelephonyManager telephonyManager;
        public int lastCallState = TelephonyManager.CALL_STATE_IDLE;
        public boolean listening;

        public CallStateListener(Context context) {
            this.context = context;
            this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        @Override
        public void onCallStateChanged(int callState, String incomingNumber) {
            super.onCallStateChanged(callState, incomingNumber);
            log.debug("onCallStateChanged(%s -> %s)",
                    callStateToString(lastCallState),
                    callStateToString(callState));
            switch (callState) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    applyAudioFocusLoss();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // An IDLE report that follows IDLE is not a call ending and is ignored.
                    if (lastCallState != TelephonyManager.CALL_STATE_IDLE) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                applyAudioFocusGain(AudioModule.this);
                            }
                        }, 2000L);
                    }
                    break;
            }
            lastCallState = callState;
        }
    }

    /**
     * Serial worker for the message codes listed in handleMessage, and also the focus-change
     * listener passed to AudioManager.
     */
    @SuppressLint("HandlerLeak")
    public class AudioHandler extends Handler implements AudioManager.OnAudioFocusChangeListener {

        public static final int DEFAULT_WHAT = 0;

        public final HandlerThread thread;
        public CallStateListener callStateListener;
        /**
         * Counts re-sends of message 7 while SCO is still off; after the tenth no more are
         * scheduled.
         */
        public int scoRetries = 0;

        public AudioHandler(HandlerThread thread) {
            super(thread.getLooper());
            this.thread = thread;

            // creates the call state listener on the handler thread
            this.sendEmptyMessage(-1);
        }

        /**
         * Does nothing without the BLUETOOTH permission or when SCO was never marked active.
         */
        public final void stopBluetooth(Context context) {
            if (log.debugEnabled) {
                Log.d(log.tag, "stopBluetooth()");
            }

            if (!Permission.BLUETOOTH.isGranted(context)) {
                return;
            }

            if (!bluetoothScoActive) {
                return;
            }

            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            bluetoothScoActive = false;
        }

        @Override
        public void handleMessage(Message message) {
            Context context = rtcc.context();
            switch (message.what) {
                case -1: // create the call state listener
                    if (callStateListener == null) {
                        callStateListener = new CallStateListener(context);
                    }
                    break;

                case 0: // stop
                    // Dropping a queued start keeps it from undoing this stop.
                    removeMessages(1);
                    state = AudioState.STOPPING;

                    if (Permission.BLUETOOTH.isGranted(context)) {
                        if (bluetoothReceiverRegistered) {
                            context.unregisterReceiver(bluetoothReceiver);
                            bluetoothReceiverRegistered = false;
                        }
                        stopBluetooth(context);
                    }

                    if (headsetReceiverRegistered) {
                        context.unregisterReceiver(headsetReceiver);
                        headsetReceiverRegistered = false;
                    }

                    stopPhoneStateListener();

                    audioManager.setMode(AudioManager.MODE_NORMAL);

                    int audioFocusRequest = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
                    if (Build.VERSION.SDK_INT >= 26) {
                        // no request was built when audio focus was never requested
                        if (focusRequest != null) {
                            audioFocusRequest = audioManager.abandonAudioFocusRequest(focusRequest);
                        }
                    } else {
                        //noinspection deprecation
                        audioFocusRequest = audioManager.abandonAudioFocus(AudioHandler.this);
                    }

                    if (audioFocusRequest != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        log.error("Unable to abandon Audio Focus: " + audioFocusRequest);
                    }

                    // Native audio stops after focus and receivers are released.
                    Objects.requireNonNull(nativeListener);
                    Jni.nStopAudio();
                    state = AudioState.STOPPED;

                    // Flags go back to unmuted so the next start begins clean; no AudioEvent is
                    // posted for this reset.
                    recorderMuted = false;
                    playerMuted = false;
                    audioFocusRequiredAgain = false;
                    break;

                case 1: // start
                    // Dropping a queued stop keeps it from undoing this start.
                    removeMessages(0);
                    state = AudioState.STARTING;

                    if (!headsetReceiverRegistered) {
                        context.registerReceiver(headsetReceiver, headsetReceiver.filter);
                        headsetReceiverRegistered = true;
                    }

                    if (Permission.BLUETOOTH.isGranted(context)) {
                        if (!bluetoothReceiverRegistered) {
                            context.registerReceiver(bluetoothReceiver, bluetoothReceiver.filter);
                            bluetoothReceiverRegistered = true;
                        }
                    }

                    Objects.requireNonNull(nativeListener);
                    // Native audio starts before focus is requested. A refused request queues mute
                    // messages that run after this case ends.
                    Jni.nStartAudio(sampleRate, bufferSize);

                    requestAudioFocus(context);

                    // Marked STARTED even when focus was refused, then the current route is
                    // applied.
                    state = AudioState.STARTED;
                    updateAudioState();
                    break;

                // Each mute case updates the native side and the flag, then posts an AudioEvent
                // carrying both current flags in recorder, player order.
                case 2: // muteRecorder(true)
                    Objects.requireNonNull(nativeListener);
                    Jni.nMuteRecording(true);
                    recorderMuted = true;
                    rtcc.bus().post(new AudioEvent(call, true, playerMuted));
                    break;

                case 3: // muteRecorder(false)
                    Objects.requireNonNull(nativeListener);
                    Jni.nMuteRecording(false);
                    recorderMuted = false;
                    rtcc.bus().post(new AudioEvent(call, false, playerMuted));
                    break;

                case 4: // mutePlayer(true)
                    Objects.requireNonNull(nativeListener);
                    Jni.nMutePlaying(true);
                    playerMuted = true;
                    rtcc.bus().post(new AudioEvent(call, recorderMuted, true));
                    break;

                case 5: // mutePlayer(false)
                    Objects.requireNonNull(nativeListener);
                    Jni.nMutePlaying(false);
                    playerMuted = false;
                    rtcc.bus().post(new AudioEvent(call, recorderMuted, false));
                    break;

                case 6: // SPEAKER
                    // Pending SCO retries are cancelled before SCO is stopped.
                    removeMessages(7);
                    stopBluetooth(context);
                    break;

                case 7: // HEADSET
                    // A pending SCO stop is cancelled first. Example: if SCO comes on only after
                    // three seconds, message 7 is re-sent three times, one second apart, and
                    // scoRetries ends at 3.
                    removeMessages(6);
                    log.verbose("startBluetoothSco() retry:" + scoRetries);
                    if (log.debugEnabled) {
                        Log.d(log.tag, "startBluetooth()");
                    }
                    if (Permission.BLUETOOTH.isGranted(context)) {
                        if (!bluetoothScoActive) {
                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);
                            bluetoothScoActive = audioManager.isBluetoothScoOn();
                        }
                    }
                    if (!audioManager.isBluetoothScoOn() && ++scoRetries <= 10) {
                        sendEmptyMessageDelayed(7, 1000L);
                    }
                    break;

                case 8:
                    // Quitting the looper ends the thread and drops messages still queued.
                    thread.quit();
                    break;

                default:
                    // ignore
            }
        }

        /**
         * GAIN restores or re-requests focus and LOSS_TRANSIENT mutes both sides. A permanent LOSS
         * and CAN_DUCK are only logged.
         */
        @Override
        public synchronized void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (log.debugEnabled) {
                        Log.d(log.tag, "onAudioFocusChange(AUDIOFOCUS_GAIN)");
                    }
                    applyAudioFocusGain(AudioModule.this);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (log.debugEnabled) {
                        Log.d(log.tag, "onAudioFocusChange(AUDIOFOCUS_LOSS)");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (log.debugEnabled) {
                        Log.d(log.tag, "onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)");
                    }
                    applyAudioFocusLoss();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (log.debugEnabled) {
                        Log.d(log.tag, "onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)");
                    }
                    break;
                default:
                    log.debug("onAudioFocusChange(%d)", focusChange);
            }
        }

        /**
         * Does nothing until message -1 has created the listener, or while it is already
         * listening. Below API 23 it also needs READ_PHONE_STATE.
         */
        public static void startPhoneStateListener(AudioHandler handler) {
            if (handler.callStateListener != null
                    && handler.callStateListener.telephonyManager != null
                    && !handler.callStateListener.listening) {
                if (log.debugEnabled) {
                    Log.d(log.tag, "PhoneStateListener.listen()");
                }
                if (Build.VERSION.SDK_INT < 23
                        && !Permission.READ_PHONE_STATE.isGranted(handler.callStateListener.context)) {
                    log.warn("Permission [" + Permission.READ_PHONE_STATE + "] is required to use PhoneStateListener");
                } else {
                    handler.callStateListener.listening = true;
                    handler.callStateListener.telephonyManager.listen(handler.callStateListener,
                            PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        }

        public final void stopPhoneStateListener() {
            if (callStateListener != null
                    && callStateListener.telephonyManager != null
                    && callStateListener.listening) {
                if (log.debugEnabled) {
                    Log.d(log.tag, "PhoneStateListener.unlisten()");
                }
                callStateListener.telephonyManager.listen(callStateListener,
                        PhoneStateListener.LISTEN_NONE);
                callStateListener.listening = false;
                // Resetting to IDLE means the first IDLE report of the next session is not taken
                // as a phone call ending.
                callStateListener.lastCallState = TelephonyManager.CALL_STATE_IDLE;
            }
        }
    }

    /**
     * The plug broadcast's state extra is 0 for unplugged and 1 for plugged; a missing extra gives
     * -1 and matches neither. Example: on SPEAKER, a plug saves SPEAKER and switches to HEADSET,
     * and the unplug returns to SPEAKER. While Bluetooth audio is on, the route is left to the
     * Bluetooth receiver.
     */
    public class WiredHeadsetReceiver extends BroadcastReceiver {

        @SuppressLint("InlinedApi")
        public final IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        public AudioRoute routeBeforePlug = AudioRoute.SPEAKER;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        if (log.infoEnabled) {
                            Log.i(log.tag, "Wired Headset is unplugged");
                        }
                        if (!isBluetoothA2dpOn(audioManager) && !audioManager.isBluetoothScoOn()) {
                            if (audioRoute != routeBeforePlug) {
                                updateAudioRoute(routeBeforePlug);
                            }
                        }
                        break;
                    case 1:
                        if (log.infoEnabled) {
                            Log.i(log.tag, "Wired Headset is plugged");
                        }
                        routeBeforePlug = audioRoute;

                        if (!isBluetoothA2dpOn(audioManager) && !audioManager.isBluetoothScoOn()) {
                            if (audioRoute != AudioRoute.HEADSET) {
                                updateAudioRoute(AudioRoute.HEADSET);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Connecting saves the current route and moves to HEADSET. Disconnecting restores the saved
     * route only while the route is still HEADSET. Example: a wired headset in use, then Bluetooth
     * connects, saves HEADSET, so disconnecting keeps HEADSET.
     */
    public class BluetoothHeadsetReceiver extends BroadcastReceiver {

        public final IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        public AudioRoute routeBeforeConnect = AudioRoute.SPEAKER;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action == null) {
                return;
            }

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
            final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                switch (state) {
                    case BluetoothHeadset.STATE_CONNECTED:
                        log.info("Bluetooth Headset connected to: "
                                + (device != null ? " device: " + device.toString() : ""));
                        routeBeforeConnect = audioRoute;
                        bluetoothHeadsetConnected = true;
                        updateAudioRoute(AudioRoute.HEADSET);
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTED:
                        log.info("Bluetooth Headset disconnected from: "
                                + (device != null ? " device: " + device.toString() : ""));
                        bluetoothHeadsetConnected = false;
                        if (audioRoute == AudioRoute.HEADSET) {
                            updateAudioRoute(routeBeforeConnect);
                        }
                        break;
                    default:
                        log.info("Bluetooth Headset connection state changed from " + prevState + " to " + state);
                        break;
                }
            }
        }

    }

    /**
     * Without a pending re-request, it makes sure communication mode is set and plays back the
     * saved mute state. Otherwise it requests focus again, and that request sets the mode itself
     * on success.
     */
    public static void applyAudioFocusGain(AudioModule module) {
        log.debug("applyAudioFocusGain(audioFocusRequiredAgain=%b)", module.audioFocusRequiredAgain);
        if (!module.audioFocusRequiredAgain) {
            if (module.audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                module.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }

        if (module.audioFocusRequiredAgain) {
            module.requestAudioFocus(module.rtcc.context());
        } else {
            module.restorePlayerAndRecorderState();
        }
    }

}
