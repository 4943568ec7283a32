/*
 * Moshi-mapped identity resource in id, type, attributes and relationships form. It is used to
 * read the server's identity and, through the PushConfig constructor, to build an outgoing
 * identity carrying push and OS details. Its relationships hold references whose targets are
 * looked up among a response's included resources. The no-argument constructor sets the type to
 * "identities", and the other constructor reuses it.
 */
package app.agent.api;

import android.content.Context;
import android.os.Build;

import com.squareup.moshi.Json;

import e.a.e.network.ApiResponse;
import e.a.e.network.Relation;

import io.xoi.visionlive.R;

import java.util.Date;

public class Identity
{
    /**
     * Every field can be null, including the boxed Booleans, so a missing JSON key leaves null
     * rather than false.
     */
    public static class IdentityAttributes
    {
        @Json(name = "type")
        public String type;

        @Json(name = "login")
        public String login;

        @Json(name = "email-address")
        public String email;

        @Json(name = "connected-at")
        public Date connectedAt;

        @Json(name = "registered-at")
        public Date registeredAt;

        @Json(name = "test")
        public Boolean isTest;

        @Json(name = "displayname")
        public String displayName;

        @Json(name = "device")
        public String device;
        @Json(name = "language")
        public String language;

        @Json(name = "os-version")
        public String osVersion;

        @Json(name = "reference")
        public String googleAppId;

        @Json(name = "fcm-token")
        public String fcmToken;

        @Json(name = "accept-consent")
        public String acceptConsent;

        @Json(name = "require-consent")
        public Boolean requireConsent;

        @Json(name = "live-ocr-teacher")
        public Boolean ocrTeacher;

        @Json(name = "recording")
        public Boolean recording;

        @Json(name = "phone-number")
        public String phoneNumber;
    }

    /**
     * Gathers the values for an outgoing identity. googleAppId comes from the app's string
     * resources, while fcmToken stays null until a caller assigns it.
     */
    public static class PushConfig
    {
        public String googleAppId;

        public String fcmToken;

        public PushConfig(Context context)
        {
            this.googleAppId = context.getString(R.string.google_app_id);
        }
    }

    public static class Relationships
    {
        @Json(name = "pincode")
        public ApiResponse<Relation> pincode;

        @Json(name = "consent")
        public ApiResponse<Relation> consent;

        /**
         * Array relationships can list several targets, while the single ones point to at most one
         * resource.
         */
        @Json(name = "usecases")
        public ApiResponse<Relation[]> usecases;

        @Json(name = "guest-product")
        public ApiResponse<Relation> guestProduct;

        @Json(name = "guest-language")
        public ApiResponse<Relation> guestLanguage;

        @Json(name = "guest-location")
        public ApiResponse<Relation> guestLocation;

        @Json(name = "provider-customizations")
        public ApiResponse<Relation[]> providerCustomizations;

        @Json(name = "offline-media-usecases")
        public ApiResponse<Relation[]> offlineMediaUsecases;
    }

    @Json(name = "id")
    public String id;

    @Json(name = "type")
    public String type;

    @Json(name = "attributes")
    public IdentityAttributes attributes;

    @Json(name = "relationships")
    public Relationships relationships;

    public Identity()
    {
        this.type = "identities";
    }

    /**
     * Builds an identity that holds only the OS version, the FCM token and the Google app id;
     * every other attribute and the relationships stay null. SDK_INT is stored as text, so API
     * level 34 becomes "34".
     */
    public Identity(PushConfig pushConfig) {
        this();
        this.attributes = new IdentityAttributes();
        this.attributes.osVersion = String.valueOf(Build.VERSION.SDK_INT);
        this.attributes.fcmToken = pushConfig.fcmToken;
        this.attributes.googleAppId = pushConfig.googleAppId;
    }
}
