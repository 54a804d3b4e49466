/*
 * Shows a payment amount field, prefilled from the customer's debt or monthly payment, and passes
 * the typed text to PaymentPresenter when the pay button is pressed. When customer info loads, an
 * event-bus message fills the field again. The presenter and the fragment are on the bus only
 * between onResume and onPause.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import im.micro.dimm.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.PaymentPresenter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnCustomerInfoLoadedEvent;

public class PaymentFragment extends Fragment {

    private PaymentPresenter paymentPresenter = new PaymentPresenter();

    private EditText paymentAmount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.payment_layout, container, false);

        paymentAmount = (EditText) inflatedView.findViewById(R.id.paymentAmount);
        Button payButton = (Button) inflatedView.findViewById(R.id.payButton);

        // Needs paymentAmount to be found first, since it writes into that field.
        fillMonetaryVariables();

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userPaymentAmountString = String.valueOf(paymentAmount.getText());
                // The raw field text goes to the presenter; parsing and checks happen there.
                paymentPresenter.onPayAction(PaymentFragment.this, userPaymentAmountString);

                // Hides the keyboard after the presenter call; when no view has focus there is
                // nothing to hide.
                hideKeyboard();
            }
        });

        return inflatedView;
    }

    private void hideKeyboard() {
        FragmentActivity activity = getActivity();
        InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (inputMethodManager != null && currentFocus != null)
            inputMethodManager.hideSoftInputFromWindow(
                    currentFocus.getWindowToken(), 0);
    }

    private void fillMonetaryVariables() {
        double currentDebtAmountDouble = AppVariables.getCurrentDebtAmount();
        double monthlyAmountDouble = AppVariables.getMonthlyPayment();

        // With no debt the monthly payment is shown, otherwise the debt, each rounded up to a
        // whole number. Example: a debt of 0 and a monthly payment of 349.2 give "350"; a debt of
        // 120.01 gives "121".
        if (currentDebtAmountDouble == 0) {
            paymentAmount.setText(Integer.toString((int) Math.ceil(monthlyAmountDouble)));
        } else {
            paymentAmount.setText(Integer.toString((int) Math.ceil(currentDebtAmountDouble)));
        }
    }

    /**
     * Runs on the main thread, because it writes to the EditText.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnCustomerInfoLoadedEvent event) {
        fillMonetaryVariables();
    }

    @Override
    public void onResume() {
        // Registered on resume and removed on pause in reverse order, so events arrive only while
        // the fragment is shown.
        BusProvider.register(paymentPresenter);
        BusProvider.register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
        BusProvider.unregister(paymentPresenter);
        super.onPause();
    }
}
