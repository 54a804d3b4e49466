package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Activity;
import android.content.DialogInterface;

// SKELETON: to be written by the sign-in job.
public class Dialogs {
    public Dialogs(Activity activity) {
    }

    public void displayImpulsTvFirstRunAlert() {
    }

    public void showAccountWaitDialog() {
    }

    public void showAccountDebtDialog() {
    }

    public void showAccountBlockDialog() {
    }

    public void dismissDialog() {
    }

    public void showConnectionErrorDialog(DialogInterface.OnClickListener onClickListener, String message) {
    }

    public void showMessageDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
    }

    public void showWaitDialog(int messageId) {
    }
}
