package com.bravaro.dev.android;

/**
 * What the Android build generates for the app; this Maven build has no generator, so it is written out.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.bravaro.dev.android";
    public static final String VERSION_NAME = "8.4.1";
}
