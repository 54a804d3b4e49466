package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInfoViewFragmentTest {

    private MiddlewareStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStart();
        // The refresh throttle is static: each test starts as a fresh process would.
        setLastLoad(0L);
    }

    @Test
    public void accountScreenShowsTheAccountAndLogsOut() throws Exception {
        final MainScreenActivity main = openAccount("demo", "demo123");
        assertEquals("Account number: 1001", text(main, R.id.textViewNumber));
        assertEquals("Login: demo", text(main, R.id.textViewLogin));
        assertEquals("Name: Ivan Petrov", text(main, R.id.textNameUser));
        assertTrue(text(main, R.id.textViewVersion).startsWith("Version: 2.5.3"));
        assertEquals("Monthly fee: 300.00 RUB", text(main, R.id.textViewMonthlyPayment));
        assertEquals("Debt: 0.00 RUB", text(main, R.id.textViewCurrentDebtAmount));

        main.findViewById(R.id.logoutButton).performClick();
        // Answering no closes the dialog and keeps the activity on the account fragment, with
        // nothing started.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_logout_no).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainScreenContent) instanceof UserInfoViewFragment);

        // The key is saved before logout, because the logout request must carry the key of the
        // ended session.
        final String authKey = AppVariables.getAuthKey();
        main.findViewById(R.id.logoutButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_logout_yes).performClick();
        assertFalse(dialog.isShowing());
        // Answering yes starts the login screen, finishes the main screen, sets the logout flag
        // and sends a LOGOUT request.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(AppVariables.isLogoutCalled());
        TestSupport.waitForRequests(standIn, MiddlewareStandIn.LOGOUT, 1);
        assertEquals(authKey, standIn.requests(MiddlewareStandIn.LOGOUT).get(0).get("authkey"));
        LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class, next).setup().get();
        TestSupport.runFor(100);
        // The login screen comes back with the login filled in and the password empty, and starts
        // nothing by itself.
        assertEquals("demo", ((EditText) login.findViewById(R.id.editTextLogin)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.editTextPassword)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void customerInfoIsLoadedAtMostEveryFiveMinutesPerSession() throws Exception {
        final MainScreenActivity main = openAccount("demo", "demo123");
        standIn.setBalance("demo", 80);
        main.findViewById(R.id.navigationCategories).performClick();
        main.findViewById(R.id.navigationAccount).performClick();
        TestSupport.runFor(1000);
        assertEquals(1, standIn.requests(MiddlewareStandIn.CUSTOMER_INFO).size());
        assertEquals("Balance: 120.50 RUB", text(main, R.id.textViewBalance));

        // The last load is put 301 s in the past, just beyond five minutes, so the next visit
        // requests again and shows 80.00.
        setLastLoad(System.currentTimeMillis() / 1000 - 5 * 60 - 1);
        main.findViewById(R.id.navigationCategories).performClick();
        main.findViewById(R.id.navigationAccount).performClick();
        waitForBalance(main, "Balance: 80.00 RUB");
        assertEquals(2, standIn.requests(MiddlewareStandIn.CUSTOMER_INFO).size());

        // Another subscriber signing in sees his own figures at once.
        final String authKey = AppVariables.getAuthKey();
        main.findViewById(R.id.logoutButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_logout_yes).performClick();
        standIn.setBalance("news", 7);
        final MainScreenActivity next = TestSupport.signIn("news", "news123");
        // The account is opened only once the auth key has changed, so the balance shown belongs
        // to the new session.
        TestSupport.waitUntil("new session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !authKey.equals(AppVariables.getAuthKey());
            }
        });
        next.findViewById(R.id.navigationAccount).performClick();
        // The throttle is not reset here; 7.00 shows because the new session loads its own info.
        waitForBalance(next, "Balance: 7.00 RUB");
    }

    @Test
    public void paymentBlockShowsOnlyWhenThePortalAllowsPayments() throws Exception {
        MainScreenActivity main = openAccount("demo", "demo123");
        assertEquals(View.VISIBLE, main.findViewById(R.id.paymentFragment).getVisibility());

        // With show_payment set to 0 in the portal settings, the block is hidden once the account
        // screen is opened again.
        AppVariables.getPortalSettings().putInt("show_payment", 0);
        main.findViewById(R.id.navigationCategories).performClick();
        main.findViewById(R.id.navigationAccount).performClick();
        TestSupport.runFor(200);
        assertEquals(View.GONE, main.findViewById(R.id.paymentFragment).getVisibility());
    }

    private MainScreenActivity openAccount(String login, String password) throws Exception {
        standIn.setBalance(login, 120.5);
        final MainScreenActivity main = TestSupport.signIn(login, password);
        main.findViewById(R.id.navigationAccount).performClick();
        waitForBalance(main, "Balance: 120.50 RUB");
        return main;
    }

    private static void waitForBalance(final MainScreenActivity main, final String balance) throws Exception {
        TestSupport.waitUntil(balance, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = main.findViewById(R.id.textViewBalance);
                return view != null && ((TextView) view).getText().toString().equals(balance);
            }
        });
    }

    private static String text(MainScreenActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Sets when the customer info was last loaded, in seconds. */
    private static void setLastLoad(long seconds) throws Exception {
        // The field holds seconds and is static, so it is set with a null receiver.
        Field lastLoad = UserInfoViewFragment.class.getDeclaredField("recentTimeLoadedCustomerInfo");
        lastLoad.setAccessible(true);
        lastLoad.setLong(null, seconds);
    }
}
