package app.agent.api;

import e.a.e.network.ApiResponse;
import e.a.e.network.Identifiable;
import e.a.e.network.Relation;
import e.g.a.q_2;

public class Product implements Identifiable {

    @q_2(name = "id")
    public String id;

    @q_2(name = "type")
    public String type = "products";

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getId() {
        return id;
    }

    @q_2(name = "attributes")
    public ProductAttributes attributes;

    @q_2(name = "relationships")
    public ProductRelationships relationships;

    public static class ProductAttributes {

        @q_2(name = "hash-value")
        public String hashValue;

        /**
         * Primitive int, so a missing "number" attribute reads as 0.
         */
        @q_2(name = "number")
        public int number;

        @q_2(name = "name")
        public String name;
    }

    public static class ProductRelationships {

        @q_2(name = "usecase")
        public ApiResponse<Relation> usecase;
    }
}
