/*
 * Shows the signed-in subscriber's account details and money figures, read from AppVariables, and
 * offers logout. Each created view fills the figures from the values already held. It also starts
 * a CustomerInfoLoader when more than five minutes have passed since the last load. The fragment
 * listens on the event bus between onStart and onStop, and an OnCustomerInfoLoadedEvent rewrites
 * the figures. Logout goes through a confirmation dialog that clears the stored password, resets
 * the throttle and posts a RequestLogoutEvent.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.micro.dimm.R;

import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnCustomerInfoLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.CustomerInfoLoader;

public class UserInfoViewFragment extends Fragment {

    /**
     * Static, so the throttle holds across fragment instances until logout. The value is in
     * seconds.
     */
    private static long recentTimeLoadedCustomerInfo = 0L;
    /**
     * These three views are kept as fields so fillMonetaryVariables can rewrite them when a load
     * finishes.
     */
    private TextView monthlyAmount;
    private TextView currentDebtAmount;
    private TextView balance;
    /**
     * Kept so the logout button can clear the password through the application.
     */
    private Application application;
    /**
     * The logout dialog currently shown, or null. displayExitDialog replaces it, and the dismiss
     * paths clear it.
     */
    private AlertDialog dialog;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.user_info, container, false);

        TextView number = (TextView) inflatedView.findViewById(R.id.textViewNumber);
        TextView name = (TextView) inflatedView.findViewById(R.id.textNameUser);
        TextView loginView = (TextView) inflatedView.findViewById(R.id.textViewLogin);
        TextView versionView = (TextView) inflatedView.findViewById(R.id.textViewVersion);
        Button logoutButton = (Button) inflatedView.findViewById(R.id.logoutButton);

        balance = (TextView) inflatedView.findViewById(R.id.textViewBalance);
        monthlyAmount = (TextView) inflatedView.findViewById(R.id.textViewMonthlyPayment);
        currentDebtAmount = (TextView) inflatedView.findViewById(R.id.textViewCurrentDebtAmount);
        TextView activationDay = (TextView) inflatedView.findViewById(R.id.textViewActivationDay);


        LinearLayout mainLinearLayout = (LinearLayout) inflatedView.findViewById(R.id.mainLinearLayout);

        int accountId = AppVariables.getAccountId();

        SharedPreferences sharedPrefs = AppVariables.getAppSharedPreferences(getActivity());
        String login = AppUtils.restoreLogin(getActivity(), sharedPrefs);
        String revision = getString(R.string.build_revision);

        // Combines a fixed version string with the build revision from resources.
        String versionText = String.format("%s: %s (%s %s)", getString(R.string.version), "2.5.3", getString(R.string.revision), revision);
        String nameText = String.format("%s: %s %s", getString(R.string.name), AppVariables.getFirstName(), AppVariables.getLastName());

        // The label resources are parsed as HTML, so they may carry markup; the formatted
        // arguments are inserted first.
        Spanned accountNumberString = Html.fromHtml(getString(R.string.userInfoScreenAccountNumberLabel, accountId));
        Spanned loginInfoString = Html.fromHtml(getString(R.string.userInfoScreenLoginLabel, login));
        Spanned activationDayString = Html.fromHtml(getString(R.string.userInfoScreenActivationDay, AppVariables.getActivationDayLeft()));

        number.setText(accountNumberString);
        loginView.setText(loginInfoString);
        versionView.setText(versionText);
        name.setText(nameText);
        activationDay.setText(activationDayString);

        fillMonetaryVariables();

        long currentTimeInSeconds = getCurrentTimeInSeconds();

        // Reload customer info at most once every five minutes
        if ((currentTimeInSeconds - recentTimeLoadedCustomerInfo > 5 * 60)) {
            // Suppose the last load was at 1000 s. A view created at 1200 s skips the reload,
            // since 200 ≤ 300, while one created at 1301 s loads. The start value of zero makes
            // the first view load. The time is stored before the loader runs, so a failed load
            // also blocks the next one for five minutes.
            recentTimeLoadedCustomerInfo = currentTimeInSeconds;
            loadCustomerInfoInBackground();
        }

        // Only a value of exactly 1 keeps the payment block. A missing key reads as -1 and hides
        // it.
        final int SHOW_PAYMENT = AppVariables.getPortalSettings().getInt("show_payment", -1);

        if (SHOW_PAYMENT != 1) {
            LinearLayout showPaymentLinerLayout = (LinearLayout) inflatedView.findViewById(R.id.paymentFragment);
            showPaymentLinerLayout.setVisibility(View.GONE);
        }

        application = getActivity().getApplication();

        logoutButton.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                displayExitDialog();
            }
        });

        mainLinearLayout.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        return inflatedView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop. A load that finishes while the fragment
        // is stopped is picked up by the next onCreateView instead.
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        BusProvider.unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The logout dialog goes with the view, so its window does not outlive the activity.
        dismissDialog();
        super.onDestroyView();
    }

    /**
     * MAIN delivery means the views are touched on the UI thread, whatever thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final OnCustomerInfoLoadedEvent onCustomerInfoLoadedEvent) {
        fillMonetaryVariables();
    }

    /**
     * Each line is a formatted resource holding the amount, followed by the currency resource. The
     * text is built from the current AppVariables values, not from the event.
     */
    private void fillMonetaryVariables() {
        double currentDebtAmountDouble = AppVariables.getCurrentDebtAmount();
        double monthlyAmountDouble = AppVariables.getMonthlyPayment();

        String balanceString = String.format("%s %s", getString(R.string.userInfoScreenBalance, AppVariables.getBalance()), getString(R.string.userInfoScreenCurrency));
        balance.setText(balanceString);

        String monthlyAmountString = String.format("%s %s", getString(R.string.userInfoScreenMonthlyPayment, monthlyAmountDouble), getString(R.string.userInfoScreenCurrency));
        monthlyAmount.setText(monthlyAmountString);

        String currentDebtAmountString = String.format("%s %s", getString(R.string.userInfoScreenCurrentDebtAmount, currentDebtAmountDouble), getString(R.string.userInfoScreenCurrency));
        currentDebtAmount.setText(currentDebtAmountString);
    }

    /**
     * Hides the keyboard only when some view in the activity has focus; otherwise nothing happens.
     */
    private void hideKeyboard() {
        FragmentActivity activity = getActivity();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocus = activity.getCurrentFocus();
        if (inputMethodManager != null && currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    private void loadCustomerInfoInBackground() {
        String url = AppVariables.getCustomerInfoUrl();
        CustomerInfoLoader customerInfoLoader = new CustomerInfoLoader(getContext());
        customerInfoLoader.execute(url);
    }

    private long getCurrentTimeInSeconds() {
        // Integer division truncates, so 1 999 ms gives 1 s.
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    private void displayExitDialog() {

        // Closes any dialog still open, so repeated logout taps never stack dialogs.
        dismissDialog();

        LinearLayout logoutDialogLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_account_logout, null);
        dialog = new AlertDialog.Builder(getActivity())
                .setView(logoutDialogLayout)
                .create();
        // The dialog is shown before its window and buttons are looked up. An AlertDialog installs
        // its content view only when it is created or shown.
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Button buttonNo = (Button) dialog.findViewById(R.id.button_logout_no);
        Button buttonYes = (Button) dialog.findViewById(R.id.button_logout_yes);

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field after dismissing leaves nothing for a later dismissDialog to
                // close.
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.clearPassword(application);
                // The next subscriber to sign in gets his own figures loaded, not these.
                recentTimeLoadedCustomerInfo = 0L;

                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }

                // Posted last, after the password is cleared and the dialog is gone.
                BusProvider.postDefault(new RequestLogoutEvent());
            }
        });
    }

    /**
     * Exceptions from dismiss are swallowed. If one is thrown, the field keeps its old dialog.
     */
    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception ignore) {
            }
        }
    }
}
