/*
 * Holds the SDK's developer settings as preference objects over one private preference file. Two
 * of them apply side effects when they are first created or changed: the log level is pushed to
 * every Logger2 logger, and API logging switches the shared API client between full body logging
 * and none. The constructor reads both right away, so the stored values take effect as soon as the
 * settings object exists.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanmezo.universal.api.Environment;

import app.support.BooleanPreference;
import app.support.EnumPreference;
import app.support.IntPreference;
import app.support.StringPreference;
import app.util.Logger2;

import e.a.e.network.ApiFactory;
import e.a.e.network.LoggingInterceptor;

/**
 * SDK settings kept in their own preference file. Each accessor returns the same preference
 * object every time, so a value set through it is seen by every later reader.
 */
public final class UniversalSettings {

    /**
     * Stored values live under this file name; renaming it would leave them behind in the old
     * file.
     */
    public static final String PREFERENCES_NAME = "com.lanmezo.universal.settings";

    public final SharedPreferences preferences;

    private final IntPreference loggerVerbosity;
    private final BooleanPreference apiInterceptor;
    private final BooleanPreference networkTraffic;
    private final BooleanPreference secureScreen;
    private final BooleanPreference onScreenDisplay;
    private final EnumPreference<Environment> defaultEnvironment;
    private final StringPreference apiBaseUrl;

    public UniversalSettings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to Log.WARN. Both create and set push the level to all loggers, so the loggers
        // follow the preference whether the value is loaded or changed. A null level leaves them
        // as they are.
        loggerVerbosity = new IntPreference(preferences, "loggerVerbosity", Log.WARN) {
            @Override
            public Integer create() {
                final Integer level = super.create();
                if (level != null) {
                    Logger2.setLevelAll(level);
                }
                return level;
            }

            @Override
            public void set(Integer level) {
                super.set(level);
                if (level != null) {
                    Logger2.setLevelAll(level);
                }
            }
        };
        // Off by default. Like the log level, the value is applied on both create and set, so the
        // API client never disagrees with the stored flag.
        apiInterceptor = new BooleanPreference(preferences, "apiInterceptor", false) {
            @Override
            public Boolean create() {
                final Boolean enabled = super.create();
                logApiCalls(enabled);
                return enabled;
            }

            @Override
            public void set(Boolean enabled) {
                super.set(enabled);
                logApiCalls(enabled);
            }
        };
        networkTraffic = new BooleanPreference(preferences, "networkTraffic", false);
        secureScreen = new BooleanPreference(preferences, "secureScreen", false);
        onScreenDisplay = new BooleanPreference(preferences, "onScreenDisplay", false);
        // PROD is used until another environment has been stored.
        defaultEnvironment = new EnumPreference<>(preferences, "defaultEnvironment", Environment.class, Environment.PROD);
        // A null or empty base URL means no override.
        apiBaseUrl = new StringPreference(preferences, "apiBaseUrl", null);
        // The stored log level and API logging apply from the start.
        loggerVerbosity.get();
        apiInterceptor.get();
    }

    /**
     * The shared API client logs whole requests and responses while the API interceptor is on.
     */
    static void logApiCalls(Boolean enabled) {
        // Boolean.TRUE.equals treats null as off, so only an explicit true turns on BODY logging.
        // The change is made on the shared model config, so it affects every client built from it.
        ApiFactory.getModelConfig().level = Boolean.TRUE.equals(enabled)
                ? LoggingInterceptor.Level.BODY : LoggingInterceptor.Level.NONE;
    }

    /** Log level of every SDK logger, an android.util.Log priority. */
    public IntPreference loggerVerbosity() {
        return loggerVerbosity;
    }

    /** Whether the API calls are logged. */
    public BooleanPreference apiInterceptor() {
        return apiInterceptor;
    }

    /** Whether the call notification shows the network traffic. */
    public BooleanPreference networkTraffic() {
        return networkTraffic;
    }

    /** Whether the call screen is protected from screenshots. */
    public BooleanPreference secureScreen() {
        return secureScreen;
    }

    public BooleanPreference onScreenDisplay() {
        return onScreenDisplay;
    }

    /** Environment used for agent registration. */
    public EnumPreference<Environment> defaultEnvironment() {
        return defaultEnvironment;
    }

    /** Base URL that replaces the environment's URL for every API service. */
    public StringPreference apiBaseUrl() {
        return apiBaseUrl;
    }
}
