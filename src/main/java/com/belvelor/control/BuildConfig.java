package com.belvelor.control;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belvelor.control.music";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "music";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.2.29-music";
}
