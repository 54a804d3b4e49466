/*
 * Holds the app's process-wide session state in static members. Most per-login values (auth key,
 * account id, names, money figures, IP addresses, portal settings) are entries in one shared
 * Bundle. Endpoint URLs are built by appending fixed paths to a mutable base domain. The Bundle
 * can be swapped wholesale through setAppVariablesBundle and read back through
 * getAppVariablesBundle, so it can travel through saved instance state; every Bundle-backed getter
 * reads whichever Bundle was installed last. The base domain starts as the client's configured API
 * URL and is replaced when setPortalSettings receives a non-empty custom API URL, so URL getters
 * called afterwards point at the new host.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.appcore.model.Variables;
import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.microimpuls.ClientData;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

/**
 * Everything used at runtime is static, so the instance exists only to pass versionName to the
 * Variables constructor; getVersionName and getUserAgent read that inherited static field.
 */
public final class AppVariables extends Variables {
    public static final String EXTRA_KEY_CHILD_CLIENTS_LIST_NAMES = "childClientsNames";
    public static final String EXTRA_KEY_CHILD_CLIENTS_LIST_IDS = "childClientsIds";
    /**
     * The PORTAL_SETTINGS_* strings name entries inside the nested portal settings Bundle; within
     * this class only PORTAL_SETTINGS_CUSTOM_API_URL is read, in setPortalSettings.
     */
    final static public String PORTAL_SETTINGS_SHOW_RADIO = "show_radio";
    final static public String PORTAL_SETTINGS_SHOW_EXIT = "show_exit";
    final static public String PORTAL_SETTINGS_SHOW_SETTINGS = "show_settings";
    final static public String PORTAL_SETTINGS_SHOW_TVCHANNEL = "show_tvchannels";
    final static public String PORTAL_SETTINGS_SHOW_VIDEOCATALOG = "show_videocatalog";
    final static public String PORTAL_SETTINGS_SHOW_CATEGORIZED_TV = "show_categorizedtv";
    final static public String PORTAL_SETTINGS_SHOW_GAMES = "show_games";
    final static public String PORTAL_SETTINGS_SHOW_PAYMENT = "show_payment";
    final static public String PORTAL_SETTINGS_SHOW_BALANCE = "show_balance";
    final static public String PORTAL_SETTINGS_STANDBY_TIMER = "standby_timer";
    final static public String PORTAL_SETTINGS_SHOW_INFO = "show_info";
    final static public String PORTAL_SETTINGS_LOGIN_TEXT = "login_text";
    final static public String PORTAL_SETTINGS_CUSTOM_API_URL = "custom_api_url";
    final static public String PORTAL_SETTINGS_ERROR_VALUE = "portal_error_response";
    final static public String PORTAL_SETTINGS_TEMPLATE = "template";
    final static public String PORTAL_SETTINGS_REPORTS_ENABLED = "reports_enabled";
    final static public String PORTAL_SETTINGS_MEDIASCOPE_ENABLED = "mediascope_enabled";
    final static public String PORTAL_SETTINGS_HAS_CHILD_CLIENTS = "has_child_clients";
    final static public String PORTAL_SETTINGS_BACKEND_VERSION = "backend_version";
    final static public String PORTAL_SETTINGS_DATA_AUTOREFRESH_ENABLED = "data_autorefresh_enabled";
    final static public String PORTAL_SETTINGS_CLIENT_LOGO_LOGIN_URL = "client_logo_login_url";
    final static public String PORTAL_SETTINGS_CLIENT_LOGO_URL = "client_logo_url";
    /**
     * NOT_INITIALIZED is -1, and the two database states are 0 and 1; getDatabaseState returns
     * only DATABASE_OUTDATED or DATABASE_UPDATED.
     */
    final static public int DISPLAY_ALL_MENU_ENTRY = -1;
    /**
     * 60000 ms is one minute; the channel progress bar period below, 20000 ms, is twenty seconds.
     */
    final static public int ACCOUNT_CHECK_PERIOD_MILLISECONDS = 60000;
    final static public int CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS = 20000;
    final static public int STATISTIC_SEND_PERIOD_MINUTES = 5;
    final public static int NOT_INITIALIZED = -1;
    final public static int DATABASE_OUTDATED = 0;
    final public static int DATABASE_UPDATED = 1;
    final public static int ACTIVITY_REQUEST_CODE_LOGOUT = 300;
    final public static int ACTIVITY_REQUEST_CODE_PLAYER = 777;
    final public static String IS_LOGOUT_CALLED = "logout_state";
    /**
     * Private keys for entries in variablesBundle; PORTAL_SETTINGS_BUNDLE_KEY maps to a nested
     * Bundle, not a scalar.
     */
    final private static String PORTAL_SETTINGS_BUNDLE_KEY = "Microimpuls_portal_settings_bundle_key";
    final private static String ACTIVATION_DAY_LEFT = "activationDayLeft";
    final private static String LAST_IP_ADDRESS = "lastIpAddress";
    final private static String IP_ADDRESS = "ipAddress";
    final private static String CLIENT_ID = "clientId";
    final private static String AUTH_KEY = "authKey";
    final private static String PARENT_CODE = "parentCode";
    final private static String ACCOUNT_ID = "accountId";
    final private static String FIRST_NAME = "firstName";
    final private static String LAST_NAME = "lastName";
    final private static String LOGIN_UTC_TIME = "loginUtcTime";
    final private static String LAST_VIEW_CHANNEL_ID = "lastViewChannelId";
    @Deprecated
    final private static String CATEGORIES_LIST_LOADED = "categoriesListLoaded";
    @Deprecated
    final private static String CHANNELS_LIST_LOADED = "channelsListLoaded";
    final private static String CATEGORIZED_CATEGORIES_LIST_LOADED = "categorizedCategoriesListLoaded";
    final private static String CATEGORIZED_CHANNELS_LIST_LOADED = "categorizedChannelsListLoaded";
    /**
     * The value stored under this key is a difference in seconds between server and device time.
     */
    final private static String BASE_TIME_OFFSET_DEVICE = "serverToDeviceTimeDiffSeconds";
    /**
     * getUserAgent appends versionName to this prefix, so a version name "2.1" yields the prefix
     * immediately followed by "2.1", with no separator added.
     */
    final private static String USER_AGENT_BASE = "Microimpuls Android Client/";
    /**
     * Each postfix starts with a slash and is appended to urlDomain as-is, so a domain that ends
     * in a slash produces a double slash in every URL.
     */
    private static final String accountStatusUrlPostfix = "/tvmiddleware/api/account/status/";
    private static final String portalClientsListUrlPostfix = "/tvmiddleware/api/portal/client/list/";
    private static final String statisticCollectorUrlPostfix = "/reports/api/stat/push/";
    private static final String settingsSaveUrlPostfix = "/tvmiddleware/api/settings/save/";
    private static final String logoutUrlPostfix = "/tvmiddleware/api/logout/";
    private static final String portalSettingsUrlPostfix = "/tvmiddleware/api/portal/settings/list/";
    private static final String categoriesListUrlPostfix = "/tvmiddleware/api/categories/list/";
    private static final String channelsListUrlPostfix = "/tvmiddleware/api/channels/list/";
    private static final String channelUrlPostfix = "/tvmiddleware/api/channel/url/";
    private static final String programsListUrlPostfix = "/tvmiddleware/api/programs/list/";
    private static final String programUrlPostfix = "/tvmiddleware/api/program/url/";
    private static final String loginUrlPostfix = "/tvmiddleware/api/login/";
    private static final String genresListUrlPostfix = "/tvmiddleware/api/genre/list/";
    private static final String videosListUrlPostfix = "/tvmiddleware/api/video/list/";
    private static final String programCategoryListPostfix = "/tvmiddleware/api/program/category/list/";
    private static final String customerInfoUrlPostfix = "/tvmiddleware/api/customer/info/";
    private static final String paymentMerchantUrlPostfix = "/tvmiddleware/api/payment/merchant_url/";
    private static final String videoDetailPostfix = "/tvmiddleware/api/video/detail/";
    private static final String videoActionPostfix = "/tvmiddleware/api/video/action/";
    private static final String programCategoryChannelsListPostfix = "/tvmiddleware/api/program/category/channel/list/";
    private static final String accountRegisterUrlPostfix = "/tvmiddleware/api/account/register/";
    private static final String PaymentCreatePostfix = "/tvmiddleware/api/payment/create/";
    private static final int SIGN_UP_AUTO_ACTIVATION_PERIOD_IN_DAYS = 7;
    @Deprecated
    final public static String REQUEST_GET = "GET";
    final public static String REQUEST_POST = "POST";
    final public static String USER_SEARCH_QUERY = "userSearchQuery";
    /**
     * Same string as PORTAL_SETTINGS_TEMPLATE, but it is stored in the top-level Bundle, while
     * portal settings live in the nested Bundle, so the two entries do not overwrite each other.
     */
    final private static String TEMPLATE = "template";
    final public static String PREFERENCE_PARENT_PASSWORD_ENTERED_TIME = "parentPasswordEnteredTimeMillis";
    final public static String PREFERENCE_DEVICE_TIME_OFFSET_SECONDS = "deviceTimeOffset";
    /**
     * Both values are read from ClientData once, when this class is initialized, and never
     * refreshed.
     */
    private static final String tariffSelectUrl = ClientData.getTariffSelectUrl();
    private static final String apiKey = ClientData.getClientApiKey();
    final private static String device = "android";
    /**
     * Two core threads, up to four in total, extra threads idle out after 20 seconds. Because the
     * LinkedBlockingQueue is unbounded, ThreadPoolExecutor creates threads beyond the core only
     * when the queue rejects a task, so extra tasks queue behind the two core threads.
     */
    private static final ThreadPoolExecutor appThreadPool = new ThreadPoolExecutor(2, 4, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Keys for the money values in variablesBundle; the getters default each to 0.
     */
    private static String BALANCE = "balance";
    private static String MONTHLY_PAYMENT = "monthly_payment";
    private static String ANNUAL_PAYMENT = "annual_payment";
    private static String CURRENT_DEBT_AMOUNT = "current_debt_amount";
    /**
     * Kept in a plain static field rather than the Bundle, so it is neither saved with nor
     * replaced by setAppVariablesBundle.
     */
    private static int playerLaunchErrorCount = 0;
    /**
     * Starts empty and is replaced entirely by setAppVariablesBundle; all Bundle-backed getters
     * and setters go through whatever this field currently references.
     */
    private static Bundle variablesBundle = new Bundle();
    @Deprecated
    private static boolean settingsFirstRun = false;
    /**
     * Initialized from the client's configured API URL; setPortalSettings overwrites it with a
     * non-empty custom URL, and nothing here resets it.
     */
    private static String urlDomain = ClientData.getClientApiUrl();
    /**
     * A single process-wide flag, so with several activities the most recent activityResumed or
     * activityPaused call decides its value.
     */
    private static boolean activityVisible;
    private static boolean settingsChannelsIconsCacheEnabled = true;
    /**
     * Public key callers can use to place the whole variables Bundle into their own saved state.
     */
    final public static String APP_VARIABLES_BUNDLE_KEY = "Microimpuls_bundle_key";

    public AppVariables(String versionName) {
        super(versionName);
    }

    /**
     * Returns the same pool on every call; the lock is on the class object.
     */
    public static synchronized ExecutorService getAppExecutor() {
        return appThreadPool;
    }

    public static boolean isActivityVisible(){
        return activityVisible;
    }

    /**
     * Pairs with activityPaused; isActivityVisible reflects only the last of the two calls.
     */
    public static void activityResumed(){
        AppVariables.activityVisible = true;
    }

    public static void activityPaused(){
        AppVariables.activityVisible = false;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getUserAgent() {
        return USER_AGENT_BASE + versionName;
    }

    public static long getTimezoneOffsetMilliseconds() {
        return (long) 0;
    }

    public static String getAccountStatusUrl() {
        return urlDomain + accountStatusUrlPostfix;
    }

    public static String getPortalClientsListUrl() {
        return urlDomain + portalClientsListUrlPostfix;
    }

    public static int getPlayerLaunchErrorCount() {
        return playerLaunchErrorCount;
    }

    public static void setPlayerLaunchErrorCount(int playerLaunchErrorCount) {
        AppVariables.playerLaunchErrorCount = playerLaunchErrorCount;
    }

    public static String getStatisticCollectorUrl() {
        return urlDomain + statisticCollectorUrlPostfix;
    }

    public static String getSettingsSaveUrl() {
        return urlDomain + settingsSaveUrlPostfix;
    }

    public static String getParentCode() {
        return variablesBundle.getString(PARENT_CODE);
    }

    public static String getIpAddress() {
        return variablesBundle.getString(IP_ADDRESS);
    }

    /**
     * Writes the address both into the base Variables state and into the Bundle, so base-class
     * readers and getIpAddress agree until the Bundle is swapped by setAppVariablesBundle.
     */
    public static void setIpAddress(String ip) {
        Variables.setIp(ip);
        variablesBundle.putString(IP_ADDRESS, ip);
    }

    /**
     * Mirrors the id into Variables and into the Bundle; getAccountId returns -1 when no id has
     * been stored in the current Bundle.
     */
    public static void setAccountId(int accountId) {
        Variables.setAccId(accountId);
        variablesBundle.putInt(ACCOUNT_ID, accountId);
    }

    public static int getAccountId() {
        return variablesBundle.getInt(ACCOUNT_ID, -1);
    }

    public static void setParentCode(String parentCode) {
        variablesBundle.putString(PARENT_CODE, parentCode);
    }

    public static String getFirstName() {
        return variablesBundle.getString(FIRST_NAME);
    }

    public static void setFirstName(String firstName) {
        variablesBundle.putString(FIRST_NAME, firstName);
    }

    public static String getLastName() {
        return variablesBundle.getString(LAST_NAME);
    }

    public static void setLastName(String lastName) {
        variablesBundle.putString(LAST_NAME, lastName);
    }

    /**
     * Every money getter returns 0 when the key is absent, so a fresh Bundle reports a balance of
     * 0.0, the same as a real zero balance.
     */
    public static double getBalance() {
        return variablesBundle.getDouble(BALANCE, 0);
    }

    public static void setBalance(double balance) {
        variablesBundle.putDouble(BALANCE, balance);
    }

    public static double getMonthlyPayment() {
        return variablesBundle.getDouble(MONTHLY_PAYMENT, 0);
    }

    public static void setMonthlyPayment(double monthlyPayment) {
        variablesBundle.putDouble(MONTHLY_PAYMENT, monthlyPayment);
    }

    public static double getAnnualPayment() {
        return variablesBundle.getDouble(ANNUAL_PAYMENT, 0);
    }

    public static void setAnnualPayment(double annualPayment) {
        variablesBundle.putDouble(ANNUAL_PAYMENT, annualPayment);
    }

    public static double getCurrentDebtAmount() {
        return variablesBundle.getDouble(CURRENT_DEBT_AMOUNT, 0);
    }

    public static void setCurrentDebtAmount(double currentDebtAmount) {
        variablesBundle.putDouble(CURRENT_DEBT_AMOUNT, currentDebtAmount);
    }

    /**
     * Returns null until setAuthKey has stored a key in the current Bundle.
     */
    public static synchronized String getAuthKey() {
        return variablesBundle.getString(AUTH_KEY);
    }

    public static void setAuthKey(String authKey) {
        variablesBundle.putString(AUTH_KEY, authKey);
    }

    /**
     * Returns 0 when no login time has been stored.
     */
    public static long getLoginUtcTime() {
        return variablesBundle.getLong(LOGIN_UTC_TIME, 0L);
    }

    public static int getSignUpAutoActivationDaysPeriod() {
        return SIGN_UP_AUTO_ACTIVATION_PERIOD_IN_DAYS;
    }

    public static void setLoginUtcTime(long loginUtcTime) {
        variablesBundle.putLong(LOGIN_UTC_TIME, loginUtcTime);
    }

    @Nullable
    public static String getLastIpAddress() {
        return variablesBundle.getString(LAST_IP_ADDRESS);
    }

    /**
     * Snapshots the value returned by Connectivity.getIPAddress(true) at call time;
     * getLastIpAddress returns null until this has run.
     */
    public static void setCurrentIpAddressAsLast() {
        variablesBundle.putString(LAST_IP_ADDRESS, Connectivity.getIPAddress(true));
    }

    public static String getLoginUrl(boolean isSslAuth) {
        String s = urlDomain + loginUrlPostfix;
        if (isSslAuth) {
            s = s.replace("http://", "https://");
        }
        return s;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getDeviceName() {
        return device;
    }

    /**
     * Lazily fills the Bundle cache from preferences keyed by ClientData.getClientApiId. If that
     * lookup yields null, null is stored, so the next call looks up preferences again instead of
     * using a cached value.
     */
    public static String getClientId(Context context) {
        // Not cached yet: read it from the stored preferences and cache it
        String s = variablesBundle.getString(CLIENT_ID);

        if (s == null) {
            s = AppUtils.getClientIdPrefs(context, ClientData.getClientApiId());
            variablesBundle.putString(CLIENT_ID, s);
        }

        return s;
    }

    /**
     * Overrides the cached id; later getClientId calls return it without consulting preferences.
     */
    public static void setClientId(String id) {
        variablesBundle.putString(CLIENT_ID, id);
    }

    public static String getLogoutUrl() {
        return urlDomain + logoutUrlPostfix;
    }

    public static String getPortalSettingsUrl() {
        return urlDomain + portalSettingsUrlPostfix;
    }

    public static String getCategoriesListUrl() {
        return urlDomain + categoriesListUrlPostfix;
    }

    public static String getCustomerInfoUrl() {
        return urlDomain + customerInfoUrlPostfix;
    }

    public static String getChannelsListUrl() {
        return urlDomain + channelsListUrlPostfix;
    }

    public static String getChannelUrl() {
        return urlDomain + channelUrlPostfix;
    }

    public static String getProgramsListUrl() {
        return urlDomain + programsListUrlPostfix;
    }

    public static String getProgramUrl() {
        return urlDomain + programUrlPostfix;
    }

    public static String getGenresListUrl() {
        return urlDomain + genresListUrlPostfix;
    }

    public static String getVideosListUrl() {
        return urlDomain + videosListUrlPostfix;
    }

    /**
     * getInt without a default returns 0 when the key is absent; getLastViewChannelId below
     * behaves the same way.
     */
    public static int getActivationDayLeft() {
        return variablesBundle.getInt(ACTIVATION_DAY_LEFT);
    }

    public static void setActivationDayLeft(int activationDayLeft) {
        variablesBundle.putInt(ACTIVATION_DAY_LEFT, activationDayLeft);
    }

    public static String getProgramCategoryListUrl() {
        return urlDomain + programCategoryListPostfix;
    }

    public static String getPaymentMerchantUrl() {
        return urlDomain + paymentMerchantUrlPostfix;
    }

    public static String getPaymentCreate() {
        return urlDomain + PaymentCreatePostfix;
    }

    public static String getVideoDetailUrl() {
        return urlDomain + videoDetailPostfix;
    }

    public static String getVideoActionUrl() {
        return urlDomain + videoActionPostfix;
    }

    public static String getProgramCategoryChannelsListUrl() {
        return urlDomain + programCategoryChannelsListPostfix;
    }

    public static String getAccountRegisterUrl() {
        return urlDomain + accountRegisterUrlPostfix;
    }

    public static boolean isSettingsChannelsIconsCacheEnabled() {
        return settingsChannelsIconsCacheEnabled;
    }

    public static void setSettingsChannelsIconsCacheEnabled(boolean settingsChannelsIconsCacheEnabled) {
        AppVariables.settingsChannelsIconsCacheEnabled = settingsChannelsIconsCacheEnabled;
    }

    public static int getLastViewChannelId() {
        return variablesBundle.getInt(LAST_VIEW_CHANNEL_ID);
    }

    public static void setLastViewChannelId(int lastViewChannelId) {
        variablesBundle.putInt(LAST_VIEW_CHANNEL_ID, lastViewChannelId);
    }

    /**
     * Stored in the Bundle under the public IS_LOGOUT_CALLED key; isLogoutCalled reads false when
     * it was never set.
     */
    public static void setLogoutCalledFlag(boolean value) {
        variablesBundle.putBoolean(AppVariables.IS_LOGOUT_CALLED, value);
    }

    public static boolean isLogoutCalled() {
        return variablesBundle.getBoolean(AppVariables.IS_LOGOUT_CALLED, false);
    }

    /**
     * Returns the language code of the JVM default locale, for example "en" or "ru".
     */
    public static String getSystemLang() {
        return Locale.getDefault().getLanguage();
    }

    @Deprecated
    private void setChannelsListDatabaseOutdated() {
        variablesBundle.putBoolean(CHANNELS_LIST_LOADED, false);
        variablesBundle.putBoolean(CATEGORIES_LIST_LOADED, false);
    }

    @Deprecated
    public int getDatabaseState() {
        // DATABASE_UPDATED is returned only when both loaded flags are true; a missing flag reads
        // as false, so a fresh Bundle reports DATABASE_OUTDATED.
        return variablesBundle.getBoolean(CATEGORIES_LIST_LOADED) && variablesBundle.getBoolean(CHANNELS_LIST_LOADED) ? AppVariables.DATABASE_UPDATED : AppVariables.DATABASE_OUTDATED;
    }

    @Deprecated
    public void setChannelsListLoaded(boolean _value) {
        variablesBundle.putBoolean(CHANNELS_LIST_LOADED, _value);
    }

    @Deprecated
    public void setCategoriesListLoaded(boolean _value) {
        variablesBundle.putBoolean(CATEGORIES_LIST_LOADED, _value);
    }

    @Deprecated
    public boolean isSettingsFirstRun() {
        return settingsFirstRun;
    }

    @Deprecated
    public void setSettingsFirstRun(boolean isFirstRun) {
        // settingsFirstRun is static, so setting it through one instance changes it for all of
        // them.
        settingsFirstRun = isFirstRun;
    }

    public static String getTariffSelectUrl() {
        return tariffSelectUrl;
    }

    public static void setTemplate(String template) {
        variablesBundle.putString(TEMPLATE, template);
    }

    public static String getTemplate() {
        return variablesBundle.getString(TEMPLATE);
    }

    /**
     * Null until setPortalSettings stores a Bundle, and null again after removePortalSettings.
     */
    @Nullable
    public static Bundle getPortalSettings() {
        return variablesBundle.getBundle(PORTAL_SETTINGS_BUNDLE_KEY);
    }

    public static void setPortalSettings(Bundle _portal_settings) {
       if(_portal_settings!=null) {
           variablesBundle.putBundle(PORTAL_SETTINGS_BUNDLE_KEY, _portal_settings);
           String custom_api_url = _portal_settings.getString(AppVariables.PORTAL_SETTINGS_CUSTOM_API_URL, "");
           if(!"".equals(custom_api_url)){ urlDomain = custom_api_url; }
       }
    }

    public static void removePortalSettings() {
        // Removes only the nested settings Bundle; a custom domain already applied to urlDomain
        // stays in effect.
        if (variablesBundle != null) variablesBundle.remove(PORTAL_SETTINGS_BUNDLE_KEY);
    }

    /**
     * Installs the caller's Bundle object itself as the backing store; values in the previous
     * Bundle are dropped unless the new one contains them, and later setters write into the
     * caller's object.
     */
    public static void setAppVariablesBundle(@NonNull Bundle _outState) {
        variablesBundle = _outState;
    }

    @NonNull
    public static Bundle getAppVariablesBundle() {
        // Returns the live backing Bundle, the same reference held in variablesBundle, so changes
        // made by the caller are seen by every getter.
        return variablesBundle;
    }

    /**
     * Returns 0 when no difference has been stored.
     */
    public static long getBaseDeviceTimeDiffSeconds() {
        return variablesBundle.getLong(BASE_TIME_OFFSET_DEVICE, 0L);
    }

    @Deprecated
    private void setCategorizedDatabaseOutdated() {
        variablesBundle.putBoolean(CATEGORIZED_CHANNELS_LIST_LOADED, false);
        variablesBundle.putBoolean(CATEGORIZED_CATEGORIES_LIST_LOADED, false);
    }

    public static void setBaseDeviceTimeDiffSeconds(long deviceTimeDiffFromServerSeconds) {
        variablesBundle.putLong(BASE_TIME_OFFSET_DEVICE, deviceTimeDiffFromServerSeconds);
    }

    /**
     * Resolves through the application context, so any Context of the app yields the same default
     * preferences file.
     */
    public static SharedPreferences getAppSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
