package uk.co.brirarex.vpn;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "uk.co.brirarex.vpn";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.1.0";
    public static final String ACCOUNT_SERVICE_URL = "https://localhost:8443";
}
