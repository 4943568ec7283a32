/*
 * Picks the runtime permission list for the device from four fixed arrays, based on whether the
 * app runs as an instant app and whether the platform is API 30 (R) or newer.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import app.util.AppInfo;

public final class Permissions {

    public static final String[] PERMISSIONS_DEFAULT = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * This is the only list that adds READ_PHONE_STATE; the other three hold the same three
     * entries.
     */
    public static final String[] PERMISSIONS_PHONE_STATE = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
    };


    public static final String[] PERMISSIONS_LEGACY = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    public static final String[] PERMISSIONS_SCOPED = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * The checks run in order. An instant app on API 30 or newer gets the scoped list, and an
     * older instant app gets the legacy list. An installed app on API 30 or newer also asks for
     * phone state, and every other case gets the default list.
     */
    public static String[] getRequiredPermissions(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppInfo.isInstantApp(context)) {
            return PERMISSIONS_SCOPED;
        }
        if (AppInfo.isInstantApp(context)) {
            return PERMISSIONS_LEGACY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return PERMISSIONS_PHONE_STATE;
        }
        return PERMISSIONS_DEFAULT;
    }

}
