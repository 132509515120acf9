package com.naver.gfpsdk.ext.applovin;

public final class BuildConfig {

    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "external";
    public static final String PHASE = "real";
    public static final String PROVIDER_SDK_VERSION = "11.7.1";
    public static final String VERSION_NAME = "6.1.1-beta.1";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.naver.gfpsdk.ext.applovin";

}
