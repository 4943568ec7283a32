/*
 * Moshi-mapped resource of type "integrations"; the rest of the code reaches it only through its
 * Identifiable id and type.
 */
package app.agent.api;

import e.a.e.network.Identifiable;

import com.squareup.moshi.Json;

public class Integration implements Identifiable
{
    public static class IntegrationAttributes
    {
        @Json(name="name")
        public String name;
    }

    @Json(name = "id")
    private String id;

    @Json(name = "type")
    private final String type;

    @Json(name = "attributes")
    private IntegrationAttributes attributes;

    public Integration()
    {
        this.type = "integrations";
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    /**
     * Returns the constant rather than the field, so the reported type is always "integrations".
     */
    @Override
    public String getType()
    {
        return "integrations";
    }
}
