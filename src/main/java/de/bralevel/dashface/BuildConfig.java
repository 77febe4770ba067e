package de.bralevel.dashface;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.bralevel.dashface";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "dashface";
    public static final int VERSION_CODE = 273;
    public static final String VERSION_NAME = "6.11.0";
}
