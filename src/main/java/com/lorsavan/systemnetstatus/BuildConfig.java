package com.lorsavan.systemnetstatus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorsavan.systemnetstatus";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 155;
  public static final String VERSION_NAME = "1.55";
}
