/*
 * Moshi model of a JSON:API "offline-media-usecases" resource. It has an id and attributes that
 * control how the reference and object-id fields are labelled, shown and required. It plugs into
 * the network layer through Identifiable.
 */
package app.agent.api;

import e.a.e.network.Identifiable;
import com.squareup.moshi.Json;

public class OfflineMediaUsecase implements Identifiable {

    @Json(name = "id")
    public String id;

    @Override
    public String getId() {
        return id;
    }

    @Json(name = "type")
    private String type;

    /**
     * Returns the fixed type string instead of the deserialized type field.
     */
    @Override
    public String getType() {
        return "offline-media-usecases";
    }

    @Json(name = "attributes")
    private OfflineMediaAttributes attributes;

    /**
     * Null if the payload had no "attributes" object.
     */
    public OfflineMediaAttributes getAttributes() {
        return attributes;
    }

    public static class OfflineMediaAttributes {

        @Json(name = "name")
        public String name;

        /**
         * These flags use boxed Boolean, so an absent key stays null rather than false. Callers
         * must check for null before unboxing.
         */
        @Json(name = "reference-visible")
        public Boolean isReferenceVisible;

        @Json(name = "reference-mandatory")
        public Boolean isReferenceMandatory;

        @Json(name = "object-id-visible")
        public Boolean isObjectIdVisible;

        @Json(name = "object-id-mandatory")
        public Boolean isObjectIdMandatory;

        @Json(name = "reference-label")
        public String referenceLabel;

        @Json(name = "object-id-label")
        public String objectIdLabel;

        @Json(name = "reference-placeholder")
        public String referencePlaceholder;

        @Json(name = "object-id-placeholder")
        public String objectIdPlaceholder;
    }


}
