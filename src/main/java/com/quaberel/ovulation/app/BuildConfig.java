package com.quaberel.ovulation.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quaberel.ovulation.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 20240927;
  public static final String VERSION_NAME = "11.1.5";
}
