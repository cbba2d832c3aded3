package com.belnodex.smartnet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belnodex.ic_mobile_new";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ic_mobile_new";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.2";
}
