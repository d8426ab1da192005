package com.lordetor.rmcontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lordetor.bedsmart";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.5";
  // Field from product flavor: Bedsmart
  public static final String FLAVOR = "Bedsmart";
}
