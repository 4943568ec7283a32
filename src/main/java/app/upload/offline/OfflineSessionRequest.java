/*
 * Builds the JSON:API body that opens an offline media session, which Moshi writes through the
 * @Json names. The constructor passes its four arguments down. filesCount, cloudGroup and uid
 * become the attributes filesCount, reference and objId, and usecaseId becomes the one
 * relationship, to an offlineMediaUsecases resource. The type is always offlineMediaSessions, and
 * each level has a toString for logging.
 */
package app.upload.offline;

import e.a.e.network.ApiResponse;
import e.a.e.network.Relation;
import com.squareup.moshi.Json;

public class OfflineSessionRequest {
    @Json(name = "data")
    public final OfflineSessionData data;

    /**
     * The argument order differs from the attributes constructor, which takes filesCount,
     * cloudGroup, uid; usecaseId is split off to the relationships.
     */
    public OfflineSessionRequest(int filesCount, String usecaseId, String cloudGroup, String uid) {
        data = new OfflineSessionRequest.OfflineSessionData(filesCount, usecaseId, cloudGroup, uid);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Request{");
        b.append("data:").append(data);
        b.append('}');
        return b.toString();
    }

    public static class OfflineSessionData {
        /**
         * Moshi writes this private final constant too, so every body carries the type.
         */
        @Json(name = "type")
        private final String type = "offlineMediaSessions";
        @Json(name = "attributes")
        private final OfflineSessionAttributes attributes;
        @Json(name = "relationships")
        private final OfflineSessionRelationships relationships;

        public OfflineSessionData(int filesCount, String usecaseId, String cloudGroup, String uid) {
            this.attributes = new OfflineSessionAttributes(filesCount, cloudGroup, uid);
            this.relationships = new OfflineSessionRelationships(usecaseId);
        }

        @Override
        public String toString() {
            // Nested parts print back to back, with no separator between attributes and
            // relationships.
            StringBuilder b = new StringBuilder("{");
            b.append("attributes:").append(attributes);
            b.append("relationships:").append(relationships);
            b.append('}');
            return b.toString();
        }

        public static class OfflineSessionRelationships {
            @Json(name = "usecase")
            public final ApiResponse<Relation> usecase;

            public OfflineSessionRelationships(String usecaseId) {
                // A null usecaseId is passed straight to Relation.create.
                usecase = new ApiResponse<>(Relation.create(usecaseId, "offlineMediaUsecases"), null);
            }

            @Override
            public String toString() {
                StringBuilder b = new StringBuilder("{");
                b.append("usecase:").append(usecase);
                b.append('}');
                return b.toString();
            }
        }

        public static class OfflineSessionAttributes {
            @Json(name = "reference")
            public final String reference;
            @Json(name = "objId")
            public final String objectId;
            @Json(name = "filesCount")
            public final int filesCount;

            public OfflineSessionAttributes(int filesCount, String cloudGroup, String uid) {
                // cloudGroup is sent as the plain reference attribute, not as a group
                // relationship.
                this.reference = cloudGroup;
                this.objectId = uid;
                this.filesCount = filesCount;
            }

            @Override
            public String toString() {
                StringBuilder b = new StringBuilder("{");
                // Keys are joined without separators; e.g. 3 files, uid u1 and cloudGroup g print
                // as {filesCount:3objId:u1reference:g}.
                b.append("filesCount:").append(filesCount);
                b.append("objId:").append(objectId);
                b.append("reference:").append(reference);
                b.append('}');
                return b.toString();
            }
        }
    }
}
