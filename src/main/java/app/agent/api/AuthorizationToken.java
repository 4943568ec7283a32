package app.agent.api;

import android.content.Context;
import android.os.Build;

import app.push.fcm.FcmTokenProvider;
import e.g.a.q_2;
import io.xoi.visionlive.R;

@SuppressWarnings("unused")
public class AuthorizationToken {

    @q_2(name = "id")
    public String id = null;

    @q_2(name = "type")
    public final String type = "authorization-tokens";

    @q_2(name = "attributes")
    public final TokenAttributes attributes;

    /* package */ AuthorizationToken(AuthorizationTokenBuilder builder) {
        // Token values are copied from the builder once; later builder changes do not affect this
        // token.
        this.attributes = new TokenAttributes(builder.temporaryToken, builder.fcmToken, builder.googleAppId);
    }

    public static class TokenAttributes {

        @q_2(name = "device")
        public final String model = String.valueOf(Build.MODEL);

        /**
         * SDK level as text, for example 33 becomes "33".
         */
        @q_2(name = "os-version")
        public final String os = String.valueOf(Build.VERSION.SDK_INT);

        @q_2(name = "temporary-token")
        public final String temporaryToken;

        @q_2(name = "fcm-token")
        public final String fcmToken;

        @q_2(name = "reference")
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
         * The app id and FCM token are filled here; temporaryToken stays null until the caller
         * sets it.
         */
        public AuthorizationTokenBuilder(Context context) {
            this.googleAppId = context.getString(R.string.google_app_id);
            this.fcmToken = FcmTokenProvider.getToken();
        }
    }
}
