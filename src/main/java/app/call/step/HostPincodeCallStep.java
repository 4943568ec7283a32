/*
 * Host side of a pincode call. begin hosts the meeting point named by the code when the use case
 * has recording attributes, and otherwise creates a call for the fallback pincode. Events for
 * hosted points drive the flow: HOSTED triggers a list request, a JOIN with a uid is accepted and
 * that point called, and an error logs and cancels the step. When a call ends with automatic
 * deletion set, the code is deleted.
 */
package app.call.step;

import android.util.Log;

import androidx.annotation.NonNull;

import com.lanmezo.universal.agent.Code;

import app.agent.api.CodeCallbacks;
import app.call.Universal;
import app.eventbus.Subscribe;
import app.session.state.UsecaseBuilder;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

public class HostPincodeCallStep extends CallStep {

    public final Code code;
    public final String fallbackPincode;

    public HostPincodeCallStep(@NonNull UsecaseBuilder session, @NonNull Code code, @NonNull String fallbackPincode) {
        super(session);
        this.code = code;
        this.fallbackPincode = fallbackPincode;
    }

    @Override
    public void begin() {
        Log.d("HostPincodeCallStep", "execute() called");
        // The branch depends only on whether recording is non-null, not on its value.
        if (session.usecase.attributes.recording != null) {
            rtcc.meetingPoint().obtain(code.mpi, true).host();
        } else {
            createCallForUid(fallbackPincode);
        }
    }

    @Subscribe
    @Override
    public void onCallStatusEvent(StatusEvent event) {
        super.onCallStatusEvent(event);
        switch (event.status) {
            case ENDED:
                // On call end the code is deleted when automatic pincode deletion is on; the
                // outcome is ignored.
                if (session.usecase.attributes.pincodeDeletedAuto) {
                    Universal.instance.preferences.deleteCode(code, new CodeCallbacks() {
                        @Override
                        public void notifyCodeSent(CodeCallbacks.CodeResult result) {

                        }

                        @Override
                        public void notifyCodeFailed(CodeCallbacks.CodeFailure result) {

                        }
                    });
                }
                break;
        }
    }

    @Subscribe
    public void onMeetingPointErrorEvent(ErrorEvent event) {
        // This step reacts only to hosted meeting points, the opposite filter from the guest
        // step.
        if (!event.point.hosted) {
            return;
        }
        Universal.LOG.error(event.message);
        cancel();
    }

    @Subscribe
    public void onMeetingPointRequestEvent(RequestEvent event) {
        if (!event.point.hosted) {
            return;
        }
        Universal.LOG.debug(event.toString());
        String uid = event.uid;
        switch (event.type) {
            case JOIN:
                // A JOIN without a uid is skipped entirely: nothing is accepted and no call is
                // made.
                if (uid == null) {
                    break;
                }
                event.point.accept(uid);
                callMeetingPoint(event.point);
                break;
        }
    }

    @Subscribe
    public void onMeetingPointStatusEvent(net.midanex.sdk.event.meetingpoint.StatusEvent event) {
        if (!event.point.hosted) {
            return;
        }
        switch (event.status) {
            case HOSTED:
                event.point.list();
                break;
        }
    }

    @NonNull
    @Override
    public Call.CallOptions buildCallParameters() {
        // Starts from the base options and adds "uid.type" = 1 to their bundle, leaving every
        // other base setting as it was.
        final Call.CallOptions options = super.buildCallParameters();
        options.bundle.putInt("uid.type", 1);
        return options;
    }
}
