package app.agent.api;

import e.a.e.network.Identifiable;
import e.g.a.q_2;

@SuppressWarnings("unused")
public class Provider implements Identifiable {

    @q_2(name = "id")
    public String id;

    /**
     * Defaults to "providers" for locally built instances.
     */
    @q_2(name = "type")
    public String type = "providers";

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getId() {
        return id;
    }

    @q_2(name = "attributes")
    public ProviderAttributes attributes;

    public static class ProviderAttributes {

        @q_2(name = "name")
        public String name;

        /**
         * Primitive booleans and int default to false and 0 when the attribute is absent.
         */
        @q_2(name = "chat")
        public boolean chat;

        @q_2(name = "chat-transcript")
        public boolean chatTranscript;

        @q_2(name = "ocr-transcript")
        public boolean ocrTranscript;

        @q_2(name = "deadparty-timeout")
        public int deadpartyTimeout;

        @q_2(name = "annotations-url")
        public String annotationsUrl;

        @q_2(name = "rtcc-env")
        public String rtccEnv;

        @q_2(name = "webapp-id")
        public String appId;

        @q_2(name = "hap-path")
        public String hapPath;
    }
}
