/*
 * Reads facts about the device from a Context, such as the locale its resources are shown in.
 */
package app.sdk.core;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Device facts used in survey links.
 */
public class DeviceUtils {

    /**
     * The locale the resources of this context are shown in.
     */
    public static Locale locale(Context context) {
        // From Nougat on, the configuration holds a LocaleList whose first entry is the preferred
        // locale. Older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }
}
