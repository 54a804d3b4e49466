package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import im.micro.dimm.R;

/**
 * The dialogs of one screen. Only one is open at a time: showing a dialog closes the one before,
 * so dismissDialog always closes "the" dialog.
 */
public class Dialogs {

    private final Activity activity;
    @Nullable
    private Dialog current;

    public Dialogs(Activity activity) {
        this.activity = activity;
    }

    public void displayImpulsTvFirstRunAlert() {
        showMessageDialog(activity.getString(R.string.firstRunAlertTitle), activity.getString(R.string.firstRunAlertMessage), null);
    }

    public void showAccountWaitDialog() {
        showMessageDialog(activity.getString(R.string.alert), activity.getString(R.string.accountWaitMessage), null);
    }

    public void showAccountDebtDialog() {
        showMessageDialog(activity.getString(R.string.alert), activity.getString(R.string.accountDebtMessage), null);
    }

    public void showAccountBlockDialog() {
        showMessageDialog(activity.getString(R.string.alert), activity.getString(R.string.accountBlockedMessage), null);
    }

    public void dismissDialog() {
        if (current != null) {
            current.dismiss();
            current = null;
        }
    }

    /**
     * The listener runs when the subscriber taps the retry button.
     */
    public void showConnectionErrorDialog(DialogInterface.OnClickListener onClickListener, String message) {
        show(new AlertDialog.Builder(activity)
                .setTitle(R.string.alert)
                .setMessage(message)
                .setPositiveButton(R.string.retry, onClickListener)
                .create());
    }

    /**
     * The listener, which may be null, runs when the subscriber taps OK.
     */
    public void showMessageDialog(String title, String message, @Nullable DialogInterface.OnClickListener onClickListener) {
        show(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .create());
    }

    /**
     * Back on a wait dialog is back on the screen: it reaches the activity's onBackPressed, where
     * the screen may stop what it waits for.
     */
    public void showWaitDialog(@StringRes int messageId) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(messageId));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.onBackPressed();
            }
        });
        show(dialog);
    }

    private void show(Dialog dialog) {
        dismissDialog();
        current = dialog;
        dialog.show();
    }
}
