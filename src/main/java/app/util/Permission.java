/*
 * Maps each constant to its Android manifest permission string and checks whether that permission
 * is granted to the current process and user id.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public enum Permission {
    INTERNET(Manifest.permission.INTERNET),
    CAMERA(Manifest.permission.CAMERA),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
    MODIFY_AUDIO_SETTINGS(Manifest.permission.MODIFY_AUDIO_SETTINGS),
    BLUETOOTH(Manifest.permission.BLUETOOTH),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE);

    public final String permission;

    Permission(String permission) {
        this.permission = permission;
    }

    /**
     * True only when Context.checkPermission reports PERMISSION_GRANTED for this process's pid and
     * uid.
     */
    public boolean isGranted(Context context) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
