/*
 * Moshi-mapped language resource. SessionState matches it against an identity's guest-language
 * relation and puts attributes.code into a usecase hash.
 */
package app.agent.api;

import e.a.e.network.Identifiable;

import com.squareup.moshi.Json;

public class Language implements Identifiable
{
    public static class LanguageAttributes
    {
        @Json(name = "number")
        public int number;

        @Json(name = "code")
        public String code;
    }

    @Json(name = "id")
    public String id;

    @Json(name = "type")
    public String type;

    @Json(name = "attributes")
    public LanguageAttributes attributes;

    /**
     * getType returns this field, so it reports "languages" only while nothing reassigns the
     * field.
     */
    public Language()
    {
        this.type = "languages";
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
