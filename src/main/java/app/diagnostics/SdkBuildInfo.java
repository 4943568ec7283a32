/*
 * Reads four build-time values from the SDK's generated BuildConfig, located by the package of the
 * imported net.midanex.sdk BuildConfig, and keeps them as strings. It mirrors AppBuildInfo but
 * reads VERSION_MUCL in place of a version code.
 */
package app.diagnostics;

import net.midanex.sdk.BuildConfig;

import app.support.BuildConfigLoader;

public final class SdkBuildInfo {
    public final String versionName;
    public final String versionMucl;
    public final String buildDate;
    public final String gitSha;

    public SdkBuildInfo(Marker reportsR) {
        BuildConfigLoader sdkConfig = new BuildConfigLoader(BuildConfig.class.getPackage().getName());
        versionName = String.valueOf(sdkConfig.readConfigField("VERSION_NAME"));
        versionMucl = String.valueOf(sdkConfig.readConfigField("VERSION_MUCL"));
        buildDate = String.valueOf(sdkConfig.readConfigField("BUILD_DATE"));
        gitSha = String.valueOf(sdkConfig.readConfigField("GIT_SHA"));
    }
}
