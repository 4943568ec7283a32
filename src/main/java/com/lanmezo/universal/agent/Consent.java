/*
 * A JSON:API resource that carries only its id, with the type fixed to TYPE.
 */
package com.lanmezo.universal.agent;

import com.squareup.moshi.Json;

import e.a.e.network.Identifiable;

/**
 * JSON:API "agent-consents" resource: the consent the agent is asked to accept.
 */
public class Consent implements Identifiable {
    public static final String TYPE = "agent-consents";

    @Json(name = "id") public String id;
    /**
     * Final and set to TYPE, so every serialized body holds the type.
     */
    @Json(name = "type") private final String type = TYPE;

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getId() {
        return id;
    }
}
