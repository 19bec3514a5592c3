package ru.oblebex.messenger;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.sailmo.messenger";
    public static final int VERSION_CODE = 411;
    public static final String VERSION_NAME = "0.99.263";
    public static final String BUILD_TYPE = "debug";
    public static final boolean GOOGLE_PLAY = false;
    public static final boolean LEGACY_PUSH_CLEANUP = false;
    public static final boolean FCM_CONFIGURED = false;
    public static final String FCM_PROJECT = "";
    public static final boolean SYSTEM_PUSH = false;
}
