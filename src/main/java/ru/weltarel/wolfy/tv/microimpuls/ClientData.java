package ru.weltarel.wolfy.tv.microimpuls;

/**
 * The operator's values this build is made for. The middleware's base URL is a setting, the Java
 * system property "tv.middleware.url", and points at this machine unless it is set.
 */
public final class ClientData {

    public static final String MIDDLEWARE_URL_PROPERTY = "tv.middleware.url";
    private static final String DEFAULT_MIDDLEWARE_URL = "http://localhost:8780";
    private static final String CLIENT_API_KEY = "android-client";
    private static final String CLIENT_API_ID = "1";
    private static final String TARIFF_SELECT_PATH = "/tariffs/";

    private ClientData() {
    }

    public static String getClientApiUrl() {
        return System.getProperty(MIDDLEWARE_URL_PROPERTY, DEFAULT_MIDDLEWARE_URL);
    }

    public static String getClientApiKey() {
        return CLIENT_API_KEY;
    }

    public static String getClientApiId() {
        return CLIENT_API_ID;
    }

    public static String getTariffSelectUrl() {
        return getClientApiUrl() + TARIFF_SELECT_PATH;
    }
}
