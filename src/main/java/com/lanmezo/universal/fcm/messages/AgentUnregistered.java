/*
 * Message body carrying an authorization token; matchesAgent tells whether it equals the given
 * agent's token.
 */
package com.lanmezo.universal.fcm.messages;

import android.text.TextUtils;

import com.lanmezo.universal.agent.Agent;

import com.squareup.moshi.Json;

public class AgentUnregistered {
    @Json(name = "authorization-token") private String token;

    public boolean matchesAgent(Agent agent) {
        return token != null && TextUtils.equals(token,agent.getToken());
    }
}
