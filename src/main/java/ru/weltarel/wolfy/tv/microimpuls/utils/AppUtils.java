package ru.weltarel.wolfy.tv.microimpuls.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ru.weltarel.wolfy.tv.appcore.utils.DeviceIdGenerator;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

/**
 * Owns the preference keys of the saved login, password, client id and device id, and shows
 * toasts from any thread.
 */
public final class AppUtils {

    private static final String PREFERENCE_LOGIN = "savedLogin";
    private static final String PREFERENCE_PASSWORD = "savedPassword";
    private static final String PREFERENCE_CLIENT_ID = "clientId";

    private AppUtils() {
    }

    public static void setDeviceId(Context context, String deviceId) {
        AppVariables.getAppSharedPreferences(context).edit().putString(DeviceIdGenerator.PREFERENCE_DEVICE_ID, deviceId).apply();
    }

    public static void updateLogin(Context context, String login) {
        AppVariables.getAppSharedPreferences(context).edit().putString(PREFERENCE_LOGIN, login).apply();
    }

    /**
     * The saved login, or an empty string when none is saved.
     */
    public static String restoreLogin(Context context, SharedPreferences preferences) {
        return preferences.getString(PREFERENCE_LOGIN, "");
    }

    public static void savePassword(Context context, String password) {
        AppVariables.getAppSharedPreferences(context).edit().putString(PREFERENCE_PASSWORD, password).apply();
    }

    /**
     * The saved password, or an empty string when none is saved.
     */
    public static String restorePassword(Context context, SharedPreferences preferences) {
        return preferences.getString(PREFERENCE_PASSWORD, "");
    }

    public static void clearPassword(Context context) {
        AppVariables.getAppSharedPreferences(context).edit().remove(PREFERENCE_PASSWORD).apply();
    }

    /**
     * The client id chosen on this device, or the given default when none was chosen.
     */
    public static String getClientIdPrefs(Context context, String defaultClientId) {
        return AppVariables.getAppSharedPreferences(context).getString(PREFERENCE_CLIENT_ID, defaultClientId);
    }

    public static void setClientIdPrefs(Context context, String clientId) {
        AppVariables.getAppSharedPreferences(context).edit().putString(PREFERENCE_CLIENT_ID, clientId).apply();
    }

    /**
     * Shows the toast on the main thread, whichever thread asks for it.
     */
    public static void showMainLoopToast(final Context context, final String message, final int duration, final int gravity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, duration);
                toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        });
    }

    public static void showImpulseToastLong(Context context, String message) {
        showMainLoopToast(context, message, Toast.LENGTH_LONG, android.view.Gravity.CENTER_VERTICAL);
    }
}
