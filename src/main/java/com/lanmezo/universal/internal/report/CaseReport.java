/*
 * Builds the case-report payloads that Moshi turns into JSON, with every field named by its @Json
 * annotation and the whole body nested under a "case-report" key. The constructor fixes the event
 * State. The static factories action and fromCallData fill the Data fields for a given event.
 * withLocation then adds a GPS point to whichever parties the report already holds, so it must run
 * after the party objects are set. Fields left unset stay null.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;

import com.lanmezo.universal.agent.Usecase;

import app.session.state.UsecaseBuilder;
import com.squareup.moshi.Json;

public class CaseReport {

    @Json(name = "case-report")
    public final Data data;

    /**
     * State is final, so each report stands for one event; every other Data field starts null
     * until a factory or caller sets it.
     */
    public CaseReport(Data.State state) {
        this.data = new Data(state);
    }

    /**
     * Replaces any earlier actions with a one-element array and returns the same object, typed as
     * the caller's subtype so a PartyWithInvitation stays one.
     */
    public static <U extends Data.Party> U withAction(U party, String name, String value) {
        party.action = new Data.Party.KeyValue[] {new Data.Party.KeyValue(name, value)};
        return party;
    }

    /**
     * Builds an ACTION report of the party that the role plays, holding the one name/value pair.
     */
    public static CaseReport action(UsecaseBuilder.Role role, String name, String value) {
        final CaseReport report = new CaseReport(Data.State.ACTION);
        switch (role) {
            case HOST:
                withAction(report.data.host = new Data.Party(), name, value);
                break;
            case ATTENDEE:
                withAction(report.data.attendee = new Data.PartyWithInvitation(), name, value);
                break;
            // Every role other than HOST and ATTENDEE lands in the guest slot, and only that one
            // party object is created.
            default:
                withAction(report.data.guest = new Data.Party(), name, value);
                break;
        }
        return report;
    }

    /**
     * Creates a GUEST_REFERENCE_FETCHED report from the builder's usecase, which must be non-null.
     * It copies the ids of the usecase's options, info and extras when present and null otherwise,
     * plus the code reference. The guest party holds only the builder state's url.
     */
    public static CaseReport fromCallData(UsecaseBuilder builder) {
        final CaseReport caseReport = new CaseReport(Data.State.GUEST_REFERENCE_FETCHED);
        final Usecase usecase = builder.usecase;
        caseReport.data.usecase = usecase.parseId();
        caseReport.data.product = usecase.options != null ? usecase.options.id : null;
        caseReport.data.language = usecase.info != null ? usecase.info.id : null;
        caseReport.data.location = usecase.extras != null ? usecase.extras.id : null;
        caseReport.data.reference = builder.getCodeReference();
        caseReport.data.guest = new Data.Party();
        caseReport.data.guest.url = builder.state.url;
        return caseReport;
    }

    /**
     * One GpsPoint built from the location is written to every party already present; with no
     * party set, the report gains no location. Returns this so it can follow a factory call, e.g.
     * CaseReport.action(role, name, value).withLocation(loc).
     */
    public CaseReport withLocation(Location location) {
        // The same one-element array instance is shared by all parties that receive it.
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

    public static class Data {

        @Json(name = "id")
        public String id;

        @Json(name = "state")
        public final State state;

        /**
         * Report-level invitation, separate from the invitation inside the attendee object.
         */
        @Json(name = "invitation")
        public Integer invitation;

        /**
         * Report-level consent; each Party also has its own consent field.
         */
        @Json(name = "consent")
        public Integer consent;

        @Json(name = "chat-message")
        public String message;

        @Json(name = "pincode")
        public Pincode pincode;

        @Json(name = "display_name")
        public String displayName;

        @Json(name = "display_name_mode")
        public String displayNameMode;

        @Json(name = "display_consent")
        public Boolean showConsent;

        @Json(name = "usecase")
        public Integer usecase;

        @Json(name = "product")
        public Integer product;

        @Json(name = "language")
        public Integer language;

        @Json(name = "location")
        public Integer location;

        @Json(name = "reference")
        public String reference;

        @Json(name = "reason")
        public Reason reason;

        @Json(name = "call")
        public String call;

        /**
         * Attendee uses PartyWithInvitation, while host and guest use plain Party.
         */
        @Json(name = "attendee")
        public PartyWithInvitation attendee;

        @Json(name = "host")
        public Party host;

        @Json(name = "guest")
        public Party guest;

        public Data(State state) {
            this.state = state;
        }

        /**
         * The Java constant names do not always match their wire names, for example USER_LOCATION
         * is written as "gps-sent". Go by the Json annotation when matching server values.
         */
        public enum State {
            @Json(name = "pincode-created")
            PINCODE_CREATED,
            @Json(name = "pincode-resent")
            PINCODE_RESENT,
            @Json(name = "pincode-deleted")
            PINCODE_DELETED,

            @Json(name = "agent-mobileapp")
            AGENT_REFERENCE_FETCHED,
            @Json(name = "guest-mobileapp")
            GUEST_REFERENCE_FETCHED,
            @Json(name = "attendee-mobileapp")
            ATTENDEE_REFERENCE_FETCHED,

            @Json(name = "received-notification")
            GUEST_READY_NOTIFICATION,

            @Json(name = "host-connected")
            HOST_CONNECTED,
            @Json(name = "guest-connected")
            GUEST_CONNECTED,
            @Json(name = "attendee-connected")
            ATTENDEE_CONNECTED,

            @Json(name = "call-accepted")
            AGENT_CALL_ACCEPTED,
            @Json(name = "call-declined")
            AGENT_CALL_DECLINED,

            @Json(name = "call-started")
            CALL_STARTED,
            @Json(name = "attendee-joined")
            ATTENDEE_JOINED,

            @Json(name = "action-pushed")
            ACTION,

            @Json(name = "call-terminated")
            CALL_TERMINATED,
            @Json(name = "attendee-left")
            ATTENDEE_LEFT,

            @Json(name = "chat-message-sent")
            CHAT_MESSAGE_SENT,

            @Json(name = "consent-accepted")
            CONSENT_ACCEPTED,
            @Json(name = "consent-denied")
            CONSENT_DENIED,

            @Json(name = "gps-sent")
            USER_LOCATION,
        }

        /**
         * Wire names mix camelCase and hyphenated forms, so DEAD_PARTY is sent as
         * "guest-network-issue".
         */
        public enum Reason {
            @Json(name = "localHangup")
            LOCAL,
            @Json(name = "remoteHangup")
            REMOTE,
            @Json(name = "guest-network-issue")
            DEAD_PARTY,
            @Json(name = "canceled")
            CANCELED
        }

        public static class PartyWithInvitation extends Party {

            @Json(name = "invitation")
            public Integer invitation;

        }

        public static class Party {

            @Json(name = "sid")
            public String sid;

            @Json(name = "url")
            public String url;

            /**
             * The Java field is named action but serialises under the plural key "actions".
             */
            @Json(name = "actions")
            public KeyValue[] action;

            @Json(name = "consent")
            public Integer consent;

            @Json(name = "gps")
            public GpsPoint[] locations;

            public static class KeyValue {

                @Json(name= "name")
                public String key;

                @Json(name = "value")
                public String value;

                public KeyValue(String key, String value) {
                    this.key = key;
                    this.value = value;
                }

            }

            public static class GpsPoint {

                @Json(name = "latitude")
                public double latitude;

                @Json(name = "longitude")
                public double longitude;

                /**
                 * Whole metres, rounded from the float accuracy of the Location.
                 */
                @Json(name = "accuracy")
                public int accuracy;

                public GpsPoint(double latitude, double longitude, float accuracy) {
                    this.latitude = latitude;
                    this.longitude = longitude;
                    // Math.round rounds half up: 12.5f gives 13, 12.4f gives 12.
                    this.accuracy = Math.round(accuracy);
                }

            }

        }

        /**
         * Only the value is set at construction; notification stays null unless a caller assigns
         * it.
         */
        public static class Pincode {

            @Json(name = "value")
            public String value;

            @Json(name = "notification")
            public Notification notification;

            public Pincode(String value) {
                this.value = value;
            }

            public static class Notification {

                @Json(name = "media")
                public Media media;

                @Json(name = "contact")
                public String contact;

                /**
                 * Channel names are sent as lowercase strings, e.g. EMAIL as "email".
                 */
                public enum Media {
                    @Json(name = "sms")
                    SMS,
                    @Json(name = "email")
                    EMAIL,
                    @Json(name = "url")
                    URL,
                    @Json(name = "code")
                    CODE
                }

            }

        }

    }

}
