/*
 * Models a user in three variants, each keeping the base's application id, secret and handler plus
 * its own identifying fields, with one builder per variant that gathers the same values plus
 * optional settings. A display name enters through setDisplayName, which validates it against
 * FieldFormat, stores it and then tries syncDisplayName. That sync pushes the name to the native
 * layer only when an Rtcc is attached and connected. getSid and getUid read their ids from the
 * native layer on each call. The six-digit and external builders generate a random 16-character
 * suffix when constructed, which callers may overwrite.
 */
package app.call2;

import android.os.Bundle;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Objects;

import app.util.Preconditions;
import app.util.FieldFormat;
import app.util.Logger2;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;

public abstract class User {

    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.USER);

    /**
     * Left null by the constructor; syncDisplayName returns early with a warning until this is
     * assigned.
     */
    public Rtcc rtcc;

    /**
     * Application ID
     */
    public final String appId;

    public final String appSecret;

    public final UserHandler handler;

    /**
     * Set only by setDisplayName after it passes FieldFormat.DISPLAY_NAME; syncDisplayName sends
     * null as the empty string.
     */
    public String displayName;

    public final Bundle extras = new Bundle();

    public String sessionId;

    public String status;

    public int attempts =0;

    public boolean registered;

    public boolean active;

    public boolean ready;

    /**
     * Every new instance starts as NOT_REGISTERED.
     */
    public RegistrationState registrationState = RegistrationState.NOT_REGISTERED;

    public boolean locked;

    public User(UserHandler handler, String appId, String appSecret) {
        this.handler = handler;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Builds 16 characters, each picked by nextInt over a 62-symbol alphabet of 10 digits, 26
     * lower-case and 26 upper-case letters. A new SecureRandom is created on every call. Both
     * suffix-bearing builders call this from their constructors, so each such builder starts with
     * a fresh value.
     */
    public static String generateRandomSuffix() {
        final char[] alphanums = "0123456789azertyuiopqsdfghjklmwxcvbnAZERTYUIOPQSDFGHJKLMWXCVBN".toCharArray();
        SecureRandom rand = new SecureRandom();
        StringBuilder sb = new StringBuilder(16);
        int charIndex;
        for (int i = 0; i < 16; ++i) {
            charIndex = rand.nextInt(alphanums.length);
            sb.append(alphanums[charIndex]);
        }
        return sb.toString();
    }

    /**
     * Set the User name to be displayed by the remote User
     * @param displayName that must match {@link FieldFormat#DISPLAY_NAME}
     */
    public void setDisplayName(String displayName) {

        LOG.debug("displayName(%s)", displayName);

        // An invalid name is logged and dropped, which keeps the previous value and skips the
        // sync.
        if (!FieldFormat.DISPLAY_NAME.isValid(displayName)) {
            LOG.error("[displayName] must be [%s] but is [%s]", FieldFormat.DISPLAY_NAME, displayName);
            return;
        }

        // The name is stored before syncing. If the sync is skipped because rtcc is null or not
        // connected, a later syncDisplayName call still sends this value.
        this.displayName = displayName;

        syncDisplayName();
    }

    /**
     * Throws NullPointerException when handler is null, then asks the native layer for the id; the
     * sessionId field is not read here.
     */
    public String getSid() {
        Objects.requireNonNull(handler);
        return Jni.nGetSid();
    }

    public String getUid() {
        Objects.requireNonNull(handler);
        return Jni.nGetUid();
    }

    /**
     * The guards run in order. A null rtcc logs a warning and returns, then a status other than
     * CONNECTED returns through Preconditions. Only after both pass is the name handed to the
     * native layer.
     */
    public void syncDisplayName() {
        if (!(rtcc != null)) {
            if (LOG.warnEnabled) Log.w(LOG.tag, "Precondition: Rtcc must not be null");
            return;
        }
        if (!Preconditions.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) return;

        String name = displayName != null ? displayName : "";
        Objects.requireNonNull(handler);
        Jni.nSetDisplayName(name);
    }

    public enum RegistrationState {
        REGISTERED,
        NOT_REGISTERED,
    }

    public interface UserHandler {

        UserHandler DEFAULT = new UserHandler() {};
    }

    public static class SixDigitsUser extends User {

        public final String pin;
        public final String suffix;

        /**
         * Stores pin and suffix exactly as given; no format check is made here.
         */
        public SixDigitsUser(UserHandler handler,
                             String appId, String appSecret,
                             String pin,
                             String suffix) {
            super(handler, appId, appSecret);
            this.pin = pin;
            this.suffix = suffix;
        }

        /**
         * Wraps pin and suffix in single quotes; a null field prints as the text null.
         */
        @Override
        public String toString() {

            final StringBuilder sb = new StringBuilder("SixDigits{");

            sb.append("pin='");
            sb.append(pin).append('\'').append(", ");

            sb.append("suffix='");
            sb.append(suffix).append('\'');

            sb.append('}');

            return sb.toString();
        }

        public static class SixDigitsUserBuilder extends UserBuilder<SixDigitsUser, SixDigitsUserBuilder> {

            public final String pin;
            public String suffix;

            /**
             * The suffix field is public and non-final, so the generated value can be replaced
             * after construction.
             */
            public SixDigitsUserBuilder(String appId, String pin) {
                super(appId);
                this.pin = pin;

                // Auto-generate a random temporary suffix
                this.suffix = generateRandomSuffix();
            }

            /**
             * Lists appId, pin, suffix, displayName and the extras Bundle, in that order.
             */
            @Override
            public String toString() {

                final StringBuilder sb = new StringBuilder("Builder-SixDigits{");

                sb.append("appid='");
                sb.append(appId).append('\'').append(", ");

                sb.append("pin='");
                sb.append(pin).append('\'').append(", ");

                sb.append("suffix='");
                sb.append(suffix).append('\'').append(", ");

                sb.append("displayName='");
                sb.append(displayName).append('\'').append(", ");

                sb.append("extras=").append(extras);

                sb.append('}');

                return sb.toString();
            }
        }

    }

    public static class ExternalUser extends User {

        public final String uid;
        public final String suffix;

        public ExternalUser(UserHandler handler,
                            String appId, String appSecret,
                            String uid,
                            String suffix) {

            super(handler, appId, appSecret);
            this.uid = uid;
            this.suffix = suffix;
        }

        @Override
        public String toString() {

            final StringBuilder sb = new StringBuilder("External{");

            sb.append("uid='");
            sb.append(uid).append('\'').append(", ");

            sb.append("suffix='");
            sb.append(suffix).append('\'');

            sb.append('}');

            return sb.toString();
        }

        public static class ExternalUserBuilder extends UserBuilder<ExternalUser, ExternalUserBuilder> {

            public final String uid;
            public String suffix;

            /**
             * Same pattern as the six-digit builder: uid is fixed, while the random suffix stays
             * replaceable.
             */
            public ExternalUserBuilder(String appId, String uid) {
                super(appId);
                this.uid = uid;

                // Auto-generate a random temporary suffix
                this.suffix = generateRandomSuffix();
            }

            @Override
            public String toString() {

                final StringBuilder sb = new StringBuilder("Builder-External{");

                sb.append("appid='");
                sb.append(appId).append('\'').append(", ");

                sb.append("uid='");
                sb.append(uid).append('\'').append(", ");

                sb.append("suffix='");
                sb.append(suffix).append('\'').append(", ");

                sb.append("displayName='");
                sb.append(displayName).append('\'').append(", ");

                sb.append("extras=").append(extras);

                sb.append('}');

                return sb.toString();
            }
        }

    }

    /**
     * Unlike the other two variants, this one carries a token and no suffix.
     */
    public static class InternalUser extends User {

        public final String token;

        public InternalUser(UserHandler handler,
                            String appId, String appSecret,
                            String token) {
            super(handler, appId, appSecret);
            this.token = token;
        }

        public static class InternalUserBuilder extends UserBuilder<InternalUser, InternalUserBuilder> {

            public final String token;

            /**
             * No suffix is generated here, matching InternalUser, which has no suffix field.
             */
            public InternalUserBuilder(String appId, String token) {
                super(appId);
                this.token = token;
            }

            @Override
            public String toString() {

                final StringBuilder sb = new StringBuilder("Builder-Internal{");

                sb.append("appid='");
                sb.append(appId).append('\'').append(", ");

                sb.append("token='");
                sb.append(token).append('\'').append(", ");

                sb.append("displayName='");
                sb.append(displayName).append('\'').append(", ");

                sb.append("extras=").append(extras);

                sb.append('}');

                return sb.toString();
            }
        }

        @Override
        public String toString() {

            final StringBuilder sb = new StringBuilder("Internal{");

            sb.append("token='");
            sb.append(token).append('\'');

            sb.append('}');

            return sb.toString();
        }
    }

    /**
     * B is the concrete builder's own type through the recursive bound, and U is the user type it
     * pairs with. Only appId is fixed here. The other fields keep Java defaults (null, 0, false)
     * until set, and extras starts as an empty Bundle for each builder.
     */
    public static abstract class UserBuilder<U extends User, B extends UserBuilder<U, B>> {

        public final String appId;

        public final Bundle extras = new Bundle();

        public String displayName;
        public String description;

        public int retries;

        public boolean silent;
        public boolean persistent;
        public boolean verified;

        public boolean autoRegister;

        public String pinCode;

        public UserBuilder(String appId) {
            this.appId = appId;
        }
    }

}
