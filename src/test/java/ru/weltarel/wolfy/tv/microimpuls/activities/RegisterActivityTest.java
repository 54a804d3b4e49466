/*
 * Drives registration through Robolectric against a MiddlewareStandIn that TestSupport.freshStart
 * gives each test. The login screen's register button yields the intent that builds
 * RegisterActivity. createAccount then taps "create account" and polls until the answer's dialog
 * shows with an expected title. The success test closes the register screen, brings the login
 * screen back and checks that its fields hold the credentials the dialog reported and that they
 * sign in. The failure test makes the register endpoint fail and checks that the screen shows the
 * error and stays open.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J3: registering from the login screen creates an account whose login and password come back
 * filled in and sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Replaced in setUp before each test, so reading index 0 of a request list gives this test's
     * first call.
     */
    private MiddlewareStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStart();
    }

    @Test
    public void registeredAccountIsFilledInAndSignsIn() throws Exception {
        ActivityController<LoginViewActivity> login = TestSupport.openLoginScreen();
        login.get().findViewById(R.id.buttonRegister).performClick();
        // The click only records the intent in Robolectric; getNextStartedActivity pops it so the
        // register screen is built with whatever extras the login screen put in it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The login screen is paused and stopped as if covered by the register screen;
        // restart().resume() below brings it back so it can pick up what registration left.
        login.pause().stop();
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class, intent).setup();

        AlertDialog done = createAccount(register, R.string.registrationDoneTitle);
        // The first recorded register request must carry "send_sms" as "0".
        assertEquals("0", standIn.requests(MiddlewareStandIn.REGISTER).get(0).get("send_sms"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so finish() has happened before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.get().isFinishing());
        register.pause().stop().destroy();
        login.restart().resume();

        String newLogin = text(login.get(), R.id.editTextLogin);
        String newPassword = text(login.get(), R.id.editTextPassword);
        // The message must contain login, newline, "Password: ", password, newline; for login "u1"
        // and password "p1" it must contain "u1\nPassword: p1\n".
        assertTrue(String.valueOf(shadowOf(done).getMessage()).contains(newLogin + "\nPassword: " + newPassword + "\n"));
        assertNotNull(TestSupport.tapSignIn(login));
        // The filled-in login is sent as the "abonement" parameter of the sign-in.
        assertEquals(newLogin, standIn.requests(MiddlewareStandIn.LOGIN).get(0).get("abonement"));
    }

    @Test
    public void refusedRegistrationShowsTheErrorAndStays() throws Exception {
        standIn.setFailing(MiddlewareStandIn.REGISTER, true);
        // Built without an intent, since this test starts on the register screen itself.
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        createAccount(register, R.string.alert);
        assertEquals(register.get().getString(R.string.registrationFailed), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(register.get().isFinishing());
    }

    /**
     * Taps "create account" and returns the answer's dialog once it shows with the given title.
     */
    private static AlertDialog createAccount(ActivityController<RegisterActivity> register, final int titleId) throws Exception {
        // Held in a final local so the anonymous Callable can read it.
        final RegisterActivity screen = register.get();
        screen.findViewById(R.id.buttonCreateAccount).performClick();
        // Polled because the answer arrives off the main thread; requiring the title keeps a
        // dialog with another title from counting.
        TestSupport.waitUntil("the answer's dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && screen.getString(titleId).equals(String.valueOf(shadowOf(dialog).getTitle()));
            }
        });
        // Read again after the poll, which has just proved the latest dialog is the one with the
        // title.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(LoginViewActivity screen, int fieldId) {
        return ((EditText) screen.findViewById(fieldId)).getText().toString();
    }
}
