/*
 * Builds a snapshot of the app's identity for diagnostics. It collects the package name, build
 * fields found through BuildConfigLoader from the context and DebugProvider, the installer
 * package, and, on Android 9 (API 28) and later, the name of the app standby bucket. All values
 * are captured once, in the constructor, into final string fields.
 */
package app.diagnostics;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.lanmezo.extras.debug.DebugProvider;

import app.support.BuildConfigLoader;

public final class DeviceInfo {
    public final String packageName;
    public final String versionName;
    public final String versionCode;
    public final String buildType;
    public final String flavor;
    public final String buildDate;
    public final String gitSha;
    public final String standbyBucket;
    public final String installerPackage;

    public DeviceInfo(Context context, Marker reportsR) {
        // Unlike AppBuildInfo, which passes a package name directly, this loader locates the
        // config from the context together with the DebugProvider class.
        BuildConfigLoader appConfig = new BuildConfigLoader(context, DebugProvider.class);
        packageName = context.getPackageName();
        buildType = String.valueOf(appConfig.readConfigField("BUILD_TYPE"));
        flavor = String.valueOf(appConfig.readConfigField("FLAVOR"));
        versionName = String.valueOf(appConfig.readConfigField("VERSION_NAME"));
        versionCode = String.valueOf(appConfig.readConfigField("VERSION_CODE"));
        buildDate = String.valueOf(appConfig.readConfigField("BUILD_DATE"));
        gitSha = String.valueOf(appConfig.readConfigField("GIT_SHA"));
        // getInstallerPackageName can return null when no installer is recorded for the package,
        // and that null is stored unchanged.
        installerPackage = context.getPackageManager().getInstallerPackageName(packageName);
        String standby = null;
        // getAppStandbyBucket exists only from API 28 (P), so on older devices standbyBucket stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int bucket = ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).getAppStandbyBucket();
            switch (bucket) {
                case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                    standby = "ACTIVE";
                    break;

                case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                    standby = "WORKING_SET";
                    break;

                case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                    standby = "FREQUENT";
                    break;

                case UsageStatsManager.STANDBY_BUCKET_RARE:
                    standby = "RARE";
                    break;

                // Any bucket value without a named case is stored as its decimal number, so bucket
                // kinds not listed here still appear in the output.
                default:
                    standby = String.valueOf(bucket);
            }
        }
        standbyBucket = standby;
    }
}
