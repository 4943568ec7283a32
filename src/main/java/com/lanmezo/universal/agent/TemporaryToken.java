/*
 * Request and response body of an activation code. One Attributes constructor asks for a new code
 * by media and destination; the other asks for an action on an existing code.
 */
package com.lanmezo.universal.agent;

import com.squareup.moshi.Json;

/**
 * JSON:API "temporary-tokens" resource: the activation code sent to the agent by e-mail or SMS.
 */
public class TemporaryToken {
    public static final String TYPE = "temporary-tokens";

    public enum Media {
        /**
         * Serialized as lowercase "email" or "sms".
         */
        @Json(name = "email") EMAIL,
        @Json(name = "sms") SMS
    }

    /**
     * Final and set only by the constructor; pending is the one mutable field, and since it is
     * transient Moshi leaves it out of the JSON.
     */
    @Json(name = "id") public final String id;
    @Json(name = "type") private final String type = TYPE;
    @Json(name = "attributes") public final Attributes attributes;

    /**
     * Set once a resend has been accepted; kept on the device only.
     */
    public transient boolean pending;

    public TemporaryToken(String id, Attributes attributes) {
        this.id = id;
        this.attributes = attributes;
    }

    public static class Attributes {
        @Json(name = "media") public Media media;
        @Json(name = "destination") public String destination;
        @Json(name = "country") public String countryIso;
        @Json(name = "action") public String action;

        /**
         * Request of a new token; countryIso is null when the destination carries its prefix.
         */
        public Attributes(Media media, String destination, String countryIso) {
            this.media = media;
            this.destination = destination;
            this.countryIso = countryIso;
        }

        /**
         * Update of an existing token, for example "resend".
         */
        public Attributes(String action) {
            this.action = action;
        }
    }
}
