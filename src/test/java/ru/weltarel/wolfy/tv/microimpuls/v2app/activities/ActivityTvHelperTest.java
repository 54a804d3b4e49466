package ru.weltarel.wolfy.tv.microimpuls.v2app.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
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

    /**
     * Made fresh for each test in setUp; the period checks count the entries in its per-endpoint
     * request log.
     */
    private MiddlewareStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStart();
    }

    @Test
    public void operatorMessageShowsOnceWhileTheStatusIsAskedEachPeriod() throws Exception {
        TestSupport.signIn("news", "news123");
        awaitOperatorMessage();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed so that the later assertFalse on isShowing would fail if the same dialog were
        // shown again.
        message.dismiss();

        letOnePeriodPass();
        awaitStatusRequests(2);
        TestSupport.runFor(300);
        // The same latest dialog means no new dialog was built after the second answer.
        assertSame(message, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(message.isShowing());
    }

    @Test
    public void checkStopsWhenTheActivityStops() throws Exception {
        // Signs in by hand on the login screen rather than with signIn, so the test holds the main
        // screen controller that it then stops.
        ActivityController<LoginViewActivity> login = TestSupport.openLoginScreen();
        ((EditText) login.get().findViewById(R.id.editTextLogin)).setText("demo");
        ((EditText) login.get().findViewById(R.id.editTextPassword)).setText("demo123");
        ActivityController<MainScreenActivity> mainScreen = TestSupport.tapSignIn(login);
        awaitStatusRequests(1);
        mainScreen.pause().stop();

        letOnePeriodPass();
        TestSupport.runFor(300);
        // Still one request: the period that passed after stop brought no new status request.
        assertEquals(1, standIn.requests(MiddlewareStandIn.ACCOUNT_STATUS).size());
    }

    /**
     * A database kept from version 13, whose messages had no subject yet, is upgraded and shows
     * the message with its subject.
     */
    @Test
    public void operatorMessageShowsAfterUpgradeFromVersion13() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The helper is closed before its database file is deleted and remade with the old layout.
        DBHelper.getInstance().close();
        application.deleteDatabase("microimpuls");
        SQLiteDatabase old = application.openOrCreateDatabase("microimpuls", 0, null);
        // The table has only an id and a text column, with no subject column, as in the version 13
        // layout the test describes.
        old.execSQL("CREATE TABLE " + DBHelper.POP_MESSAGES_TABLE_NAME + " (" + DBHelper.POP_MESSAGES_KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DBHelper.POP_MESSAGES_KEY_MESSAGE_TEXT + " TEXT)");
        old.setVersion(13);
        old.close();
        // Reopening through the helper finds version 13 on disk; the test then expects the message
        // to show with its subject.
        DBHelper.initDbHelper(application);

        TestSupport.signIn("news", "news123");
        awaitOperatorMessage();
    }

    private static void awaitOperatorMessage() throws Exception {
        TestSupport.waitUntil("the operator's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // String.valueOf turns a null title into "null", so a dialog without a title never
                // matches.
                return dialog != null && dialog.isShowing() && "Service notice".equals(String.valueOf(shadowOf(dialog).getTitle()));
            }
        });
    }

    private static void letOnePeriodPass() {
        // Runs every main looper task due within one check period, which reaches the scheduled
        // status check without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppVariables.ACCOUNT_CHECK_PERIOD_MILLISECONDS));
    }

    private void awaitStatusRequests(int count) throws Exception {
        TestSupport.waitForRequests(standIn, MiddlewareStandIn.ACCOUNT_STATUS, count);
    }
}
