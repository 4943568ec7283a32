/*
 * Maps an AR overlay model resource, one of the ar-overlay-models that the identity request
 * includes, from JSON through Moshi field names.
 */
package app.agent.api;

import java.util.List;

import e.a.e.network.Identifiable;

import com.squareup.moshi.Json;

public class ArOverlayModel implements Identifiable {

    @Json(name = "id")
    private String id;

    @Json(name = "type")
    private String type;

    @Json(name = "attributes")
    private ArOverlayAttributes attributes;

    @Override
    public String getId() { return id; }
    /**
     * Returns the fixed type name rather than the parsed type field.
     */
    @Override
    public String getType() { return "ar-overlay-models"; }

    public static class ArOverlayAttributes {

        @Json(name = "name")
        public String name;

        @Json(name = "session-timeout")
        public String sessionTimeout;

        /**
         * Moshi fills these Object elements with maps, lists, strings, numbers or booleans.
         */
        @Json(name = "objects")
        public List<Object> objects;

        @Json(name = "configuration")
        public String configuration;
    }
}
