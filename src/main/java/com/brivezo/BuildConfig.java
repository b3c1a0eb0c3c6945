package com.brivezo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static String APPLICATION_ID = "com.brivezo";
  public static String BUILD_TYPE = "release";
  public static String VERSION_NAME = "1.3";
  public static final int VERSION_CODE = 5;
}
