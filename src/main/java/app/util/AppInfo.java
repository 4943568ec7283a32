/*
 * Static helpers that read the app's label and package version and the platform's API level.
 * appVersion and versionCode share packageInfo, which turns a missing package into null and so
 * into empty text or 0.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about the running app and platform: name, version, instant-app mode and API levels.
 */
public final class AppInfo {

    /**
     * The 62 letters and digits random identifiers are drawn from.
     */
    public static final char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    private AppInfo() {
    }

    public static boolean isInstantApp(Context context) {
        // isInstantApp exists on PackageManager only from Oreo on. The SDK check runs first, so
        // older devices return false without calling it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * From Nougat on, notifications no longer show the content info, so the sub text is used.
     */
    public static boolean useSubText() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static String appName(Context context) {
        // loadLabel returns a CharSequence, and valueOf gives its text.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The version name, or an empty text when the package cannot be read.
     */
    public static String appVersion(Context context) {
        final PackageInfo info = packageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int versionCode(Context context) {
        final PackageInfo info = packageInfo(context);
        // 0 stands for a package that cannot be read.
        return info != null ? info.versionCode : 0;
    }

    public static String capitalize(String text) {
        // Null and empty text are returned unchanged.
        if (text == null || text.isEmpty()) return text;
        final char first = text.charAt(0);
        // Only the first character changes. For example, hello gives Hello, while Hello returns
        // the same instance.
        return Character.isUpperCase(first) ? text : Character.toUpperCase(first) + text.substring(1);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flags 0 asks for the basic package info only, which holds both version fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
