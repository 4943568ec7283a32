package app.agent.api;

import androidx.appcompat.app.AlertDialog;

import app.agent.network.ApiCallback;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Consent;

import io.xoi.visionlive.HomeActivity;

import net.midanex.sdk.Rtcc;

/**
 * Applies a consent update reply; the listener must be a HomeActivity.ConsentDialogListener or the
 * casts throw.
 */
public class ConsentCallback implements TokenCallback
{
    public final AgentManager service;

    public final SessionListener listener;

    public final Agent agent;

    public final Consent consent;

    public ConsentCallback(AgentManager service, SessionListener listener, Agent agent, Consent consent)
    {
        this.service = service;

        this.listener = listener;

        this.agent = agent;

        this.consent = consent;
    }

    @Override
    public void execute(final TokenCallback.SuccessResult result)
    {
        ApiCallback.Companion.check(result);

        SessionState sessionState = SessionState.fromResponse(result.response);
        // An unparsable reply is reported to the dialog as a failed update and leaves the agent
        // unchanged.
        if (sessionState == null)
        {
            HomeActivity.onConsentUpdated(((HomeActivity.ConsentDialogListener) this.listener).dialogRef.get(), false);
            return;
        }

        // The server's requireConsent value, which may be null, replaces the agent's, and the
        // agent is then saved and broadcast.
        agent.setRequireConsent(sessionState.identity.attributes.requireConsent);
        service.agentStore.put(this.agent);

        Rtcc.instance().bus().post(this.agent);

        AlertDialog f = ((HomeActivity.ConsentDialogListener) this.listener).dialogRef.get();
        // The dialog reference can already be cleared, so it is dismissed only when still present.
        if(f != null) { f.dismiss(); }
    }

    @Override
    public void cancel(TokenCallback.FailureResult result)
    {
        SessionListener listener = this.listener;

        ApiCallback.Companion.check(result);

        HomeActivity.onConsentUpdated(((HomeActivity.ConsentDialogListener) listener).dialogRef.get(), false);
    }
}
