/*
 * Moshi-mapped resource of type "live-ocr-models"; SessionState collects every instance found
 * among a response's included resources.
 */
package app.agent.api;

import e.a.e.network.Identifiable;

import com.squareup.moshi.Json;

public class OcrModel implements Identifiable
{
    public static class OcrModelAttributes
    {
        @Json(name = "name")
        public String name;
    }

    @Json(name = "id")
    private String id;

    @Json(name = "type")
    private final String type;

    @Json(name = "attributes")
    private OcrModelAttributes attributes;

    public OcrModel()
    {
        this.type = "live-ocr-models";
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    /**
     * Returns the literal, so the reported type never depends on the private field.
     */
    @Override
    public String getType()
    {
        return "live-ocr-models";
    }
}
