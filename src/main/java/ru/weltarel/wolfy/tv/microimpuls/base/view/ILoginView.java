/*
 * Declares the calls a login presenter makes on its screen: reading and refilling the login and
 * password fields, showing the hello message and logo, and raising one dialog or toast per
 * outcome, with closeDialogs to clear them. The dialogs that take an OnClickListener hand the
 * button press back to the caller.
 */
package ru.weltarel.wolfy.tv.microimpuls.base.view;

import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

/**
 * What the login presenter asks of the login screen: the typed login and password, and the
 * dialogs and toasts of each outcome.
 */
public interface ILoginView {
    /**
     * Only the hello message is marked nullable; the logo URL carries no such mark.
     */
    void setLoginInfo(@Nullable String loginHelloMessage, String loginLogoUrl);

    String getLogin();

    String getPassword();

    void setLogin(String login);

    void setPassword(String password);

    void displayImpulsTvFirstRunAlert();

    void showShortToast(@StringRes int messageId);

    void showShortToast(String message);

    void showLongToast(String message);

    void showAccountWaitDialog();

    void showAccountDebtDialog();

    void showAccountBlockDialog();

    void closeDialogs();

    void showConnectionErrorDialog(String message, DialogInterface.OnClickListener onClickListener);

    void showDeviceNotSupportedDialog(DialogInterface.OnClickListener onClickListener);

    void showWaitLoginDialog();

    void showWaitPortalSettingsDialog();

    void showChildClientsGettingErrorMessage(DialogInterface.OnClickListener onClickListener);
}
