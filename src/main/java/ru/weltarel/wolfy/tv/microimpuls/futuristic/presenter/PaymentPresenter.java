/*
 * Handles a payment request in two stages: a pay click starts a background loader for a merchant
 * link, and two event-bus callbacks on the main thread use the result. onPayAction stores the
 * fragment and clears the old link, and the PaymentMerchantUrlEvent handler then stores the new
 * link. The PaymentCreateEvent handler fills the transaction and session ids into that link and
 * opens it, or shows a toast if no link came back. All three methods share the stored fragment and
 * link.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import im.micro.dimm.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentCreateEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentMerchantUrlEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.PaymentMerchantUrlLoader;

public class PaymentPresenter {
    /**
     * Time of the last click that got past the throttle; 0 lets the first click through.
     */
    private long lastClickTime = 0;
    private String merchantUrl;
    private Fragment paymentFragment;

    public void onPayAction(Fragment paymentFragment, String userPaymentAmountString) {
        // Stored before the throttle check, so even an ignored click updates the fragment that the
        // event handlers use for toasts and startActivity.
        this.paymentFragment = paymentFragment;

        // Clicks within 5 s of the last accepted one are dropped, e.g. an accept at t=10000 makes
        // a click at t=13000 return here (3000 < 5000).
        if (System.currentTimeMillis() - lastClickTime < 5000) {
            return;
        }

        // The time is set before the amount is checked, so an empty amount also starts the
        // 5-second window.
        lastClickTime = System.currentTimeMillis();

        if (userPaymentAmountString == null || userPaymentAmountString.isEmpty()) {
            Toast.makeText(paymentFragment.getContext(), R.string.PaymentAmountError, Toast.LENGTH_SHORT).show();
            return;
        }

        // A non-numeric or out-of-range string makes parseInt throw NumberFormatException.
        int userPaymentAmountInt = Integer.parseInt(userPaymentAmountString);

        String url = AppVariables.getPaymentMerchantUrl();
        PaymentMerchantUrlLoader paymentMerchantUrlLoader = new PaymentMerchantUrlLoader(paymentFragment.getContext(), userPaymentAmountInt);
        paymentMerchantUrlLoader.executeOnExecutor(AppVariables.getAppExecutor(), url);
        // Clears any link from an earlier payment, so a create event arriving before this
        // request's PaymentMerchantUrlEvent shows the no-link toast.
        merchantUrl = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentMerchantUrlEvent event) {
        merchantUrl = event.getMerchantUrl();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentCreateEvent event) {
        // Если получили ссылку на оплату, открыть её через системный обработчик ссылок
        if (merchantUrl != null && !merchantUrl.isEmpty()) {
            // The filled-in URL replaces the stored template, so a later create event finds no
            // placeholders left to replace.
            merchantUrl = merchantUrl.replace("%transaction_id%", event.getTransactionId());
            merchantUrl = merchantUrl.replace("%session_id%", event.getSessionId());
            Intent openPaymentLink = new Intent(Intent.ACTION_VIEW, Uri.parse(merchantUrl));
            paymentFragment.startActivity(openPaymentLink);
        } else {
            Toast.makeText(paymentFragment.getContext(), R.string.noPaymentLink, Toast.LENGTH_SHORT).show();
        }
    }
}
