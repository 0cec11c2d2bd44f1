package com.lorrazo.cityclash;

/**
 * Automatically generated file. Do not modify.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorrazo.cityclash";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 883;
  public static final String VERSION_NAME = "1.22b883";
}
