/*
 * Describes the running device for serialization: the nested classes mirror the JSON nesting
 * (os.version, hardware, app.version). OS and hardware values come from the Build constants
 * through field initializers when the object is built. Only the app section needs a Context, which
 * the DeviceInfo constructor passes down to AppInfo and then to AppVersion.
 */
package app.call.usb;

import android.content.Context;
import android.os.Build;

import com.squareup.moshi.Json;
import static app.util.AppInfo.appName;
import static app.util.AppInfo.appVersion;
import static app.util.AppInfo.versionCode;


/**
 * Device, OS and app description whose serialized field names come from the Json annotations, so
 * renaming a Java field does not change the output.
 */
public final class DeviceInfo {
    @Json(name = "os")
    private final OsInfo os = new OsInfo();

    @Json(name = "hardware")
    private final HardwareInfo hardware = new HardwareInfo();

    @Json(name = "app")
    private final AppInfo app;

    /**
     * The os and hardware fields are already filled by their initializers before this body runs,
     * so only the app section depends on the given context.
     */
    public DeviceInfo(final Context context) {
        app = new AppInfo(context);
    }

    public static class OsInfo {
        @Json(name = "name")
        private final String name = "android";

        @Json(name = "version")
        private final OsVersion version = new OsVersion();

        public static class OsVersion {
            @Json(name = "name")
            private final String name = Build.VERSION.RELEASE;
            /**
             * The code is the integer API level, while the name above is the user-visible release
             * string.
             */
            @Json(name = "code")
            private final int code = Build.VERSION.SDK_INT;
        }
    }

    public static class HardwareInfo {
        @Json(name = "manufacturer")
        private final String manufacturer = Build.MANUFACTURER;
        @Json(name = "brand")
        private final String brand = Build.BRAND;
        @Json(name = "model")
        private final String model = Build.MODEL;
    }

    public static class AppInfo {
        @Json(name = "name")
        private final String name;

        @Json(name = "version")
        private final AppVersion version;

        /**
         * The serialized key is all lowercase, unlike the Java field name.
         */
        @Json(name = "packagename")
        private final String packageName;

        public AppInfo(final Context context) {
            name = appName(context);
            version = new AppVersion(context);
            packageName = context.getPackageName();
        }

        public static class AppVersion {
            @Json(name = "name")
            private final String name;
            @Json(name = "code")
            private final int code;

            /**
             * Both values come from the static helpers imported from AppInfo in app.util, not from
             * this nested class.
             */
            public AppVersion(final Context context) {
                name = appVersion(context);
                code = versionCode(context);
            }
        }
    }
}
