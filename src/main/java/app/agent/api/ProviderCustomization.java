/*
 * Moshi model of a JSON:API provider-customization resource: one name/value pair. getName and
 * getValue read through the private attributes object, and getType returns a constant.
 */
package app.agent.api;

import e.a.e.network.Identifiable;
import com.squareup.moshi.Json;

public class ProviderCustomization implements Identifiable {

    @Json(name = "id")
    public String id;


    @Json(name = "type")
    private  String type;

    @Json(name = "attributes")
    private CustomizationAttributes attributes;

    @Override
    public String getId() {
        return id;
    }

    /**
     * Both accessors dereference attributes, so a payload without "attributes" makes them throw a
     * NullPointerException.
     */
    public String getName() {
        return  attributes.name;
    }

    public String getValue() {
        return attributes.value;
    }

    @Override
    public String getType() {
        // Returns the constant string, not the deserialized type field.
        return "provider-customizations";
    }




    public static class CustomizationAttributes {

        @Json(name = "name")
        public String name;

        @Json(name = "value")
        public String value;
    }
}
