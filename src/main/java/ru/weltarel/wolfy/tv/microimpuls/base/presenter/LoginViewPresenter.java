/*
 * initView puts the presenter on the bus and either shows the cached portal settings or loads
 * them. performLogin runs LoginRequestLoader. A null result becomes the connection error, and any
 * other answer reaches onEvent through the bus. onEvent turns each error code into its dialog or
 * toast. On success, onSignedIn saves the password and the clock offset, then either loads the
 * child clients or opens the main screen. The field running holds the one request in flight. Each
 * request clears it in onPostExecute, and back clears it on cancel. The portal settings are shared
 * through AppVariables.
 */
package ru.weltarel.wolfy.tv.microimpuls.base.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.greenrobot.eventbus.Subscribe;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.base.view.ILoginView;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.LoginRequestLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;

/**
 * Sign-in: loads the portal settings (login text, logo, whether the portal has child clients),
 * fills in the saved login and password, sends the login request and, once signed in, starts the
 * main screen - with the portal's client list when it has child clients - and closes the login
 * screen. Each failure gets its dialog or toast. The presenter is on the bus while a view is bound;
 * the login screen tries again on its next start, so an answer missed while unbound is not kept.
 */
public class LoginViewPresenter extends BasePresenter<Object, ILoginView> {

    // Login error codes of the middleware.
    private static final int ERROR_NONE = 0;
    /**
     * Any other code goes to the default branch, which shows the server's reason.
     */
    private static final int ERROR_WRONG_CREDENTIALS = 11;
    private static final int ERROR_ACCOUNT_BLOCKED = 12;
    private static final int ERROR_ACCOUNT_DEBT = 13;
    private static final int ERROR_ACCOUNT_WAITING = 14;
    private static final int ERROR_DEVICE_NOT_SUPPORTED = 15;

    /**
     * Set to true once the first-run alert has been shown, so it appears only once for these
     * preferences.
     */
    private static final String PREFERENCE_FIRST_RUN_ALERT_SHOWN = "firstRunAlertShown";

    /**
     * The dialogs close themselves; the login screen adds the retry of the connection error.
     */
    private static final DialogInterface.OnClickListener CLOSE = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private final Context context;
    /**
     * The activity that is started after sign-in, in place of the login screen.
     */
    private final Class<? extends Activity> mainScreenClass;
    /**
     * The request in flight, which back cancels; one at a time.
     */
    @Nullable
    private AsyncTask<String, Void, ?> running;
    /**
     * The password of the login request in flight, saved once it succeeds.
     */
    private String password;

    public LoginViewPresenter(Context context, Class<? extends Activity> mainScreenClass) {
        this.context = context;
        this.mainScreenClass = mainScreenClass;
    }

    @Override
    protected void initView() {
        BusProvider.registerIfNotExists(this);
        // Cached settings let a rebound view skip the request. The running check stops a second
        // settings request while one is still in flight.
        if (AppVariables.getPortalSettings() != null) {
            showPortalSettings(view());
        } else if (running == null) {
            loadPortalSettings(view());
        }
    }

    @Override
    public void unbindView() {
        BusProvider.unregister(this);
        super.unbindView();
    }

