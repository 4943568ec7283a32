/*
 * Holds what the device knows of its registered agent, serialized with the Moshi names on each
 * field. fromToken creates it from a new authorization token and the environment. updateFromUser
 * then fills the login, display name, consent flag and push token from the identity, and
 * updateFromIncluded fills the provider settings from the included resources. Fields never filled
 * keep Java defaults: null, false or 0.
 */
package com.lanmezo.universal.agent;

import app.agent.api.AuthorizationToken;
import app.agent.api.Identity;
import app.agent.api.Provider;

import com.lanmezo.universal.api.Environment;
import com.squareup.moshi.Json;

import e.a.e.network.Identifiable;

/**
 * The registered agent: its credentials, the environment it was registered on, and the identity
 * and provider data of its last registration. Stored as JSON under the "identity" key.
 */
public class Agent {

    @Json(name = "token") private String token;
    @Json(name = "env") private Environment env;
    @Json(name = "fcm-token") private String fcmToken;
    @Json(name = "login") private String login;
    @Json(name = "displayname") private String name;
    /**
     * A Boolean, so null means no value was received.
     */
    @Json(name = "require-consent") private Boolean requireConsent;
    @Json(name = "webapp-id") private String appId;
    @Json(name = "hap-path") private String hap;
    /**
     * This flag and the timeout stay false and 0 until a provider has been read.
     */
    @Json(name = "chat-transcript") private boolean chatTranscript;
    @Json(name = "deadparty-timeout") private int deadPartyTimeout;
    /** Where the provider's annotation settings are read (the call screen's annotations). */
    @Json(name = "annotations-url") public String annotationsUrl;

    /**
     * Outside this class agents come from fromToken.
     */
    private Agent(String token, Environment env) {
        this.token = token;
        this.env = env;
    }

    /**
     * The id of the created authorization token is the agent token; the push token it was
     * registered with is kept as the current one.
     */
    public static Agent fromToken(AuthorizationToken authorizationToken, Environment env) {
        final Agent agent = new Agent(authorizationToken.id, env);
        // Without attributes the push token stays null until updateFromUser or setFcmToken sets
        // it.
        if (authorizationToken.attributes != null) {
            agent.fcmToken = authorizationToken.attributes.fcmToken;
        }
        return agent;
    }

    public String getToken() {
        return token;
    }

    public Environment getEnv() {
        return env;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public Boolean getRequireConsent() {
        return requireConsent;
    }

    public void setRequireConsent(Boolean requireConsent) {
        this.requireConsent = requireConsent;
    }

    public String getAppId() {
        return appId;
    }

    public String getHap() {
        return hap;
    }

    public boolean isChatTranscript() {
        return chatTranscript;
    }

    public int getDeadPartyTimeout() {
        return deadPartyTimeout;
    }

    /**
     * Copies the identity attributes; the push token becomes the one the server holds.
     */
    public void updateFromUser(Identity identity) {
        // Either null leaves every field unchanged; otherwise all four are overwritten, so a login
        // missing from the identity becomes null here too.
        if (identity == null || identity.attributes == null) {
            return;
        }
        final Identity.IdentityAttributes attributes = identity.attributes;
        login = attributes.login;
        name = attributes.displayName;
        requireConsent = attributes.requireConsent;
        fcmToken = attributes.fcmToken;
    }

    /**
     * Takes the provider settings from the first included provider.
     */
    public void updateFromIncluded(Identifiable[] included) {
        if (included == null) {
            return;
        }
        // Non-provider resources are skipped. The loop returns at the first Provider even when its
        // attributes are null, so for identity, provider A, provider B only A is read.
        for (Identifiable resource : included) {
            if (resource instanceof Provider) {
                final Provider.ProviderAttributes attributes = ((Provider) resource).attributes;
                if (attributes != null) {
                    appId = attributes.appId;
                    hap = attributes.hapPath;
                    chatTranscript = attributes.chatTranscript;
                    deadPartyTimeout = attributes.deadpartyTimeout;
                    annotationsUrl = attributes.annotationsUrl;
                }
                return;
            }
        }
    }
}
