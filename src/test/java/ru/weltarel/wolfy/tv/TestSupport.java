package ru.weltarel.wolfy.tv;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.weltarel.wolfy.tv.microimpuls.ClientData;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.LoginRequestLoader;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test setup: a fresh middleware stand-in on the port of the app's base URL, a fresh
 * event bus and session state, and waiting for background requests while the main looper runs.
 */
public final class TestSupport {

    private static final long WAIT_MILLIS = 20000;

    private TestSupport() {
    }

    /**
     * Starts a stand-in with its data as shipped and clears what earlier tests left in the
     * process-wide state.
     */
    public static MiddlewareStandIn freshStart() throws Exception {
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        AppVariables.setAppVariablesBundle(new Bundle());
        return MiddlewareStandIn.start(new URL(ClientData.getClientApiUrl()).getPort());
    }

    /**
     * Runs the main looper for the given real time, so background requests can finish.
     */
    public static void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, giving background requests real time.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * TEMPORARY until the sign-in job lands: signs in with the app's own loaders instead of the
     * login screen, then starts the main screen.
     */
    public static MainScreenActivity signIn(String login, String password) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        new AsyncGetJsonInputStreamParse<String, Void, Bundle>(context) {
            @Override
            protected Map<String, String> buildGetRequestParams() {
                Map<String, String> params = new HashMap<>();
                params.put("client_id", "1");
                params.put("device", "android");
                return params;
            }

            @Override
            protected Bundle parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
                return TvMiddlewareRequestParser.portalSettingsParseJackson(inputStream);
            }

            @Override
            protected void onPostExecute(Bundle portalSettings) {
                AppVariables.setPortalSettings(portalSettings);
            }
        }.execute(AppVariables.getPortalSettingsUrl());
        new LoginRequestLoader(context, login, password).execute(AppVariables.getLoginUrl(false));
        waitUntil("sign in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppVariables.getAuthKey() != null && AppVariables.getPortalSettings() != null;
            }
        });
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        runFor(500);
        return activity;
    }
}
