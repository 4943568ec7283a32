package com.lanmezo.extras.debug;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanmezo.extras.debug";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_DATE = "2021-10-04 08:58:38 UTC";
  public static final int VERSION_BUILD = 0;
  public static final int VERSION_MAJOR = 4;
  public static final int VERSION_MINOR = 6;
  public static final int VERSION_PATCH = 0;
  public static final String GIT_SHA = "9f66fce";
}
