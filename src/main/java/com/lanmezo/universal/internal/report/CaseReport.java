package com.lanmezo.universal.internal.report;

import android.location.Location;

import com.lanmezo.universal.agent.Usecase;

import app.session.state.UsecaseBuilder;
import app.json.annotation.JsonName;

/**
 * Serializable case report; every field is wrapped under the "case-report" key when written out.
 */
public class CaseReport {

    @JsonName(name = "case-report")
    public final Data data;

    public CaseReport(Data.State state) {
        this.data = new Data(state);
    }

    /**
     * Replaces any existing actions with a single name/value pair and returns the same party so
     * calls can be chained.
     */
    public static <U extends Data.Party> U withAction(U party, String name, String value) {
        party.action = new Data.Party.KeyValue[] {new Data.Party.KeyValue(name, value)};
        return party;
    }

    /**
     * Builds a GUEST_REFERENCE_FETCHED report from the builder's usecase and state; product,
     * language and location stay null when the matching usecase part is absent.
     */
    public static CaseReport fromCallData(UsecaseBuilder builder) {
        final CaseReport caseReport = new CaseReport(Data.State.GUEST_REFERENCE_FETCHED);
        final Usecase usecase = builder.usecase;
        caseReport.data.usecase = usecase.parseId();
        caseReport.data.product = usecase.options != null ? usecase.options.id : null;
        caseReport.data.language = usecase.info != null ? usecase.info.id : null;
        caseReport.data.location = usecase.extras != null ? usecase.extras.id : null;
        caseReport.data.reference = builder.getCodeReference();
        // Only a guest party is created here, so a later withLocation fills in only the guest's
        // points.
        caseReport.data.guest = new Data.Party();
        caseReport.data.guest.url = builder.state.url;
        return caseReport;
    }

    /**
     * Writes one shared GPS point array to every party that is already set; a report with no
     * parties still returns unchanged. The location must be non-null.
     */
    public CaseReport withLocation(Location location) {
        final Data.Party.GpsPoint[] points = {new Data.Party.GpsPoint(location.getLatitude(), location.getLongitude(), location.getAccuracy())};
        if (data.host != null) {
            data.host.locations = points;
        }
        if (data.guest != null) {
            data.guest.locations = points;
        }
        if (data.attendee != null) {
            data.attendee.locations = points;
        }
        return this;
    }

    /**
     * Report payload. Nullable boxed fields let a value be left unset rather than sent as zero or
     * false.
     */
    public static class Data {

        /**
         * Not set by any code here.
         */
        @JsonName(name = "id")
        public String id;

        /**
         * The only final field; every report must be built with a state.
         */
        @JsonName(name = "state")
        public final State state;

        @JsonName(name = "invitation")
        public Integer invitation;

        @JsonName(name = "consent")
        public Integer consent;

        @JsonName(name = "chat-message")
        public String message;

        @JsonName(name = "pincode")
        public Pincode pincode;

        @JsonName(name = "display_name")
        public String displayName;

        @JsonName(name = "display_name_mode")
        public String displayNameMode;

        @JsonName(name = "display_consent")
        public Boolean showConsent;

        @JsonName(name = "usecase")
        public Integer usecase;

        @JsonName(name = "product")
        public Integer product;

        @JsonName(name = "language")
        public Integer language;

        @JsonName(name = "location")
        public Integer location;

        @JsonName(name = "reference")
        public String reference;

        @JsonName(name = "reason")
        public Reason reason;

        @JsonName(name = "call")
        public String call;

        @JsonName(name = "attendee")
        public PartyWithInvitation attendee;

        @JsonName(name = "host")
        public Party host;

        @JsonName(name = "guest")
        public Party guest;

        public Data(State state) {
            this.state = state;
        }

        /**
         * The Java constant names do not always match their wire names, for example USER_LOCATION
         * is written as "gps-sent". Go by the JsonName annotation when matching server values.
         */
        public enum State {
            @JsonName(name = "pincode-created")
            PINCODE_CREATED,
            @JsonName(name = "pincode-resent")
            PINCODE_RESENT,
            @JsonName(name = "pincode-deleted")
            PINCODE_DELETED,

