package fi.selbenix.maggio.library.standalone;

public final class BuildConfig {
    public static final String APPLICATION_ID = "fi.digilehdet";
    public static final String APP_LOCALE = "fi-FI";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "digilehdet";
    public static final boolean IS_FIREBASE_ANALYTICS_ENABLED = false;
    public static final boolean IS_RUNNING_TESTS = false;
    public static final int SDK_VERSION_CODE = 202602025;
    public static final int VERSION_CODE = 2026020250;
    public static final String VERSION_NAME = "202602.25";
}
