/*
 * Request body for a picture-group upload, serialized by Moshi through the @Json names. Its data
 * carries a fixed type, attributes (count, case-id, reference) taken from Metadata plus the
 * caller's count, and a usecase relationship built from usecaseId. The toString methods build a
 * readable trace of the same nesting and do not produce JSON.
 */
package app.media.export;

import e.a.e.network.ApiResponse;
import e.a.e.network.Relation;
import com.lanmezo.universal.media.Metadata;
import com.squareup.moshi.Json;

public class UploadRequest {
    @Json(name = "data")
    public final RequestData data;

    public UploadRequest(Metadata metadata, int count) {
        this.data = new RequestData(metadata, count);
    }

    @Override
    public String toString() {
        return new StringBuilder("Request{data:").append(data).append('}').toString();
    }

    public static class RequestData {
        /**
         * Fixed type value sent in every request, whatever the Metadata holds.
         */
        @Json(name = "type")
        private final String type = "upload-picture-groups";

        @Json(name = "attributes")
        private final AttributesData attributes;

        @Json(name = "relationships")
        private final RelationshipsData relationships;

        public RequestData(Metadata metadata, int count) {
            this.attributes = new AttributesData(metadata, count);
            this.relationships = new RelationshipsData(metadata);
        }

        @Override
        public String toString() {
            return new StringBuilder("{attributes:").append(attributes)
                .append("relationships:").append(relationships)
                .append('}').toString();
        }

        public static class AttributesData {
            @Json(name = "count")
            public final int count;

            @Json(name = "case-id")
            public final String caseReportId;

            @Json(name = "reference")
            public final String reference;

            public AttributesData(Metadata metadata, int count) {
                reference = metadata.reference;
                caseReportId = metadata.caseReportId;
                this.count = count;
            }

            @Override
            public String toString() {
                // No separators are added, so count 3, case id c and reference r print as
                // {count:3case-id:creference:r}.
                return new StringBuilder("{count:").append(count)
                    .append("case-id:").append(caseReportId)
                    .append("reference:").append(reference)
                    .append('}').toString();
            }
        }

        public static class RelationshipsData {
            @Json(name = "usecase")
            public final ApiResponse<Relation> usecase;

            public RelationshipsData(Metadata metadata) {
                // Appending to an empty StringBuilder turns usecaseId into text whatever its type;
                // the relation pairs that id with the usecases type and is wrapped in ApiResponse
                // with a null second argument.
                usecase = new ApiResponse<>(Relation.create(new StringBuilder("").append(metadata.usecaseId).toString(), "usecases"), null);
            }

            @Override
            public String toString() {
                return new StringBuilder("{usecase:").append(usecase).append('}').toString();
            }
        }
    }
}
