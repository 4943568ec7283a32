/*
 * Mutable per-session data: tokens, identities, routing, timing and code details, mostly filled by
 * `UsecaseBuilder`. The three getters resolve values through the agent saved in preferences. That
 * agent is consulted only when `role` is HOST, and otherwise the session's own fields are used.
 */
package app.session.state;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.messages.GuestReady;

import app.call.Universal;

public class SessionState {
    public String token;
    public UsecaseBuilder.Role role = UsecaseBuilder.Role.GUEST;
    public String callId;

    public GuestReady guestReady;

    public String userId;
    public String userName;
    public String agentName;
    public String routingTarget;
    public int timeoutSeconds;

    public Environment environment = Environment.PROD;

    public String codeValue;
    public Code codeInfo;
    public Integer maxAttendees;

    public String referrer;

    public String queueId;
    public String campaign;
    public String pincode;

    public String ticket;
    public long startTime;
    public long duration;

    public String calleeId;

    public boolean reconnectable;
    public boolean muted;
    public String reason;

    public String guestName;

    public String url;

    public boolean dialogVisible;

    /**
     * Only a HOST session reads the agent from app preferences. A GUEST or ATTENDEE gets null,
     * which makes the other getters fall back to local fields.
     */
    public final Agent getAgent() {
        if (role == UsecaseBuilder.Role.HOST)
            return Universal.instance.preferences.getAgent();
        return null;
    }

    /**
     * Uses the agent's dead-party timeout for a host, otherwise `timeoutSeconds`. Any value of
     * zero or less becomes 60. For example, a guest whose provider gave 0 gets 60, and one given
     * 45 gets 45.
     */
    public int getTimeout() {
        final Agent agent = getAgent();
        var timeout = agent != null ? agent.getDeadPartyTimeout() : timeoutSeconds;
        return (timeout > 0) ? timeout : 60;
    }

    /**
     * A host follows the agent's environment. Everyone else uses the field, which starts as PROD.
     */
    public Environment getEnvironment() {
        final Agent agent = getAgent();
        if (agent != null)
            return agent.getEnv();
        return environment;
    }
}
