/*
 * Moshi model of a JSON:API provider resource. Its attributes set chat and transcript features, a
 * dead-party timeout, and the annotations URL, Rtcc environment, web app id and hap path. The type
 * defaults to "providers" and getType returns the stored field.
 */
package app.agent.api;

import e.a.e.network.Identifiable;
import com.squareup.moshi.Json;

@SuppressWarnings("unused")
public class Provider implements Identifiable {

    @Json(name = "id")
    public String id;

    @Json(name = "type")
    public String type = "providers";

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Json(name = "attributes")
    public ProviderAttributes attributes;

    public static class ProviderAttributes {

        @Json(name = "name")
        public String name;

        /**
         * These feature switches are primitive booleans, so none can be null.
         */
        @Json(name = "chat")
        public boolean chat;

        @Json(name = "chat-transcript")
        public boolean chatTranscript;

        @Json(name = "ocr-transcript")
        public boolean ocrTranscript;

        /**
         * Primitive int. The shown code does not state its unit.
         */
        @Json(name = "deadparty-timeout")
        public int deadpartyTimeout;

        @Json(name = "annotations-url")
        public String annotationsUrl;

        @Json(name = "rtcc-env")
        public String rtccEnv;

        @Json(name = "webapp-id")
        public String appId;

        @Json(name = "hap-path")
        public String hapPath;
    }
}
