package ru.weltarel.wolfy.tv.microimpuls.v2app.activities;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: while the main screen is started, the account status is asked every period and an
 * operator message is shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTvHelperTest {

    private MiddlewareStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStart();
    }

    @Test
    public void operatorMessageShowsOnceWhileTheStatusIsAskedEachPeriod() throws Exception {
        TestSupport.signIn("news", "news123");
        TestSupport.waitUntil("the operator's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && "Service notice".equals(String.valueOf(shadowOf(dialog).getTitle()));
            }
        });
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        message.dismiss();

        letOnePeriodPass();
        awaitStatusRequests(2);
        TestSupport.runFor(300);
        assertSame(message, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(message.isShowing());
    }

    @Test
    public void checkStopsWhenTheActivityStops() throws Exception {
        ActivityController<LoginViewActivity> login = TestSupport.openLoginScreen();
        ((EditText) login.get().findViewById(R.id.editTextLogin)).setText("demo");
        ((EditText) login.get().findViewById(R.id.editTextPassword)).setText("demo123");
        ActivityController<MainScreenActivity> mainScreen = TestSupport.tapSignIn(login);
        awaitStatusRequests(1);
        mainScreen.pause().stop();

        letOnePeriodPass();
        TestSupport.runFor(300);
        assertEquals(1, standIn.requests(MiddlewareStandIn.ACCOUNT_STATUS).size());
    }

    private static void letOnePeriodPass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppVariables.ACCOUNT_CHECK_PERIOD_MILLISECONDS));
    }

    private void awaitStatusRequests(final int count) throws Exception {
        TestSupport.waitUntil(count + " status requests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return standIn.requests(MiddlewareStandIn.ACCOUNT_STATUS).size() == count;
            }
        });
    }
}
