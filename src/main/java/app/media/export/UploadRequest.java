package app.media.export;

import app.call.AppContext;
import e.a.e.network.ApiResponse;
import e.a.e.network.Relation;
import com.lanmezo.universal.media.Metadata;
import e.g.a.q_2;

/**
 * JSON body that opens an upload-picture-groups request; count tells the server how many pictures
 * the group holds.
 */
public class UploadRequest {
    @q_2(name = "data")
    public final RequestData data;

    public UploadRequest(Metadata metadata, int count) {
        this.data = new RequestData(metadata, count);
    }

    @Override
    public String toString() {
        // toString is for logging only and adds no separators between fields.
        return new StringBuilder("Request{data:").append(data).append('}').toString();
    }

    public static class RequestData {
        @q_2(name = "type")
        private final String type = "upload-picture-groups";

        @q_2(name = "attributes")
        private final AttributesData attributes;

        @q_2(name = "relationships")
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
            @q_2(name = "count")
            public final int count;

            @q_2(name = "case-id")
            public final String caseReportId;

            @q_2(name = "reference")
            public final String reference;

            public AttributesData(Metadata metadata, int count) {
                reference = metadata.reference;
                caseReportId = metadata.caseReportId;
                this.count = count;
            }

            @Override
            public String toString() {
                return new StringBuilder("{count:").append(count)
                    .append("case-id:").append(caseReportId)
                    .append("reference:").append(reference)
                    .append('}').toString();
            }
        }

        public static class RelationshipsData {
            @q_2(name = "usecase")
            public final ApiResponse<Relation> usecase;

            public RelationshipsData(Metadata metadata) {
                // Concatenation turns the id into a string, so a null usecaseId becomes "null".
                usecase = AppContext.wrapRelation(Relation.of(new StringBuilder("").append(metadata.usecaseId).toString(), "usecases"));
            }

            @Override
            public String toString() {
                return new StringBuilder("{usecase:").append(usecase).append('}').toString();
            }
        }
    }
}
