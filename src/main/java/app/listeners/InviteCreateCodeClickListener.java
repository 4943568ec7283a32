/*
 * Creates an invite code from the invite form and asks the agent API to send it by SMS, email or
 * as a URL. The form is first gathered into a builder, which is copied into an immutable
 * ShareRequest. The request is checked against the current agent and the use case's call
 * distribution before a Pincode is created and enqueued. Every failure path ends in
 * InviteErrorListener.showError, delayed so the progress indicator stays visible for at least the
 * listener's minimum display time. PincodeCallback receives the network result.
 */
package app.listeners;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Usecase;

import app.agent.api.AgentManager;
import app.agent.api.PincodeCallback;
import app.agent.api.ShareRequest;
import app.call.AppContext;
import app.call.Universal;
import app.util.Logger2;

import io.xoi.visionlive.InviteActivity;
import io.xoi.visionlive.R;
import e.a.e.network.ApiResponse;

public class InviteCreateCodeClickListener implements View.OnClickListener {

    public final InviteActivity activity;

    public InviteCreateCodeClickListener(InviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final Usecase usecase = activity.selectedUsecase;
        // Without a selected use case nothing happens, and the UI is not put into the sending
        // state.
        if (usecase == null) return;

        final int modeChoice = activity.modeGroup.getCheckedRadioButtonId();
        final String destinationMessage = activity.referenceInput.getText().toString();

        final ShareRequest.ShareRequestBuilder requestBuilder;

        // The media radio decides both the channel and which input supplies the target. The URL
        // channel has no target.
        final int mediaSelectedOption = activity.mediaGroup.getCheckedRadioButtonId();
        if (mediaSelectedOption == R.id.agentStartMediaSmsRadioButton) {
                final String destination = activity.smsInput.getText().toString();
                requestBuilder = new ShareRequest.SmsShareRequestBuilder(usecase, destination);
                if (!destination.startsWith("+") && !destination.startsWith("00")) {
                    // no international prefix: send the device's country along with the number
                    final String deviceCountryIso = AppContext.getCountryIso(activity);
                    requestBuilder.subject = deviceCountryIso;
                }
        } else if (mediaSelectedOption == R.id.agentStartMediaEmailRadioButton) {
                final String destination = activity.emailInput.getText().toString();
                requestBuilder = new ShareRequest.ShareRequestBuilder(ShareRequest.ShareChannel.EMAIL, usecase, destination);
        } else if (mediaSelectedOption == R.id.agentStartMediaUrlRadioButton) {
                // A URL invite has no destination to read, so the target is null.
                requestBuilder = new ShareRequest.ShareRequestBuilder(ShareRequest.ShareChannel.URL, usecase, null);
        } else {
                // No media checked: return before any sending state is shown.
                return;
        }
        // The reference text becomes the message body for every channel.
        requestBuilder.withBody(destinationMessage);

        // The sending flag, the progress view and the refresh are set before the checks below, so
        // the error paths must clear them through the error listener.
        activity.sending = true;
        activity.progressView.show();
        activity.refreshViewState(true);

        final AgentManager manager = Universal.instance.preferences;
        final ShareRequest request = new ShareRequest(requestBuilder.channel, requestBuilder.usecase, requestBuilder.body,
                requestBuilder.target, requestBuilder.subject);
        final InviteActivity.InviteErrorListener callback = new InviteActivity.InviteErrorListener(activity);
        // Locked on the shared manager so the agent read, the token creation and the enqueue
        // happen together with other users of the same lock. The response arrives later, outside
        // the lock.
        synchronized (manager) {
            final Agent agent = manager.getAgent();
            if (agent == null) {
                final Logger2 log = AgentManager.LOG;
                if (log.enabled) {
                    Log.e(log.tag, "createCode() expected a valid agent instance");
                }
                // the error is shown no earlier than the minimum duration after the request started
                final long elapsed = SystemClock.elapsedRealtime() - callback.startTime;
                final long minDuration = InviteActivity.InviteErrorListener.MIN_DISPLAY_TIME;
                if (elapsed > minDuration) {
                    callback.showError();
                } else {
                    // Example: with a minimum of 1000 ms and 300 ms already elapsed, the error is
                    // posted to the main thread 700 ms later.
                    Universal.MAIN_HANDLER.postDelayed(new RetryCodeRunnable(callback), minDuration - elapsed);
                }
            } else {
                // Only use cases distributed by code can get a pincode; any other distribution is
                // logged and reported as an error.
                final Usecase.CallDistribution callDistribution = request.usecase.attributes.callDistribution;
                final Usecase.CallDistribution expected = Usecase.CallDistribution.CODE;
                if (callDistribution != expected) {
                    AgentManager.LOG.error("createCode() expected usecase callDistribution [%s], but found [%s]", expected,
                            callDistribution);
                    final long elapsed = SystemClock.elapsedRealtime() - callback.startTime;
                    final long minDuration = InviteActivity.InviteErrorListener.MIN_DISPLAY_TIME;
                    if (elapsed > minDuration) {
                        callback.showError();
                    } else {
                        Universal.MAIN_HANDLER.postDelayed(new RetryCodeRunnable(callback), minDuration - elapsed);
                    }
                } else {
                    final Pincode pincode;
                    switch (request.channel) {
                        // SMS passes the subject, which holds the country ISO code, or null when
                        // the number already has an international prefix.
                        case SMS:
                            pincode = Pincode.create(Pincode.Media.SMS, request.usecase, request.target, request.subject, request.body);
                            break;
                        case EMAIL:
                            // Email passes no subject.
                            pincode = Pincode.create(Pincode.Media.EMAIL, request.usecase, request.target, null, request.body);
                            break;
                        case URL:
                            // URL passes neither target nor subject, only the use case and body.
                            pincode = Pincode.create(Pincode.Media.URL, request.usecase, null, null, request.body);
                            break;
                        default:
                            // Reached only for a channel value outside these three.
                            throw new IllegalStateException();
                    }
                    // The agent token is created under the lock for this request. PincodeCallback
                    // is given the manager, agent, error listener and request to handle the reply.
                    manager.apiFor(agent)
                            .createPincode(manager.createAgentToken(), new ApiResponse<>(pincode, null))
                            .enqueue(new PincodeCallback(manager, agent, callback, request));
                }
            }
        }
    }
}
