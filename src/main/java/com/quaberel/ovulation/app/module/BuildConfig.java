package com.quaberel.ovulation.app.module;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.quaberel.ovulation.app.module";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official";
  public static final String API_URL = "http://api.example:8001/";
  public static final boolean FLAG_SHOW_DETECT_RESULT = false;
  public static final boolean FLAG_SHOW_PERFORMANCE_TIME = false;
  public static final boolean FLAG_SHOW_PT_BDL_DETECT_FLAG = false;
  public static final boolean FLAG_SHOW_TAG_AND_CONFIDENCE_RESULT = false;
  public static final boolean FLAG_SHOW_TAG_RESULT_MASK = false;
  public static final boolean BaiMobAdDebug = false;
}
