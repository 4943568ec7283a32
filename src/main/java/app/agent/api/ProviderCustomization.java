package app.agent.api;

import e.a.e.network.Identifiable;
import e.g.a.q_2;

public class ProviderCustomization implements Identifiable {

    @q_2(name = "id")
    public String id;


    @q_2(name = "type")
    private  String type;

    @q_2(name = "attributes")
    private CustomizationAttributes attributes;

    @Override
    public String getId() {
        return id;
    }

    /**
     * Throws if the attributes object was absent from the payload.
     */
    public String getName() {
        return  attributes.name;
    }

    public String getValue() {
        return attributes.value;
    }

    /**
     * Fixed resource type, independent of the deserialized type field.
     */
    @Override
    public String getType() {
        return "provider-customizations";
    }




    public static class CustomizationAttributes {

        @q_2(name = "name")
        public String name;

        @q_2(name = "value")
        public String value;
    }
}
