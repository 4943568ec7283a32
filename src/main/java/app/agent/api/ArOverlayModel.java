package app.agent.api;

import java.util.List;

import e.a.e.network.Identifiable;

import e.g.a.q_2;

/**
 * An AR overlay model resource; the type name is fixed regardless of the type field.
 */
public class ArOverlayModel implements Identifiable {

    @q_2(name = "id")
    private String id;

    @q_2(name = "type")
    private String type;

    @q_2(name = "attributes")
    private ArOverlayAttributes attributes;

    @Override
    public String getId() { return id; }
    /**
     * Must match the resource type used by the backend include list.
     */
    @Override
    public String getTypeName() { return "ar-overlay-models"; }

    public static class ArOverlayAttributes {

        @q_2(name = "name")
        public String name;

        @q_2(name = "session-timeout")
        public String sessionTimeout;

        @q_2(name = "objects")
        public List<Object> objects;

        @q_2(name = "configuration")
        public String configuration;
    }
}
