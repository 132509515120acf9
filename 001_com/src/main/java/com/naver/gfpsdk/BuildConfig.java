package com.naver.gfpsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.naver.gfpsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "external";
  public static final String VERSION_NAME = "8.16.0";
  public static final String PHASE = "real";
  public static final String OMID_PARTNER_NAME = "Navercorp";
}
