package jp.telronor.lopnur.komado2.mirror;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "jp.telronor.lopnur.komado2.mirror";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "InAppBilling";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "2.11.0";
    public static final boolean SHOWS_FRAME_RATE = false;
    public static final String LAST_DAY = "lq7c9ZRMh3KcprH9jUeAZpWi3OKARIwF\n";
    public static final boolean PRODUCT_KEY = false;
    public static final boolean FRAME_TIMEOUT_WHEN_RECONNECT = false;
    public static final int HOST_MIN_VER = 0;
    public static final String PRUDUCT_ID_SALT = "";
    public static final int UDP_PORT = 53453;
    public static final int TCP_PORT = 53453;
    public static final boolean USE_ADB_TCP = false;
    public static final int ADB_TCP_PORT = 53454;
    public static final boolean BAKC_IS_WIN_KEY = true;
    public static final boolean FREE = false;
}