            @JsonName(name = "agent-mobileapp")
            AGENT_REFERENCE_FETCHED,
            @JsonName(name = "guest-mobileapp")
            GUEST_REFERENCE_FETCHED,
            @JsonName(name = "attendee-mobileapp")
            ATTENDEE_REFERENCE_FETCHED,

            @JsonName(name = "received-notification")
            GUEST_READY_NOTIFICATION,

            @JsonName(name = "host-connected")
            HOST_CONNECTED,
            @JsonName(name = "guest-connected")
            GUEST_CONNECTED,
            @JsonName(name = "attendee-connected")
            ATTENDEE_CONNECTED,

            @JsonName(name = "call-accepted")
            AGENT_CALL_ACCEPTED,
            @JsonName(name = "call-declined")
            AGENT_CALL_DECLINED,

            @JsonName(name = "call-started")
            CALL_STARTED,
            @JsonName(name = "attendee-joined")
            ATTENDEE_JOINED,

            @JsonName(name = "action-pushed")
            ACTION,

            @JsonName(name = "call-terminated")
            CALL_TERMINATED,
            @JsonName(name = "attendee-left")
            ATTENDEE_LEFT,

            @JsonName(name = "chat-message-sent")
            CHAT_MESSAGE_SENT,

            @JsonName(name = "consent-accepted")
            CONSENT_ACCEPTED,
            @JsonName(name = "consent-denied")
            CONSENT_DENIED,

            @JsonName(name = "gps-sent")
            USER_LOCATION,
        }

        public enum Reason {
            @JsonName(name = "localHangup")
            LOCAL,
            @JsonName(name = "remoteHangup")
            REMOTE,
            @JsonName(name = "guest-network-issue")
            DEAD_PARTY,
            @JsonName(name = "canceled")
            CANCELED
        }

        /**
         * Adds an invitation value to a party; only the attendee uses this type.
         */
        public static class PartyWithInvitation extends Party {

            @JsonName(name = "invitation")
            public Integer invitation;

        }

        public static class Party {

            @JsonName(name = "sid")
            public String sid;

            @JsonName(name = "url")
            public String url;

            /**
             * Sent as "actions" although the field is singular.
             */
            @JsonName(name = "actions")
            public KeyValue[] action;

            @JsonName(name = "consent")
            public Integer consent;

            @JsonName(name = "gps")
            public GpsPoint[] locations;

            public static class KeyValue {

                /**
                 * Written as "name" although the Java field is key.
                 */
                @JsonName(name= "name")
                public String key;

                @JsonName(name = "value")
                public String value;

                public KeyValue(String key, String value) {
                    this.key = key;
                    this.value = value;
                }

            }

            public static class GpsPoint {

                @JsonName(name = "latitude")
                public double latitude;

                @JsonName(name = "longitude")
                public double longitude;

                /**
                 * Accuracy is sent as a whole number; for example, 12.5 becomes 13 and 12.4
                 * becomes 12.
                 */
                @JsonName(name = "accuracy")
                public int accuracy;

                public GpsPoint(double latitude, double longitude, float accuracy) {
                    this.latitude = latitude;
                    this.longitude = longitude;
                    this.accuracy = Math.round(accuracy);
                }

            }

        }

        /**
         * A pincode value plus an optional record of how it was sent.
         */
        public static class Pincode {

            @JsonName(name = "value")
            public String value;

            @JsonName(name = "notification")
            public Notification notification;

            public Pincode(String value) {
                this.value = value;
            }

            public static class Notification {

                @JsonName(name = "media")
                public Media media;

                @JsonName(name = "contact")
                public String contact;

                public enum Media {
                    @JsonName(name = "sms")
                    SMS,
                    @JsonName(name = "email")
                    EMAIL,
                    @JsonName(name = "url")
                    URL,
                    @JsonName(name = "code")
                    CODE
                }

            }

        }

    }

}
