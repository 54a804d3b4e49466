package ru.weltarel.wolfy.tv;

import android.os.Bundle;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

import ru.weltarel.wolfy.tv.microimpuls.ClientData;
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
}
