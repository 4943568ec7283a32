package app.call.usb;

import android.content.Context;
import android.os.Build;

import e.g.a.q_2;

import app.util.i_2;

/**
 * Device, OS and app description whose serialized field names come from the q_2 annotations, so
 * renaming a Java field does not change the output.
 */
public final class DeviceInfo {
    @q_2(name = "os")
    private final OsInfo os = new OsInfo();

    @q_2(name = "hardware")
    private final HardwareInfo hardware = new HardwareInfo();

    @q_2(name = "app")
    private final AppInfo app;

    /**
     * OS and hardware values are read from Build when the object is created; only the app part
     * needs a Context.
     */
    public DeviceInfo(final Context context) {
        app = new AppInfo(context);
    }

    public static class OsInfo {
        @q_2(name = "name")
        private final String name = "android";

        @q_2(name = "version")
        private final OsVersion version = new OsVersion();

        public static class OsVersion {
            @q_2(name = "name")
            private final String name = Build.VERSION.RELEASE;
            @q_2(name = "code")
            private final int code = Build.VERSION.SDK_INT;
        }
    }

    public static class HardwareInfo {
        @q_2(name = "manufacturer")
        private final String manufacturer = Build.MANUFACTURER;
        @q_2(name = "brand")
        private final String brand = Build.BRAND;
        @q_2(name = "model")
        private final String model = Build.MODEL;
    }

    public static class AppInfo {
        @q_2(name = "name")
        private final String name;

        @q_2(name = "version")
        private final AppVersion version;

        @q_2(name = "packagename")
        private final String packageName;

        /**
         * Everything is read once here, so the values reflect the package as it was at
         * construction time.
         */
        public AppInfo(final Context context) {
            name = i_2.a(context);
            version = new AppVersion(context);
            packageName = context.getPackageName();
        }

        public static class AppVersion {
            @q_2(name = "name")
            private final String name;
            @q_2(name = "code")
            private final int code;

            public AppVersion(final Context context) {
                name = i_2.c(context);
                code = i_2.b(context);
            }
        }
    }
}
