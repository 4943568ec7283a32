package app.agent.api;

import e.a.e.network.Identifiable;
import e.g.a.q_2;

public class OfflineMediaUsecase implements Identifiable {

    @q_2(name = "id")
    public String id;

    @Override
    public String getId() {
        return id;
    }

    @q_2(name = "type")
    private String type;

    /**
     * Always returns the fixed resource type, ignoring the deserialized type field.
     */
    @Override
    public String getType() {
        return "offline-media-usecases";
    }

    @q_2(name = "attributes")
    private OfflineMediaAttributes attributes;

    public static class OfflineMediaAttributes {

        @q_2(name = "name")
        public String name;

        /**
         * Boxed Booleans stay null when the attribute is absent, so callers must treat null
         * separately from false.
         */
        @q_2(name = "reference-visible")
        public Boolean isReferenceVisible;

        @q_2(name = "reference-mandatory")
        public Boolean isReferenceMandatory;

        @q_2(name = "object-id-visible")
        public Boolean isObjectIdVisible;

        @q_2(name = "object-id-mandatory")
        public Boolean isObjectIdMandatory;

        @q_2(name = "reference-label")
        public String referenceLabel;

        @q_2(name = "object-id-label")
        public String objectIdLabel;

        @q_2(name = "reference-placeholder")
        public String referencePlaceholder;

        @q_2(name = "object-id-placeholder")
        public String objectIdPlaceholder;
    }


}
