/*
 * Builds the JSON:API body for a picture upload, which Moshi writes through the @Json names.
 * Everything comes from one Metadata and a message. The attributes copy the metadata fields, turn
 * the origin enum into a lowercase string and format the timestamp. The relationships point by id
 * to the use case and the upload picture group. The toString methods give a readable form for
 * logging.
 */
package app.media.export;

import e.a.e.network.ApiResponse;
import e.a.e.network.Relation;
import com.lanmezo.universal.media.Metadata;
import com.squareup.moshi.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UploadRequest2 {
    @Json(name = "data")
    public final UploadData data;

    /**
     * The message ends up only in the content attribute.
     */
    public UploadRequest2(Metadata metadata, String message) {
        data = new UploadData(metadata, message);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Request{");
        b.append("data=").append(data);
        b.append('}');
        return b.toString();
    }

    public static class UploadData {
        /**
         * Fixed JSON:API resource type; Moshi also writes private final fields, so it appears in
         * every body.
         */
        @Json(name = "type")
        private final String type = "upload-pictures";
        @Json(name = "attributes")
        private final UploadAttributes attributes;
        @Json(name = "relationships")
        private final UploadRelationships relationships;

        public UploadData(Metadata metadata, String message) {
            this.attributes = new UploadAttributes(metadata, message);
            this.relationships = new UploadRelationships(metadata);
        }

        public static class UploadRelationships {
            @Json(name = "usecase")
            public final ApiResponse<Relation> usecase;
            @Json(name = "group")
            public final ApiResponse<Relation> group;

            public UploadRelationships(Metadata metadata) {
                // StringBuilder.append converts the id to text, so a null reference would be sent
                // as the id "null"; the second argument names the resource type.
                usecase = new ApiResponse<>(Relation.create(
                        new StringBuilder().append(metadata.usecaseId).toString(), "usecases"), null);
                group = new ApiResponse<>(Relation.create(
                        new StringBuilder().append(metadata.cloudGroup).toString(), "upload-picture-groups"), null);
            }

            @Override
            public String toString() {
                StringBuilder b = new StringBuilder("{");
                b.append("group:").append(group);
                b.append("usecase:").append(usecase);
                b.append('}');
                return b.toString();
            }
        }

        public static class UploadAttributes {
            /**
             * No time zone is set, so the device default applies: epoch 0 formats as 1970-01-01
             * 00:00:00 only on a UTC device.
             */
            public static final SimpleDateFormat TIMESTAMP_FORMAT =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            @Json(name = "content")
            public final String content;
            @Json(name = "origin")
            public final String origin;
            @Json(name = "case-id")
            public final String caseReportId;
            @Json(name = "reference")
            public final String reference;
            @Json(name = "number")
            public final int number;
            @Json(name = "latitude")
            public final Double lat;
            @Json(name = "longitude")
            public final Double lng;
            @Json(name = "timestamp")
            public final String timestamp;

            public UploadAttributes(Metadata metadata, String message) {
                // Date reads metadata.timestamp as milliseconds since the epoch.
                Date d = new Date(metadata.timestamp);
                this.content = message;
                Metadata.Origin o = metadata.origin;
                // Mapping null to UNKNOWN keeps the switch from throwing; UNKNOWN and any unlisted
                // constant both serialize as an empty origin.
                if (o == null) o = Metadata.Origin.UNKNOWN;
                switch (o) {
                    case CAMERA:
                        this.origin = "camera";
                        break;
                    case PHOTO:
                        this.origin = "photo";
                        break;
                    case VIDEO:
                        this.origin = "video";
                        break;
                    case PICTURE:
                        this.origin = "picture";
                        break;
                    case URL:
                        this.origin = "url";
                        break;
                    case UHD:
                        this.origin = "uhd";
                        break;
                    case UNKNOWN:
                    default:
                        this.origin = "";
                        break;
                }
                this.caseReportId = metadata.caseReportId;
                // upload rejects metadata with a null reference before calling the server, so a
                // body built from such metadata is never sent.
                this.reference = metadata.reference;
                this.number = metadata.number;
                this.lat = metadata.lat;
                this.lng = metadata.lng;
                this.timestamp = TIMESTAMP_FORMAT.format(d);
            }

            @Override
            public String toString() {
                // Leaves out content, so the message text never reaches logs through this method;
                // number is quoted though it is an int, e.g. number='3'.
                StringBuilder b = new StringBuilder("Data{, origin='");
                b.append(origin).append('\'').append(", caseReportId='");
                b.append(caseReportId).append('\'').append(", reference='");
                b.append(reference).append('\'').append(", number='");
                b.append(number);
                b.append('\'');
                b.append(", lat=").append(lat);
                b.append(", lng=").append(lng);
                b.append(", timestamp='").append(timestamp).append('\'');
                b.append('}');
                return b.toString();
            }
        }
    }
}