    public void performLogin() {
        ILoginView view = view();
        // Only one request at a time: taps during a request, or with no view bound, are ignored.
        if (view == null || running != null) {
            return;
        }
        // Without the settings the portal's client list is unknown; a retry gets them first.
        if (AppVariables.getPortalSettings() == null) {
            loadPortalSettings(view);
            return;
        }
        String login = view.getLogin();
        // Kept in the field because onSignedIn saves it when the answer comes, by which time the
        // view may be unbound.
        password = view.getPassword();
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            view.showShortToast(R.string.loginOrPasswordEmpty);
            return;
        }
        view.showWaitLoginDialog();
        // The loader posts only answers; a failed request gives null, which is the connection error.
        running = new LoginRequestLoader(context, login, password) {
            @Override
            protected void onPostExecute(OnLoadedLoginEvent event) {
                // Cleared first, so that back and the next tap see no request in flight.
                running = null;
                if (event == null) {
                    showConnectionError();
                } else {
                    super.onPostExecute(event);
                }
            }
        }.execute(AppVariables.getLoginUrl(false));
    }

    /**
     * Back stops the request in flight and closes its wait dialog; otherwise back is the screen's.
     */
    public boolean handleBackPressed() {
        if (running == null) {
            return false;
        }
        // A cancelled AsyncTask does not call onPostExecute, so running is cleared here instead.
        running.cancel(true);
        running = null;
        ILoginView view = view();
        if (view != null) {
            view.closeDialogs();
        }
        // True tells the screen that back was used up by the cancel.
        return true;
    }

    @Subscribe
    public void onEvent(OnLoadedLoginEvent event) {
        ILoginView view = view();
        if (view == null) {
            return;
        }
        // Closes the wait dialog before any outcome is shown.
        view.closeDialogs();
        switch (event.getErrorCode()) {
            case ERROR_NONE:
                onSignedIn();
                break;
            case ERROR_WRONG_CREDENTIALS:
                view.showShortToast(R.string.wrongLoginOrPassword);
                break;
            case ERROR_ACCOUNT_BLOCKED:
                view.showAccountBlockDialog();
                break;
            case ERROR_ACCOUNT_DEBT:
                view.showAccountDebtDialog();
                break;
            case ERROR_ACCOUNT_WAITING:
                view.showAccountWaitDialog();
                break;
            case ERROR_DEVICE_NOT_SUPPORTED:
                view.showDeviceNotSupportedDialog(CLOSE);
                break;
            default:
                String reason = event.getStatusReason();
                // Uses the server's reason, or a generic message when the answer carries none.
                view.showLongToast(reason != null ? reason : context.getString(R.string.serverNotReturnJsonAlert));
                break;
        }
    }

    private void onSignedIn() {
        // The parser has saved the login.
        AppUtils.savePassword(context, password);
        // Only a positive server time is used; 0 or less leaves the stored offset as it was.
        long serverTime = AppVariables.getLoginUtcTime();
        if (serverTime > 0) {
            // Added to the server's times, it gives the device's clock.
            int offsetSeconds = (int) (System.currentTimeMillis() / 1000 - serverTime);
            AppVariables.getAppSharedPreferences(context).edit()
                    .putInt(AppVariables.PREFERENCE_DEVICE_TIME_OFFSET_SECONDS, offsetSeconds).apply();
        }
        Bundle settings = AppVariables.getPortalSettings();
        // getInt gives 0 for a missing key, so settings without that key open the main screen with
        // no client list.
        if (settings != null && settings.getInt(AppVariables.PORTAL_SETTINGS_HAS_CHILD_CLIENTS) == 1) {
            loadChildClients();
        } else {
            openMainScreen(null);
        }
    }

    private void showConnectionError() {
        ILoginView view = view();
        if (view != null) {
            view.closeDialogs();
            view.showConnectionErrorDialog(context.getString(R.string.connectionEstablishingError), CLOSE);
        }
    }

    private void loadPortalSettings(ILoginView view) {
        view.showWaitPortalSettingsDialog();
        running = new AsyncGetJsonInputStreamParse<String, Void, Bundle>(context) {
            @Override
            protected Map<String, String> buildGetRequestParams() {
                // Only the client parameters are sent, with no API key, because the settings are
                // loaded before sign-in.
                return clientParams();
            }

            @Override
            protected Bundle parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
                return TvMiddlewareRequestParser.portalSettingsParseJackson(inputStream);
            }

            @Override
            protected void onPostExecute(Bundle settings) {
                running = null;
                // A missing error value reads as -1, so only an explicit 0 counts as success.
                if (settings == null || settings.getInt(AppVariables.PORTAL_SETTINGS_ERROR_VALUE, -1) != ERROR_NONE) {
                    showConnectionError();
                    return;
                }
                // Cached before the view check, so a view bound later shows the settings without a
                // new request.
                AppVariables.setPortalSettings(settings);
                ILoginView view = view();
                if (view != null) {
                    view.closeDialogs();
                    showPortalSettings(view);
                }
            }
        }.execute(AppVariables.getPortalSettingsUrl());
    }

    private void showPortalSettings(ILoginView view) {
        Bundle settings = AppVariables.getPortalSettings();
        // Settings are not null here: each caller has checked them or has just stored them.
        view.setLoginInfo(settings.getString(AppVariables.PORTAL_SETTINGS_LOGIN_TEXT),
                settings.getString(AppVariables.PORTAL_SETTINGS_CLIENT_LOGO_LOGIN_URL));
        SharedPreferences preferences = AppVariables.getAppSharedPreferences(context);
        view.setLogin(AppUtils.restoreLogin(context, preferences));
        view.setPassword(AppUtils.restorePassword(context, preferences));
        if (!preferences.getBoolean(PREFERENCE_FIRST_RUN_ALERT_SHOWN, false)) {
            // The flag is written before the alert opens, so the alert is not shown a second time
            // even if the screen is recreated.
            preferences.edit().putBoolean(PREFERENCE_FIRST_RUN_ALERT_SHOWN, true).apply();
            view.displayImpulsTvFirstRunAlert();
        }
    }

    private void loadChildClients() {
        ILoginView view = view();
        if (view != null) {
            // The login wait dialog stays up while the client list loads.
            view.showWaitLoginDialog();
        }
        running = new AsyncGetJsonInputStreamParse<String, Void, OnChildClientsListLoadedEvent>(context) {
            @Override
            protected Map<String, String> buildGetRequestParams() {
                Map<String, String> nameValuePairs = clientParams();
                nameValuePairs.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
                return nameValuePairs;
            }

            @Override
            protected OnChildClientsListLoadedEvent parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
                return TvMiddlewareRequestParser.parseChildClientsList(inputStream);
            }

            @Override
            protected void onPostExecute(OnChildClientsListLoadedEvent event) {
                running = null;
                ILoginView view = view();
                if (view == null) {
                    return;
                }
                view.closeDialogs();
                // A null event, a null list and an empty list all count as failure. Retry loads
                // only the client list again, not the whole login.
                if (event == null || event.getChildClients() == null || event.getChildClients().isEmpty()) {
                    view.showChildClientsGettingErrorMessage(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadChildClients();
                        }
                    });
                } else {
                    openMainScreen(event.getChildClients());
                }
            }
        }.execute(AppVariables.getPortalClientsListUrl());
    }

    /**
     * The view is the login screen, which gives way to the main screen.
     */
    private void openMainScreen(@Nullable LinkedHashMap<Integer, String> childClients) {
        // The view must be an Activity; any other view makes this cast throw ClassCastException.
        Activity loginScreen = (Activity) view();
        if (loginScreen == null) {
            return;
        }
        Intent intent = new Intent(loginScreen, mainScreenClass);
        if (childClients != null) {
            // Two parallel arrays in the map's order, with ids[i] matching names[i]: {7="A",
            // 3="B"} gives ids [7, 3] and names ["A", "B"].
            String[] names = new String[childClients.size()];
            int[] ids = new int[childClients.size()];
            int i = 0;
            for (Map.Entry<Integer, String> client : childClients.entrySet()) {
                ids[i] = client.getKey();
                names[i++] = client.getValue();
            }
            intent.putExtra(AppVariables.EXTRA_KEY_CHILD_CLIENTS_LIST_NAMES, names);
            intent.putExtra(AppVariables.EXTRA_KEY_CHILD_CLIENTS_LIST_IDS, ids);
        }
        loginScreen.startActivity(intent);
        // The login screen finishes, so back from the main screen does not return to it.
        loginScreen.finish();
    }
}
