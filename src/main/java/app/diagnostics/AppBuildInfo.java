/*
 * Reads four build-time values from the generated BuildConfig of the package that holds the
 * imported BuildConfig class, using BuildConfigLoader, and keeps each one as a string.
 */
package app.diagnostics;

import com.lanmezo.universal.BuildConfig;

import app.support.BuildConfigLoader;

public final class AppBuildInfo {
    public final String versionName;
    public final String versionCode;
    public final String buildDate;
    public final String gitSha;

    public AppBuildInfo(Marker reportsR) {
        final BuildConfigLoader buildConfig = new BuildConfigLoader(BuildConfig.class.getPackage().getName());
        // If readConfigField yields a null object, String.valueOf stores the text "null" rather
        // than leaving the field null.
        versionName = String.valueOf(buildConfig.readConfigField("VERSION_NAME"));
        versionCode = String.valueOf(buildConfig.readConfigField("VERSION_CODE"));
        buildDate = String.valueOf(buildConfig.readConfigField("BUILD_DATE"));
        gitSha = String.valueOf(buildConfig.readConfigField("GIT_SHA"));
    }
}
