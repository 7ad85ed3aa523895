package com.norvavik.freesound;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.norvavik.freesound";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1302;
    public static final String VERSION_NAME = "1.3.2";
}
