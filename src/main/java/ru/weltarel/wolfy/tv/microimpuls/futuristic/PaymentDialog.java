package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.PaymentFragment;

/**
 * Opened by the film screen when the middleware answers that the balance is too low for a
 * purchase: it shows the "price" argument and the top-up block of the account screen.
 */
public class PaymentDialog extends DialogFragment {

    private boolean amountFilled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_payment, container, false);
        TextView priceText = (TextView) view.findViewById(R.id.paymentDialogPrice);
        priceText.setText(getString(R.string.paymentDialogPrice, getArguments().getString("price")));
        // A recreated dialog gets its top-up block back from the saved state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.paymentDialogContent, new PaymentFragment()).commit();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The block suggests the debt or the monthly fee; here the price is what is missing, so it
        // becomes the amount once, when the block first shows. The price is the text of a decimal
        // ("150.0") while the block parses whole units, hence the rounding up.
        EditText amount = (EditText) getView().findViewById(R.id.paymentAmount);
        if (!amountFilled && amount != null) {
            amount.setText(String.valueOf((int) Math.ceil(Double.parseDouble(getArguments().getString("price")))));
            amountFilled = true;
        }
    }
}
