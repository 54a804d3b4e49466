/*
 * Signs in once from start to finish. The test checks that the package's launch intent resolves to
 * LoginViewActivity and signs in as demo through TestSupport. It then inspects the requests
 * MiddlewareStandIn recorded and what the app stored in its shared preferences.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J1: the launcher's login screen signs in against the stand-in and gives way to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginViewActivityTest {

    @Test
    public void signsInFromTheLauncherToTheMainScreen() throws Exception {
        MiddlewareStandIn standIn = TestSupport.freshStart();
        Application application = RuntimeEnvironment.getApplication();
        // The launch intent for the package must name LoginViewActivity.
        assertEquals(LoginViewActivity.class.getName(), application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName()).getComponent().getClassName());

        assertNotNull(TestSupport.signIn("demo", "demo123"));

        // The portal settings request goes out with client_id "1".
        assertEquals("1", standIn.requests(MiddlewareStandIn.PORTAL_SETTINGS).get(0).get("client_id"));
        Map<String, String> login = standIn.requests(MiddlewareStandIn.LOGIN).get(0);
        assertEquals("demo", login.get("abonement"));
        assertEquals("demo123", login.get("password"));
        assertEquals("android-client", login.get("api_key"));
        // Only its presence is checked, since the value is generated on the device.
        assertNotNull(login.get("device_uid"));
        SharedPreferences preferences = AppVariables.getAppSharedPreferences(application);
        // The saved password must come back through AppUtils.restorePassword.
        assertEquals("demo123", AppUtils.restorePassword(application, preferences));
        // The default of 99 makes a missing key fail; an offset of 3 or -4 passes, 5 does not.
        assertTrue(Math.abs(preferences.getInt(AppVariables.PREFERENCE_DEVICE_TIME_OFFSET_SECONDS, 99)) < 5);
    }
}
