/*
 * Builds the JSON:API body for an authorization token. It holds the device model, the SDK level, a
 * temporary token, the FCM token and the app's Google app id. The builder gathers the last two
 * from resources and the FCM manager, and the caller fills in the temporary token. Passing the
 * builder to the constructor copies its values into an immutable attributes object.
 */
package app.agent.api;

import android.content.Context;
import android.os.Build;

import app.call.Universal;
import com.squareup.moshi.Json;
import io.xoi.visionlive.R;

@SuppressWarnings("unused")
public class AuthorizationToken {

    /**
     * Stays null until set. The constructor does not assign it.
     */
    @Json(name = "id")
    public String id = null;

    /**
     * Constant resource type sent with every token.
     */
    @Json(name = "type")
    public final String type = "authorization-tokens";

    @Json(name = "attributes")
    public final TokenAttributes attributes;

    public AuthorizationToken(AuthorizationTokenBuilder builder) {
        // The builder's values are read once here. Changing the builder afterwards does not affect
        // this token.
        this.attributes = new TokenAttributes(builder.temporaryToken, builder.fcmToken, builder.googleAppId);
    }

    public static class TokenAttributes {

        /**
         * Build.MODEL and SDK_INT are read when the attributes are created. String.valueOf turns
         * the SDK level, for example 33, into "33".
         */
        @Json(name = "device")
        public final String model = String.valueOf(Build.MODEL);

        @Json(name = "os-version")
        public final String os = String.valueOf(Build.VERSION.SDK_INT);

        @Json(name = "temporary-token")
        public final String temporaryToken;

        @Json(name = "fcm-token")
        public final String fcmToken;

        @Json(name = "reference")
        public final String googleAppId;

        public TokenAttributes(String temporaryToken, String fcmToken, String googleAppId) {
            this.temporaryToken = temporaryToken;
            this.fcmToken = fcmToken;
            this.googleAppId = googleAppId;
        }
    }

    public static class AuthorizationTokenBuilder {

        public String temporaryToken;
        public String googleAppId;
        public String fcmToken;

        /**
         * Only googleAppId and fcmToken are filled in here. temporaryToken stays null unless the
         * caller sets it before building the token. Universal.instance must already be
         * initialised, or this throws.
         */
        public AuthorizationTokenBuilder(Context context) {
            this.googleAppId = context.getString(R.string.google_app_id);
            this.fcmToken = Universal.instance.fcmManager.getToken();
        }
    }
}
