/*
 * Completes an FCM token update for the agent held by a TokenRegistration. On success it logs,
 * parses the reply, stores the token the server sends back on the agent, saves the agent and posts
 * it on the SDK bus. On failure it only logs. Logging depends on the Logger2 level flags.
 */
package app.agent.api;

import android.util.Log;

import java.util.Objects;

import net.midanex.sdk.Rtcc;

import app.util.Logger2;

public class FcmTokenCallback implements ProductRequests
{
    public final String token;

    public final AgentManager.TokenRegistration owner;

    public FcmTokenCallback(AgentManager.TokenRegistration owner, String token)
    {
        this.owner = owner;

        this.token = token;
    }

    @Override
    public void execute(final ProductRequests.ProductSelectRequest result)
    {
        Logger2 logger = AgentManager.LOG;
        if (logger.infoEnabled)
        {
            // This is logged before the body is parsed, so it also appears when the reply holds no
            // identity.
            Log.i(logger.tag, "FCM Token update success");
        }

        Objects.requireNonNull(result);

        SessionState sessionState = SessionState.fromResponse(result.body);
        if (sessionState == null)
        {
            Objects.requireNonNull((AgentManager) this.owner.handler);
            return;
        }

        AgentManager.TokenRegistration owner = this.owner;
        // The token written here comes from the server reply, not from this.token.
        owner.agent.setFcmToken(sessionState.identity.attributes.fcmToken);
        owner.manager.agentStore.set(owner.agent);

        Rtcc.instance().bus().post(owner.agent);

        Objects.requireNonNull((AgentManager) this.owner.handler);
    }

    @Override
    public void cancel(ProductRequests.ProductListRequest result)
    {
        Logger2 logger = AgentManager.LOG;
        if (logger.errorEnabled)
        {
            Log.e(logger.tag, "FCM Token update failure");
        }

        ApiErrorHandler handler = owner.handler;

        Objects.requireNonNull(result);

        Objects.requireNonNull((AgentManager) handler);
    }
}
