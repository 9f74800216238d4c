package app.fenvovo.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.fenvovo.android";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.3.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
