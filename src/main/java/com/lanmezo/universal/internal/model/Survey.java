/*
 * Holds a survey link template together with a Bundle of session values, and turns it into a Uri.
 * with() builds either a titled survey, which carries a title and a button, or an immediate one
 * from a Usecase.Survey. update() copies the session reference, user display name, agent login,
 * network type, carrier, usecase name and guest name into the extras. uri() then swaps each
 * Placeholder token in raw for a value computed from the device or read back from those extras.
 * update() must run before uri() for the extra-backed tokens to get values, otherwise they come
 * out empty. The object is Parcelable and carries its extras with it.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;

import app.sdk.core.DeviceUtils;
import app.call.AppContext;
import app.call.Universal;
import app.call.usb.CallUtils;
import app.session.state.UsecaseBuilder;
import app.call2.User;
import app.util.AppInfo;

import java.text.SimpleDateFormat;

import net.midanex.sdk.Rtcc;

@Keep
public class Survey implements Parcelable {

    /**
     * True only when built by the single-argument constructor; in that case title and button are
     * null.
     */
    public final boolean immediate;
    public final String title;
    public final String button;
    /**
     * The link template, which may contain ${...} tokens that uri() expands.
     */
    public final String raw;

    /**
     * String values keyed by the EXTRA_* constants, written by update() and putExtra() and read
     * back by the Placeholder constants.
     */
    private final Bundle extras;

    /**
     * Titled survey, with immediate set to false and an empty extras Bundle.
     */
    public Survey(String title, String button, String raw) {
        this.immediate = false;
        this.title = title;
        this.button = button;
        this.raw = raw;
        this.extras = new Bundle();
    }

    /**
     * Immediate survey, which has no title and no button.
     */
    public Survey(String raw) {
        this.immediate = true;
        this.title = null;
        this.button = null;
        this.raw = raw;
        this.extras = new Bundle();
    }

    /**
     * Returns null for a null survey, a null mode, or any mode other than the first two in
     * Usecase.Survey.Mode.
     */
    public static Survey with(Usecase.Survey survey) {
        if (survey == null) return null;
        Usecase.Survey.Mode mode = survey.mode;
        if (mode == null) return null;
        // The first mode shows a title and a button, the second opens immediately.
        switch (mode.ordinal()) {
            case 0:
                return new Survey(survey.title, survey.button, survey.url);
            case 1:
                return new Survey(survey.url);
            default:
                return null;
        }
    }

    public String getExtra(String key) {
        return extras.getString(key);
    }

    /**
     * Only raw is checked, so a survey with a blank title is still valid, and a raw made only of
     * spaces also counts as valid because it is not empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(raw);
    }

    /**
     * A second call with the same key overwrites the earlier value.
     */
    public void putExtra(String key, String value) {
        extras.putString(key, value);
    }

    @Override
    public String toString() {
        // @formatter:off
        return new StringBuilder("Survey{")
                .append("immediate=").append(immediate)
                .append(", title='").append(title).append('\'')
                .append(", button='").append(button).append('\'')
                .append(", raw='").append(raw).append('\'')
                .append(", extras=").append(extras.toString())
                .append('}').toString();
        // @formatter:on
    }

    /**
     * The session must be non-null. Display name, agent login and case report id are written only
     * when present, so a value from an earlier call stays in place if the new one is missing. The
     * other keys are overwritten on every call.
     */
    public void update(Context context, UsecaseBuilder session) {
        // Update reference string.
        putExtra(EXTRA_REFERENCE, session.getCodeReference());

        // Update user identity (username and login).
        final User user = Rtcc.instance().user();
        if (user != null) {
            final String displayName = user.displayName;
            if (displayName != null) {
                putExtra(EXTRA_DISPLAY_NAME, displayName);
            }
            // An agent login is recorded only for internal users who have a stored agent.
            if (user instanceof User.InternalUser) {
                final Agent agent = Universal.instance.preferences.getAgent();
                if (agent != null) {
                    putExtra(EXTRA_AGENT_LOGIN, agent.getLogin());
                }
            }
        }

        // Update network infos.
        // Reading this field makes sure CallUtils is initialized.
        SimpleDateFormat dateFormat = CallUtils.FILE_NAME_FORMAT;
        // Stays UNKNOWN when the network-state permission is not granted, when no network is
        // connected, or when the type or subtype code is not listed below.
        CallUtils.NetworkType type = CallUtils.NetworkType.UNKNOWN;
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") == 0) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                int connectionType = activeNetworkInfo.getType();
                // 0 is mobile; 1, 6 and 9 are wifi, wimax and ethernet.
                if (connectionType != 0) {
                    if (connectionType == 1 || connectionType == 6 || connectionType == 9) {
                        type = CallUtils.NetworkType.WIFI;
                    }
                } else {
                    // Raw TelephonyManager network type codes.
                    switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                        case 11:
                        case 16:
                            type = CallUtils.NetworkType.MOBILE_2G;
                            break;
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 14:
                        case 15:
                        case 17:
                            type = CallUtils.NetworkType.MOBILE_3G;
                            break;
                        case 13:
                        case 18:
                        case 19:
                            type = CallUtils.NetworkType.MOBILE_4G;
                            break;
                        case 20:
                            type = CallUtils.NetworkType.MOBILE_5G;
                            break;
                        // Subtype codes not listed above leave the type as UNKNOWN.
                        default:
                            break;
                    }
                }
            }
        }
        // The enum constant name, for example "WIFI", is what the ${network_type} token later
        // expands to.
        putExtra(EXTRA_NETWORK_TYPE, type.name());

        // Update carrier infos.
        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Stored as returned, so an empty operator name yields an empty ${network_carrier} value.
        final String carrier = telephony.getNetworkOperatorName();
        putExtra(EXTRA_NETWORK_CARRIER, carrier);

        // Update usecase information.
        putExtra(EXTRA_USECASE_NAME, session.usecase.attributes.name);

        // The guest name is what the ${case_id} token expands to.
        final String guestName = session.getGuestName();
        if (guestName != null) {
            // Update case report id.
            putExtra(EXTRA_CASE_REPORT_ID, guestName);
        }
    }

    /**
     * Tokens are replaced in Placeholder declaration order, each with its resolved value
     * URL-encoded. For example "?os=${os_type}&x=${other}" becomes "?os=android&x=". The unknown
     * token is then removed by the final regex. Returns null when raw is null.
     */
    public Uri uri(Context context) {
        String uri = raw;
        if (uri == null) return null;
        for (Placeholder placeholder : Placeholder.values()) {
            // notNull turns a null encoded value into "", so replace() never receives null. A
            // value such as "a b" is inserted as "a%20b".
            uri = uri.replace(placeholder.token, notNull(Uri.encode(placeholder.resolve(context, this))));
        }
        // The non-greedy pattern removes each leftover token on its own, so "${a}/${b}" becomes
        // "/" rather than removing everything between the first "${" and the last "}".
        return Uri.parse(uri.replaceAll("\\$\\{.*?\\}", ""));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor. A boolean is stored as
        // one byte.
        dest.writeByte(this.immediate ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
        dest.writeString(this.button);
        dest.writeString(this.raw);
        dest.writeBundle(this.extras);
    }

    public Survey(Parcel in) {
        this.immediate = in.readByte() != 0;
        this.title = in.readString();
        this.button = in.readString();
        this.raw = in.readString();
        // Passing this class's loader lets the Bundle be unparceled with this class's class loader
        // instead of the default one.
        this.extras = in.readBundle(getClass().getClassLoader());
    }

    /**
     * Used by uri() so a missing value becomes an empty string.
     */
    private static String notNull(String in) {
        return in == null ? "" : in;
    }

    public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel source) {
            return new Survey(source);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };

    /**
     * Bundle keys shared between update(), which writes them, and the Placeholder constants, which
     * read them.
     */
    private static final String EXTRA_DISPLAY_NAME = "extra.displayname";
    private static final String EXTRA_AGENT_LOGIN = "extra.agentlogin";
    private static final String EXTRA_REFERENCE = "extra.reference";
    private static final String EXTRA_NETWORK_TYPE = "extra.networktype";
    private static final String EXTRA_NETWORK_CARRIER = "extra.networkcarrier";
    private static final String EXTRA_USECASE_NAME = "extra.usecasename";
    private static final String EXTRA_CASE_REPORT_ID = "extra.casereportid";

    /**
     * Each constant pairs a literal ${...} token with a resolver. Device-based tokens are computed
     * fresh on each uri() call, while the rest read values that update() stored in the survey's
     * extras and resolve to null before update() has run.
     */
    public enum Placeholder {

        OS_TYPE("${os_type}") {
            @Override
            public String resolve(Context c, Survey s) {
                return "android";
            }
        },
        OS_VERSION("${os_version}") {
            @Override
            public String resolve(Context c, Survey s) {
                return String.valueOf(Build.VERSION.SDK_INT);
            }
        },
        COUNTRY_CODE("${country_code}") {
            @Override
            public String resolve(Context c, Survey s) {
                return DeviceUtils.locale(c).getCountry();
            }
        },
        LANGUAGE_CODE("${language_code}") {
            @Override
            public String resolve(Context c, Survey s) {
                return DeviceUtils.locale(c).getLanguage();
            }
        },
        DEVICE_TYPE("${device_type}") {
            @Override
            public String resolve(Context c, Survey s) {
                // Reading this field makes sure CallUtils is initialized.
                SimpleDateFormat dateFormat = CallUtils.FILE_NAME_FORMAT;
                // Uses the display's real metrics, which include system bars, so the
                // classification does not change with bar size.
                Display defaultDisplay = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                defaultDisplay.getRealMetrics(metrics);
                int widthPixels = metrics.widthPixels;
                int heightPixels = metrics.heightPixels;
                float density = metrics.density;
                // Smallest side in density-independent pixels. For example, 1080x1920 at density 3
                // gives 360, which is "phone", and 1600x2560 at density 2 gives 800, which is
                // "tablet".
                float min = Math.min(widthPixels / density, heightPixels / density);
                // Any smallest side of 600 or more gives "tablet".
                return !(min >= 720.0F) && !(min >= 600.0F) ? "phone" : "tablet";
            }
        },
        DEVICE_NAME("${device_name}") {
            @Override
            public String resolve(Context c, Survey s) {
                return AppContext.defaultDisplayName(c);
            }
        },
        APP_VERSION("${app_version}") {
            @Override
            public String resolve(Context c, Survey s) {
                return AppInfo.appVersion(c);
            }
        },
        DISPLAY_NAME("${display_name}") {
            @Override
            public String resolve(Context c, Survey s) {
                // Null until update() has stored a display name.
                return s.getExtra(s.EXTRA_DISPLAY_NAME);
            }
        },
        REFERENCE("${reference}") {
            @Override
            public String resolve(Context c, Survey s) {
                return s.getExtra(EXTRA_REFERENCE);
            }
        },
        NETWORK_TYPE("${network_type}") {
            @Override
            public String resolve(Context c, Survey s) {
                return s.getExtra(EXTRA_NETWORK_TYPE);
            }
        },
        NETWORK_CARRIER("${network_carrier}") {
            @Override
            public String resolve(Context c, Survey s) {
                return s.getExtra(EXTRA_NETWORK_CARRIER);
            }
        },
        AGENT_LOGIN("${login}") {
            @Override
            public String resolve(Context c, Survey s) {
                // Only set by update() for internal users with a stored agent.
                return s.getExtra(EXTRA_AGENT_LOGIN);
            }
        },
        CASE_REPORT_ID("${case_id}") {
            @Override
            public String resolve(Context c, Survey s) {
                return s.getExtra(EXTRA_CASE_REPORT_ID);
            }
        },
        USECASE_NAME("${usecase_name}") {
            @Override
            public String resolve(Context c, Survey s) {
                return s.getExtra(EXTRA_USECASE_NAME);
            }
        };

        public final String token;

        Placeholder(String token) {
            this.token = token;
        }

        /**
         * Returns the value for this token, or null, which uri() turns into an empty string.
         */
        public abstract String resolve(Context c, Survey s);
    }

}
