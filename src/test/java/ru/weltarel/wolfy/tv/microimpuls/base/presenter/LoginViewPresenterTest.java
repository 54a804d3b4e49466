/*
 * Exercises the login screen's failure paths against MiddlewareStandIn, which each test starts
 * fresh and can switch to fail an endpoint, stop, or answer as particular account states. Tests
 * open LoginViewActivity through TestSupport, fill both fields and click the sign-in button
 * through signIn. They then poll with TestSupport.waitUntil for a toast, a dialog whose message
 * matches a string resource, portal settings, or a started MainScreenActivity. retry clicks the
 * positive button of the latest dialog, and the connection and client-list tests use it after
 * restoring the server. One test instead parses an empty stream on a thread of its own.
 */
package ru.weltarel.wolfy.tv.microimpuls.base.presenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fasterxml.jackson.core.JsonParseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.ClientData;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in on the login screen: the ways it fails, each with its message, the retries, and the
 * portal's child clients (J2).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginViewPresenterTest {

    /**
     * Set by open or by building the activity directly; signIn and awaitDialog read it, so one of
     * those must run first.
     */
    private MiddlewareStandIn standIn;
    private LoginViewActivity screen;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStart();
    }

    @Test
    public void emptyFieldSendsNothingAndWrongPasswordStays() throws Exception {
        open();
        signIn("demo", "");
        // A fixed 200 ms gives any request time to go out, so the empty request list shows that
        // nothing was sent, not merely that nothing was sent yet.
        TestSupport.runFor(200);
        assertEquals(screen.getString(R.string.loginOrPasswordEmpty), ShadowToast.getTextOfLatestToast());
        assertTrue(standIn.requests(MiddlewareStandIn.LOGIN).isEmpty());

        signIn("demo", "wrong");
        // The wrong password must end in a toast while the screen stays open and starts no
        // activity; peekNextStartedActivity looks without consuming.
        TestSupport.waitUntil("the wrong password toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.wrongLoginOrPassword).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * An empty answer to the sign-in fails its parse instead of keeping the request thread busy.
     */
    @Test
    public void emptyAnswerFailsToParse() throws Exception {
        // A one-element array lets the anonymous Runnable hand the caught throwable back to the
        // test thread.
        final Throwable[] thrown = new Throwable[1];
        Thread parse = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TvMiddlewareRequestParser.loginResponseParseJackson(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(new byte[0]));
                } catch (Throwable e) {
                    thrown[0] = e;
                }
            }
        });
        // A daemon thread does not keep the JVM alive if the parse never returns; join waits at
        // most 5000 ms, and isAlive being false proves it returned within that time.
        parse.setDaemon(true);
        parse.start();
        parse.join(5000);
        assertFalse(parse.isAlive());
        // instanceof is false for null, so this also fails when nothing was thrown.
        assertTrue(thrown[0] instanceof JsonParseException);
    }

    @Test
    public void refusedAccountsAndDevicesGetTheirDialogs() throws Exception {
        open();
        // Each account name gets its own refusal from the server, and all are tried on one screen;
        // awaitDialog matches the latest dialog's message, so each step waits for its own text.
        signIn("blocked", "blocked123");
        awaitDialog(R.string.accountBlockedMessage);
        signIn("debtor", "debtor123");
        awaitDialog(R.string.accountDebtMessage);
        signIn("waiting", "waiting123");
        awaitDialog(R.string.accountWaitMessage);
        // Device support is a server switch, tested with the demo account that otherwise signs in.
        standIn.setDeviceSupported(false);
        signIn("demo", "demo123");
        awaitDialog(R.string.deviceNotSupportedByOperator);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void unreachableServerGivesConnectionErrorsWhoseButtonRetries() throws Exception {
        // The port comes from the configured API URL before stopping, so the server can be
        // restarted where the app still sends its requests.
        int port = new URL(ClientData.getClientApiUrl()).getPort();
        standIn.stop();
        // The screen is built right away because its start already makes a request, which fails
        // with the connection dialog before any sign-in.
        screen = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
        awaitDialog(R.string.connectionEstablishingError);
        MiddlewareStandIn.start(port);
        retry();
        // Retrying repeats the portal settings load, seen when AppVariables.getPortalSettings is
        // no longer null.
        awaitPortalSettings();

        // The running server is taken from current(), since standIn still holds the instance
        // stopped earlier.
        MiddlewareStandIn.current().stop();
        signIn("demo", "demo123");
        awaitDialog(R.string.connectionEstablishingError);
        MiddlewareStandIn.start(port);
        retry();
        awaitMainScreen();
    }

    @Test
    public void childClientOfferedAfterSignInIsTheClientSentAfterwards() throws Exception {
        // With child clients on, sign-in ends in a chooser of two names; item 1 is picked, and the
        // first channel request must then carry client_id "12".
        standIn.setChildClients(true);
        TestSupport.signIn("demo", "demo123");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("North City TV", "South Valley Net"), Arrays.asList(shadowOf(chooser).getItems()));
        shadowOf(chooser).clickOnItem(1);
        TestSupport.waitUntil("a request as the chosen client", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Map<String, String>> channels = standIn.requests(MiddlewareStandIn.CHANNELS);
                return !channels.isEmpty() && "12".equals(channels.get(0).get("client_id"));
            }
        });
    }

    @Test
    public void failedClientListShowsItsMessageWhoseButtonRetries() throws Exception {
        standIn.setChildClients(true);
        // The client list fails first, giving its dialog; the failure is switched off before retry
        // so the retried request succeeds and reaches the main screen.
        standIn.setFailing(MiddlewareStandIn.CLIENT_LIST, true);
        open();
        signIn("demo", "demo123");
        awaitDialog(R.string.dialogMessageChildClientsGettingError);
        standIn.setFailing(MiddlewareStandIn.CLIENT_LIST, false);
        retry();
        awaitMainScreen();
    }

    private void open() throws Exception {
        screen = TestSupport.openLoginScreen().get();
    }

    private void awaitPortalSettings() throws Exception {
        TestSupport.waitUntil("portal settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppVariables.getPortalSettings() != null;
            }
        });
    }

    private void signIn(String login, String password) {
        ((EditText) screen.findViewById(R.id.editTextLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        screen.findViewById(R.id.button).performClick();
    }

    /**
     * Matches only a showing dialog whose message equals the resource text, so an older dismissed
     * dialog never satisfies it.
     */
    private void awaitDialog(final int messageId) throws Exception {
        TestSupport.waitUntil(screen.getString(messageId), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && screen.getString(messageId).equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
    }

    /**
     * Requires a latest dialog with a positive button; without one this throws a
     * NullPointerException.
     */
    private void retry() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void awaitMainScreen() throws Exception {
        TestSupport.waitUntil("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent in place, so a later check can still see it.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && MainScreenActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
    }
}
