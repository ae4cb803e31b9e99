package com.nornezo.hdnews;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nornezo.hdnews";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "10001";
  public static final int VERSION_CODE = 105;
  public static final String VERSION_NAME = "1.0.5";
  public static final boolean LOG_DEBUG = false;
}
