/*
 * Moshi model of a JSON:API product resource. It has an id, a type that defaults to "products",
 * attributes for hash value, number and name, and a relationship to its use case. It is exposed to
 * the network layer through Identifiable.
 */
package app.agent.api;

import e.a.e.network.ApiResponse;
import e.a.e.network.Identifiable;
import e.a.e.network.Relation;
import com.squareup.moshi.Json;

public class Product implements Identifiable {

    @Json(name = "id")
    public String id;

    /**
     * Unlike OfflineMediaUsecase, getType returns this field, so a deserialized "type" value
     * replaces the default.
     */
    @Json(name = "type")
    public String type = "products";

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Json(name = "attributes")
    public ProductAttributes attributes;

    @Json(name = "relationships")
    public ProductRelationships relationships;

    public static class ProductAttributes {

        @Json(name = "hash-value")
        public String hashValue;

        /**
         * Primitive int, so it can never be null.
         */
        @Json(name = "number")
        public int number;

        @Json(name = "name")
        public String name;
    }

    public static class ProductRelationships {

        /**
         * The related use case is nested as an ApiResponse wrapping a Relation.
         */
        @Json(name = "usecase")
        public ApiResponse<Relation> usecase;
    }
}
