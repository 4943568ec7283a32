/*
 * Guest side of a pincode call. begin sends the client info over the data channel and asks the
 * agent manager to create the call. A RINGING status is answered by accepting the call. Only
 * events for meeting points that are not hosted are handled: an error logs and cancels the step,
 * and an ACCEPT request calls that meeting point.
 */
package app.call.step;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

import app.call.Universal;
import app.eventbus.Subscribe;
import app.remote.session.ClientInfo;
import app.session.state.UsecaseBuilder;

public class GuestPincodeCallStep extends CallStep {

    public final String pincode;

    public GuestPincodeCallStep(@NonNull UsecaseBuilder session, @NonNull String pincode) {
        super(session);
        this.pincode = pincode;
    }

    @Override
    public void begin() {
        Log.d("GuestPincodeCallStep", "execute() called");
        // The message is the fixed prefix followed directly by the client-info JSON, with no
        // separator between them.
        final String str = "SIPOK@@" + new ClientInfo(Universal.instance.appContext, session).toJson();
        final String targetAddress = session.state.calleeId;
        // Falls back to "recipient" when the callee id is empty or null.
        sendDataChannelMessage(TextUtils.isEmpty(targetAddress) ? "recipient" : targetAddress, str);
        // The call is requested right after the message is sent, without waiting for any reply
        // over the data channel.
        Universal.instance.agentManager.createCall(session, new ScenarioListener(this));
    }

    @Subscribe
    @Override
    public void onCallStatusEvent(StatusEvent event) {
        super.onCallStatusEvent(event);
        switch (event.status) {
            // Every RINGING call that reaches this listener is accepted, whoever the caller is.
            case RINGING:
                acceptCall(event.call);
                break;
        }
    }

    @Subscribe
    public void onMeetingPointErrorEvent(ErrorEvent event) {
        // Events from hosted meeting points belong to the host flow and are ignored here.
        if (event.point.hosted) {
            return;
        }
        Universal.LOG.error(event.message);
        cancel();
    }

    @Subscribe
    public void onMeetingPointRequestEvent(RequestEvent event) {
        if (event.point.hosted) {
            return;
        }
        Universal.LOG.debug(event.toString());
        switch (event.type) {
            case ACCEPT:
                // Only ACCEPT requests lead to a call; other request types are just logged.
                callMeetingPoint(event.point);
                break;
        }
    }
}
