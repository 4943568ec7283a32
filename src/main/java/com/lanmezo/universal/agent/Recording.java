/*
 * Immutable JSON:API body of a recording. Its attributes hold the code reference, the platform and
 * a started or completed status, and its relationships tie it to a usecase, an optional product
 * and the guest. Every field is final and set by a constructor.
 */
package com.lanmezo.universal.agent;

import com.squareup.moshi.Json;

import e.a.e.network.ApiResponse;
import e.a.e.network.Identifiable;
import e.a.e.network.Relation;

/**
 * JSON:API "recordings" resource: the server record of a recorded call.
 */
public class Recording implements Identifiable {
    public static final String TYPE = "recordings";

    @Json(name = "id") public final String id;
    @Json(name = "type") private final String type = TYPE;
    @Json(name = "attributes") public final Attributes attributes;
    @Json(name = "relationships") public final RecordingRelationships relationships;

    public Recording(String id, Attributes attributes, RecordingRelationships relationships) {
        this.id = id;
        this.attributes = attributes;
        this.relationships = relationships;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getId() {
        return id;
    }

    public static class Attributes {
        public enum Status {
            @Json(name = "started") STARTED,
            @Json(name = "completed") COMPLETED
        }

        @Json(name = "code-reference") public final String codeReference;
        @Json(name = "platform") public final String platform;
        /**
         * Serialized as "started" or "completed".
         */
        @Json(name = "status") public final Status status;

        public Attributes(String codeReference, String platform, Status status) {
            this.codeReference = codeReference;
            this.platform = platform;
            this.status = status;
        }
    }

    public static class RecordingRelationships {
        @Json(name = "usecase") public final ApiResponse<Relation> usecase;
        @Json(name = "product") public final ApiResponse<Relation> product;
        @Json(name = "guest") public final ApiResponse<Relation> guest;

        /**
         * A missing product gives no product relation.
         */
        public RecordingRelationships(String usecaseId, String productId, String guestName) {
            // Each relation holds an id and a type string; the guest relation uses the guest's
            // name as its id, so guestName "guest-1" gives id "guest-1" of type "guests".
            this.usecase = new ApiResponse<>(Relation.create(usecaseId, Usecase.TYPE), null);
            // A null productId leaves the field null rather than a relation with a null id.
            this.product = productId != null ? new ApiResponse<>(Relation.create(productId, "products"), null) : null;
            this.guest = new ApiResponse<>(Relation.create(guestName, "guests"), null);
        }
    }
}
