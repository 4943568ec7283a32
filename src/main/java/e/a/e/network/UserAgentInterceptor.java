/*
 * OkHttp interceptor that sets a User-Agent header on each request. The value is built once in the
 * constructor from the package name, the app version, fixed version strings, a build number and
 * the Android API level. Before each request it is made ASCII-safe, and header() replaces any
 * User-Agent the request already had.
 */
package e.a.e.network;

import android.os.Build;

import app.call.Universal;
import app.util.AppInfo;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {
    public final String userAgent;

    public UserAgentInterceptor() {
        Universal universal = Universal.instance;
        // Falls back to "Application" and "?" when Universal.instance is null at construction. The
        // value is never rebuilt later, even if the instance appears.
        String appName = universal != null ? universal.appContext.getPackageName() : "Application";
        universal = Universal.instance;
        String appVersion = universal != null ? String.valueOf(AppInfo.appVersion(universal.appContext)) : "?";
        userAgent = String.format(Locale.US, "%s/%s Universal/%s Rtcc/%s Mucl/%d Android/%d",
                appName, appVersion, "4.6.0", "4.6.0", 6585149, Build.VERSION.SDK_INT);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request compatibleRequest = originalRequest.newBuilder()
                .header("User-Agent", toAsciiHeaderValue(userAgent))
                .build();
        return chain.proceed(compatibleRequest);
    }

    // Replaces every code point outside printable ASCII with '?' so the value is a valid header value.
    private static String toAsciiHeaderValue(String value) {
        int length = value.length();
        int i = 0;
        while (i < length) {
            int codePoint = value.codePointAt(i);
            // Fast path: a value of only printable ASCII (32 to 126) is returned as the same
            // object with no allocation. A builder is made only at the first bad code point.
            if (codePoint > 31 && codePoint < 127) {
                i += Character.charCount(codePoint);
                continue;
            }
            // Copies the good prefix, then replaces each bad code point with a single '?'. For
            // example, "Appé/1" becomes "App?/1", and an emoji stored as a surrogate pair becomes
            // one '?' because charCount returns 2.
            StringBuilder builder = new StringBuilder(length);
            builder.append(value, 0, i);
            int j = i;
            while (j < length) {
                int current = value.codePointAt(j);
                builder.appendCodePoint(current > 31 && current < 127 ? current : '?');
                j += Character.charCount(current);
            }
            return builder.toString();
        }
        return value;
    }
}
