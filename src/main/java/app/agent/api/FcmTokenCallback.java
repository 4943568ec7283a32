package app.agent.api;

import android.util.Log;

import app.agent.network.ApiCallback;

import java.util.Objects;

import net.midanex.sdk.Rtcc;

import rtc.sdk.core.logging.Logger;

/**
 * Handles the server reply to an FCM token registration made through
 * AgentManager.TokenRegistration.
 */
public class FcmTokenCallback implements TokenCallback
{
    public final String token;

    public final AgentManager.TokenRegistration owner;

    public FcmTokenCallback(AgentManager.TokenRegistration owner, String token)
    {
        this.owner = owner;

        this.token = token;
    }

    @Override
    public void execute(final TokenCallback.SuccessResult result)
    {
        Logger logger = AgentManager.LOGGER;
        if (logger.infoEnabled)
        {
            Log.i(logger.tag, "FCM Token update success");
        }

        // Validates the result before the response is parsed.
        ApiCallback.Companion.check(result);

        // With no parsable session the agent is neither updated nor posted.
        SessionState sessionState = SessionState.fromResponse(result.response);
        if (sessionState == null)
        {
            Objects.requireNonNull((AgentManager) this.owner.handler);
            return;
        }

        AgentManager.TokenRegistration owner = this.owner;
        // Stores the token the server echoed, then persists and broadcasts the agent in that
        // order, so subscribers read the saved state.
        owner.agent.setFcmToken(sessionState.identity.attributes.fcmToken);
        owner.manager.agentStore.put(owner.agent);

        Rtcc.instance().bus().post(owner.agent);

        Objects.requireNonNull((AgentManager) this.owner.handler);
    }

    @Override
    public void cancel(TokenCallback.FailureResult result)
    {
        Logger logger = AgentManager.LOGGER;
        if (logger.errorEnabled)
        {
            Log.e(logger.tag, "FCM Token update failure");
        }

        ApiErrorHandler handler = owner.handler;

        ApiCallback.Companion.check(result);

        Objects.requireNonNull((AgentManager) handler);
    }
}
