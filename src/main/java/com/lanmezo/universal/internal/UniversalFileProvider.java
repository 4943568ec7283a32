/*
 * FileProvider subclass with static helpers that build its authority and grant or revoke URI
 * access. Grant and revoke both use the same pair of read and write flags on one URI.
 */
package com.lanmezo.universal.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

import java.util.List;

@Keep
public class UniversalFileProvider extends FileProvider {
    public static String getAuthority(Context context) {
        // The authority is the app's package name plus a fixed suffix, so each app embedding this
        // code gets its own value, which must match the provider's declared authority.
        return context.getPackageName() + ".universalfileprovider";
    }

    public static void grantReadWritePermission(
            Context context,
            Intent intent,
            Uri uri) {
        PackageManager packageManager = context.getPackageManager();
        // Only activities that match with the default category are found; each matching package
        // gets both flags, and an empty list grants nothing.
        List<ResolveInfo> resInfoList =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(
                    packageName,
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public static void revokeReadWritePermission(
            Context context,
            Uri uri) {
        // A null URI is skipped rather than passed to the platform.
        if (uri != null) {
            context.revokeUriPermission(
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
