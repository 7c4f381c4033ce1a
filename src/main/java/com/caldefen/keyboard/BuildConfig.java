package com.caldefen.keyboard;

/**
 * Build-time constants for the "direct" distribution of the keyboard.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.caldefen.keyboard";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.2.0";

    public static final String FLAVOR = "direct";
    public static final String STORE_NAME = "DIRECT";
    public static final String STORE_RSA_KEY = "";
}
