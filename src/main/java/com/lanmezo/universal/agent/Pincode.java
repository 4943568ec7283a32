/*
 * Models a pincode both as a creation body and as a returned resource. create fills the attributes
 * and links the usecase; Code reads the returned id, attributes and relations.
 */
package com.lanmezo.universal.agent;

import com.squareup.moshi.Json;

import e.a.e.network.ApiResponse;
import e.a.e.network.Identifiable;
import e.a.e.network.Relation;

/**
 * JSON:API "pincodes" resource: the invitation code an agent sends to a guest. Its id is the code
 * itself.
 */
public class Pincode implements Identifiable {
    public static final String TYPE = "pincodes";

    /**
     * Written as lowercase JSON names, for example SMS as "sms".
     */
    public enum Media {
        @Json(name = "sms") SMS,
        @Json(name = "email") EMAIL,
        @Json(name = "url") URL
    }

    @Json(name = "id") public String id;
    @Json(name = "type") private final String type = TYPE;
    @Json(name = "attributes") public PincodeAttributes attributes;
    @Json(name = "relationships") public PincodeRelationships relationships;

    /**
     * Body of a pincode creation; destination and country are null when the media needs none. The
     * reference is the one the agent typed; the created code carries it back.
     */
    public static Pincode create(Media media, Usecase usecase, String destination, String countryIso, String reference) {
        // The id stays null in a creation body, and only the usecase relation is set; the case
        // report relation is left null.
        final Pincode pincode = new Pincode();
        pincode.attributes = new PincodeAttributes();
        pincode.attributes.media = media;
        pincode.attributes.destination = destination;
        pincode.attributes.countryIso = countryIso;
        pincode.attributes.reference = reference;
        pincode.relationships = new PincodeRelationships(usecase);
        return pincode;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getId() {
        return id;
    }

    public static class PincodeAttributes {
        @Json(name = "media") public Media media;
        @Json(name = "destination") public String destination;
        @Json(name = "country") public String countryIso;
        @Json(name = "reference") public String reference;
        /**
         * create never sets mpi; it is only filled when a pincode is read from JSON.
         */
        @Json(name = "mpi") public String mpi;
        /**
         * Asks the backend to act on an existing code, e.g. "resend".
         */
        @Json(name = "action") public String action;
    }

    public static class PincodeRelationships {
        @Json(name = "usecase") public ApiResponse<Relation> usecase;
        @Json(name = "case-report") public ApiResponse<Relation> caseReport;

        public PincodeRelationships(Usecase usecase) {
            // The usecase becomes a relation of type Usecase.TYPE with its id, wrapped as the data
            // of an ApiResponse whose second argument is null.
            this.usecase = new ApiResponse<>(Relation.create(usecase.id, Usecase.TYPE), null);
        }
    }
}
