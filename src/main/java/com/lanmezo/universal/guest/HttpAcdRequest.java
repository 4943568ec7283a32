/*
 * Holds one request result and maps its raw status text to a Status constant, falling back to
 * UNKNOWN for any text that no constant carries.
 */
package com.lanmezo.universal.guest;

public class HttpAcdRequest {
    public final String requestId;
    public final String extraId;

    public final int estimatedTime;
    public final String rawStatus;
    public final Status status;

    public HttpAcdRequest(String requestId, String extraId, int estimatedTime, String rawStatus) {
        this.requestId = requestId;
        this.extraId = extraId;
        this.estimatedTime = estimatedTime;
        this.rawStatus = rawStatus;
        Status statusEnum = Status.UNKNOWN;
        // Linear search over the constants: "service_closed" yields SERVICE_CLOSED; an unlisted
        // text or null matches none and keeps UNKNOWN, while an empty string matches UNKNOWN's own
        // value.
        for (Status value : Status.values()) {
            if (value.value.equals(rawStatus)) {
                statusEnum = value;
                break;
            }
        }
        this.status = statusEnum;
    }

    public enum Status {
        UNKNOWN(""),
        ATTENDEE_REQUEST("attendee_request"),
        SERVICE_CLOSED("service_closed"),
        SERVICE_UNAVAILABLE("service_unavailable"),
        AGENT_UNAVAILABLE("agent_unavailable"),
        WAITING_TIME("waiting_time");

        public final String value;

        Status(String value) {
            this.value = value;
        }
    }

    /**
     * extraId is left out of this text.
     */
    @Override public String toString() {
        return "HttpAcdRequest{" +
                "id='" + requestId + '\'' +
                ", estimatedTime=" + estimatedTime +
                ", rawStatus='" + rawStatus + '\'' +
                ", status=" + status +
                '}';
    }
}
