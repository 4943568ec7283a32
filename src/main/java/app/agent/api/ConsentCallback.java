/*
 * Handles the reply to a consent request. A reply it can parse copies the server's require-consent
 * flag onto the agent, saves the agent, posts it on the SDK bus and dismisses the consent dialog.
 * An unparsable reply or a cancellation instead reports a failed consent update for that dialog.
 * The listener must be a HomeActivity.ConsentDialogListener, because both methods cast it to reach
 * the dialog.
 */
package app.agent.api;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Consent;

import io.xoi.visionlive.HomeActivity;

import net.midanex.sdk.Rtcc;

public class ConsentCallback implements ProductRequests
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
    public void execute(final ProductRequests.ProductSelectRequest result)
    {
        Objects.requireNonNull(result);

        // fromResponse returns null when the body or its identity data is missing, and that is
        // handled as a failure.
        SessionState sessionState = SessionState.fromResponse(result.body);
        if (sessionState == null)
        {
            HomeActivity.onConsentUpdated(((HomeActivity.ConsentDialogListener) this.listener).dialogRef.get(), false);
            return;
        }

        agent.setRequireConsent(sessionState.identity.attributes.requireConsent);
        service.agentStore.set(this.agent);

        Rtcc.instance().bus().post(this.agent);

        // The dialog may already be gone, so dismiss is called only when dialogRef still holds
        // one.
        AlertDialog f = ((HomeActivity.ConsentDialogListener) this.listener).dialogRef.get();
        if(f != null) { f.dismiss(); }
    }

    @Override
    public void cancel(ProductRequests.ProductListRequest result)
    {
        SessionListener listener = this.listener;

        Objects.requireNonNull(result);

        HomeActivity.onConsentUpdated(((HomeActivity.ConsentDialogListener) listener).dialogRef.get(), false);
    }
}
