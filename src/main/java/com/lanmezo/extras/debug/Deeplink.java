/*
 * Runs as an activity that shows nothing and finishes at once. The first path segment of its data
 * URI is read as a command. "true" and "false" switch a fixed bundle of debug settings on or off
 * and then apply any explicit query parameters. "set" applies only the query parameters. "send"
 * starts DumpAndSend in the background. Any other segment, or no segment, opens
 * DeveloperOptionsActivity. Settings are written both to Universal.instance.settings and to
 * Debug.instance.
 */
package com.lanmezo.extras.debug;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lanmezo.universal.util.UniversalSettings;

import app.call.Universal;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Deeplink extends Activity {

    /**
     * Writes only the settings whose parameter appears, so absent ones keep their values.
     * getBooleanQueryParameter treats "false" or "0" as false, ignoring case, and any other value
     * as true. For example, ?mediaStats=0&fcmMessages=yes turns mediaStats off and fcmMessages on.
     */
    public final void applyQueryParameters(Uri uri) {
        Set<String> queryParameters = uri.getQueryParameterNames();
        UniversalSettings settings = Universal.instance.settings;
        if (queryParameters.contains("loggerVerbosity")) settings.loggerVerbosity().set(Debug.stringToLogLevel(uri.getQueryParameter("loggerVerbosity")));
        if (queryParameters.contains("apiInterceptor")) settings.apiInterceptor().set(uri.getBooleanQueryParameter("apiInterceptor", false));
        if (queryParameters.contains("networkTraffic")) settings.networkTraffic().set(uri.getBooleanQueryParameter("networkTraffic", false));
        if (queryParameters.contains("secureScreen")) settings.secureScreen().set(uri.getBooleanQueryParameter("secureScreen", false));
        if (queryParameters.contains("onScreenDisplay")) settings.onScreenDisplay().set(uri.getBooleanQueryParameter("onScreenDisplay", false));

        Debug debug = Debug.instance(this);
        if (queryParameters.contains("logcatRecorder")) debug.logcatRecorder().set(uri.getBooleanQueryParameter("logcatRecorder", false));
        if (queryParameters.contains("permanentNotification")) debug.permanentNotification().set(uri.getBooleanQueryParameter("permanentNotification", false));
        if (queryParameters.contains("mediaStats")) debug.mediaStats().set(uri.getBooleanQueryParameter("mediaStats", false));
        if (queryParameters.contains("fcmMessages")) debug.fcmMessages().set(uri.getBooleanQueryParameter("fcmMessages", false));
        if (queryParameters.contains("strictMode")) debug.strictMode().set(uri.getBooleanQueryParameter("strictMode", false));
        if (queryParameters.contains("uncaughtExceptionHandler")) debug.uncaughtExceptionHandler().set(uri.getBooleanQueryParameter("uncaughtExceptionHandler", false));
    }

    public final void applyBulkToggle(boolean enabled, Uri uri) {
        UniversalSettings settings = Universal.instance.settings;
        settings.apiInterceptor().set(enabled);
        // Enabling sets verbose logging, and disabling sets the logger back to warnings only.
        settings.loggerVerbosity().set(enabled ? Log.VERBOSE : Log.WARN);

        Debug debug = Debug.instance(this);
        debug.logcatRecorder().set(enabled);
        debug.mediaStats().set(enabled);
        debug.uncaughtExceptionHandler().set(enabled);

        // permanentNotification is left alone when the URI names it, so only the explicit value
        // from applyQueryParameters is written.
        if (!uri.getQueryParameterNames().contains("permanentNotification")) debug.permanentNotification().set(enabled);

        // The query parameters are applied last so they override the bulk values. For example,
        // /true?mediaStats=false leaves everything on except mediaStats.
        applyQueryParameters(uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only marks the activity to close, so the rest of onCreate still runs, and no
        // window stays on screen.
        finish();

        Intent intent = getIntent();
        if (intent == null) return;
        Uri uri = intent.getData();
        if (uri == null) return;

        String command;
        List<String> segments = uri.getPathSegments();
        // An empty path yields the command "", which falls through to the developer options
        // screen.
        if (segments != null && !segments.isEmpty()) {
            command = segments.get(0);
        } else {
            command = null;
        }

        if (command == null) {
            command = "";
        }

        // Lowercasing with Locale.ROOT makes /TRUE match "true" on any device locale.
        switch (command.toLowerCase(Locale.ROOT)) {
            case "true":
                applyBulkToggle(true, uri);
                break;
            case "false":
                applyBulkToggle(false, uri);
                break;
            case "set":
                applyQueryParameters(uri);
                break;
            case "send":
                AsyncTask.execute(new DumpAndSend(this));
                break;
            default:
                // Fallback is the developer options activity
                Intent developerOptionsIntent = new Intent(this, DeveloperOptionsActivity.class);
                developerOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(developerOptionsIntent);
                break;
        }
    }

}
