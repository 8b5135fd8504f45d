package com.bravolor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ttdictionary.russianpoems";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "a_russianPoets";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "2.0.3.2";
}
