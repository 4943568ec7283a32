/*
 * Starts engine recording for a call. It only does so when the module is not torn down, the SDK is
 * connected, the call is active, stats are available, and the recording state is UNDEFINED.
 * RecordingMode carries the integer code handed to the native start call.
 */
package app.call2;

import android.util.Log;

import app.agent.api.RecordingResultHolder;
import app.util.Logger2;
import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;
import app.util.Preconditions;

public class RecordingModule {
    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.RECORDING);

    public enum RecordingMode {
        /**
         * value is the code passed to Jni.nStartRecording.
         */
        AUDIO_ONLY(5),
        AUDIO_AND_VIDEO(7);

        public final int value;

        RecordingMode(int value) {
            this.value = value;
        }
    }

    public enum RecordingState {
        UNDEFINED,
        RECORDING,
        PAUSED,
        STOPPED
    }

    public interface RecordingListener {

        RecordingListener EMPTY = new RecordingListener() {};

    }

    /**
     * A recording entry created while the engine recording had not started, with its mode; a
     * later one replaces it.
     */
    public static RecordingResultHolder.RecordingResult pendingResult;
    /**
     * Static, so shared by every RecordingModule instance rather than held per call.
     */
    public static RecordingMode pendingMode;

    public final Rtcc rtcc;
    public final Call call;

    /**
     * Starts as UNDEFINED; start requires this exact state before it calls native code.
     */
    public RecordingState state;
    public boolean tornDown;

    public RecordingModule(Rtcc rtcc, Call call, RecordingListener listener) {
        this.state = RecordingState.UNDEFINED;
        this.rtcc = rtcc;
        this.call = call;
    }

    /**
     * Checks run in order (teardown, connection, call ACTIVE, stats collector); the first one that
     * fails logs through its Preconditions helper and returns false.
     */
    public final boolean isReady() {
        if(this.tornDown) {
            if(LOG.infoEnabled) {
                Log.i(LOG.tag, "RecordingModule must not be [teardown]");
            }
            return false;
        } else {
            Logger2 logger2 = LOG;
            if(!Preconditions.checkRtccStatus(logger2, this.rtcc, Rtcc.Status.CONNECTED)) {
                return false;
            } else if(!Preconditions.checkCallStatus(logger2, this.call, Call.CallStatus.ACTIVE)) {
                return false;
            } else if(!Preconditions.checkStatsCollector(logger2, this.call.statsCollector)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * On a mismatch this logs the expected and actual states and returns false rather than
     * throwing.
     */
    public final boolean checkState(RecordingState recordingState) {
        if(this.state != recordingState) {
            LOG.warn("The [recording] must be [%s] but is [%s]", new Object[]{recordingState, this.state});
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param mode Wanted format and quality setting
     * @param dstPath Recording url
     */
    public void start(String dstPath, RecordingMode mode) {

        if(LOG.debugEnabled) {
            LOG.debug("start(%s, %s)", new Object[]{dstPath, mode});
        }

        // Only a null path throws. If the module is not ready or the state is wrong, start just
        // logs and returns, and the caller gets no error.
        if(dstPath == null) {
            throw Preconditions.nullArgument("Recording [url] must not be null");
        } else {
            if(this.isReady() && this.checkState(RecordingState.UNDEFINED)) {
                Jni.nStartRecording(dstPath, mode.value);
            }
        }
    }
}
