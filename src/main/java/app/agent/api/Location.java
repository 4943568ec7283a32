/*
 * Moshi-mapped location resource. SessionState matches it against the guest-location relation and
 * puts its id, not its name, into a usecase hash.
 */
package app.agent.api;

import e.a.e.network.Identifiable;

import com.squareup.moshi.Json;

public class Location implements Identifiable
{
    public static class LocationAttributes
    {
        @Json(name = "name")
        public String name;
    }

    @Json(name = "id")
    public String id;

    @Json(name = "type")
    public String type;

    @Json(name = "attributes")
    public LocationAttributes attributes;

    /**
     * The type defaults to "locations", and getType reports the field as it is stored.
     */
    public Location()
    {
        this.type = "locations";
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    @Override
    public String getType()
    {
        return this.type;
    }
}
