package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {

    private MiddlewareStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStart();
        // The refresh throttle is static: each test loads the customer info as a fresh process would.
        Field lastLoad = UserInfoViewFragment.class.getDeclaredField("recentTimeLoadedCustomerInfo");
        lastLoad.setAccessible(true);
        lastLoad.setLong(null, 0L);
    }

    @Test
    public void payingOpensTheMerchantPageOfTheNewPayment() throws Exception {
        MainScreenActivity main = openAccount("demo", "demo123", "300");
        main.findViewById(R.id.payButton).performClick();
        Intent page = waitForStartedActivity();

        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri url = page.getData();
        assertEquals("/pay/", url.getPath());
        // The page URL carries a 16-hex-digit transaction and a 32-hex-digit session.
        assertTrue(url.getQueryParameter("transaction").matches("[0-9a-f]{16}"));
        assertTrue(url.getQueryParameter("session").matches("[0-9a-f]{32}"));
        // The stand-in's page knows only the transaction and session of a payment it created.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
        // The merchant URL request and the payment creation each carry the entered amount;
        // creation also names the card template.
        assertEquals("300", standIn.requests(MiddlewareStandIn.MERCHANT_URL).get(0).get("amount"));
        Map<String, String> create = standIn.requests(MiddlewareStandIn.PAYMENT_CREATE).get(0);
        assertEquals("300", create.get("amount"));
        assertEquals("card", create.get("template"));
    }

    /**
     * "debtor" cannot sign in (blocked for debt); "owing" is active with a debt of 150.50, which
     * the amount rounds up.
     */
    @Test
    public void amountIsPrefilledFromTheDebt() throws Exception {
        // The check is the wait inside openAccount, which fails unless the field comes to read
        // 151.
        openAccount("owing", "owing123", "151");
    }

    @Test
    public void emptyAmountAndErrorAnswersShowTheirMessageAndOpenNothing() throws Exception {
        MainScreenActivity main = openAccount("demo", "demo123", "300");
        ((EditText) main.findViewById(R.id.paymentAmount)).setText("");
        main.findViewById(R.id.payButton).performClick();
        // The test runs a second so any request would have been sent, then asserts that an empty
        // amount reached only a toast.
        TestSupport.runFor(1000);
        assertEquals(main.getString(R.string.PaymentAmountError), ShadowToast.getTextOfLatestToast());
        assertTrue(standIn.requests(MiddlewareStandIn.MERCHANT_URL).isEmpty());

        standIn.setFailing(MiddlewareStandIn.MERCHANT_URL, true);
        // When the merchant URL request fails, no payment is created, so creation follows only a
        // good merchant answer.
        payAgain(main, "300", "The server gave an invalid answer: Service failure");
        assertTrue(standIn.requests(MiddlewareStandIn.PAYMENT_CREATE).isEmpty());

        standIn.setFailing(MiddlewareStandIn.MERCHANT_URL, false);
        // The zero amount reaches the server and is rejected by its answer, not by a local check.
        payAgain(main, "0", "The server gave an invalid answer: The amount must be a positive number");

        standIn.setFailing(MiddlewareStandIn.PAYMENT_CREATE, true);
        payAgain(main, "300", "The server gave an invalid answer: Service failure");
        // The single creation request is the failing one from this step; over the whole test no
        // activity was started.
        assertEquals(1, standIn.requests(MiddlewareStandIn.PAYMENT_CREATE).size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Leaves the account screen and comes back, so a new payment block takes the click, then pays
     * the amount and waits for the message.
     */
    private void payAgain(MainScreenActivity main, String amount, final String message) throws Exception {
        main.findViewById(R.id.navigationCategories).performClick();
        main.findViewById(R.id.navigationAccount).performClick();
        TestSupport.runFor(200);
        ((EditText) main.findViewById(R.id.paymentAmount)).setText(amount);
        // Toasts are reset so the wait matches only a toast raised by this click.
        ShadowToast.reset();
        main.findViewById(R.id.payButton).performClick();
        TestSupport.waitUntil(message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private MainScreenActivity openAccount(String login, String password, final String amount) throws Exception {
        final MainScreenActivity main = TestSupport.signIn(login, password);
        main.findViewById(R.id.navigationAccount).performClick();
        // Waiting for the exact amount checks the prefill and also waits for the account data to
        // arrive.
        TestSupport.waitUntil("amount " + amount, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView field = (TextView) main.findViewById(R.id.paymentAmount);
                return field != null && field.getText().toString().equals(amount);
            }
        });
        return main;
    }

    private static Intent waitForStartedActivity() throws Exception {
        // A one-element array lets the anonymous callable store the intent. getNextStartedActivity
        // removes the intent it returns, so the first non-null one must be kept.
        final Intent[] started = new Intent[1];
        TestSupport.waitUntil("merchant page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }
}
