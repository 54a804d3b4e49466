package ru.weltarel.wolfy.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.ClientData;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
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
     * Waits until the stand-in has had the given number of requests to the path.
     */
    public static void waitForRequests(final MiddlewareStandIn standIn, final String path, final int count) throws Exception {
        waitUntil(count + " requests to " + path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return standIn.requests(path).size() == count;
            }
        });
    }

    /**
     * Signs in as a subscriber does: opens the login screen, types the login and password and
     * taps the login button; returns the main screen the login screen started.
     */
    public static MainScreenActivity signIn(String login, String password) throws Exception {
        return signInController(login, password).get();
    }

    /**
     * Signs in as signIn does and returns the controller of the main screen, to pause or resume it.
     */
    public static ActivityController<MainScreenActivity> signInController(String login, String password) throws Exception {
        ActivityController<LoginViewActivity> controller = openLoginScreen();
        ((EditText) controller.get().findViewById(R.id.editTextLogin)).setText(login);
        ((EditText) controller.get().findViewById(R.id.editTextPassword)).setText(password);
        return tapSignIn(controller);
    }

    /**
     * Starts the login screen and waits until it has the portal settings.
     */
    public static ActivityController<LoginViewActivity> openLoginScreen() throws Exception {
        ActivityController<LoginViewActivity> controller = Robolectric.buildActivity(LoginViewActivity.class).setup();
        waitUntil("portal settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppVariables.getPortalSettings() != null;
            }
        });
        return controller;
    }

    /**
     * Taps the login button of the login screen as it is, waits for the main screen it starts and
     * builds that from its intent, closing the login screen as Android would.
     */
    public static ActivityController<MainScreenActivity> tapSignIn(ActivityController<LoginViewActivity> controller) throws Exception {
        controller.get().findViewById(R.id.button).performClick();
        waitUntil("the main screen to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && MainScreenActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.pause();
        ActivityController<MainScreenActivity> mainScreen = Robolectric.buildActivity(MainScreenActivity.class, intent).setup();
        controller.stop().destroy();
        runFor(500);
        return mainScreen;
    }
}
