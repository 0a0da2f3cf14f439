package com.weldalia.mykiauto2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.weldalia.mykiauto2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "generic";
  public static final String VERSION_NAME = "1.4.1 9434c53";
  public static final int VERSION_CODE = 2021021801;
}
