package com.lanmezo.universal;

/**
 * Build constants of the Universal SDK module (the values Universal logs at start).
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanmezo.universal";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.6.0";
  public static final int VERSION_CODE = 40600000;
  public static final String GIT_SHA = "9f66fce";
  public static final String BUILD_DATE = "2021-10-04 08:58:37 UTC";
}
