/*
 * Shows the login form, passes what the user does to a LoginViewPresenter, and implements the
 * ILoginView methods that presenter calls to fill the fields, show the logo, toasts and dialogs.
 * The presenter reaches this activity only through onViewBounded, so every presenter call is
 * skipped until that callback has stored it. A login is attempted from the login button, from
 * Enter or centre on the password field, on every onStart, and after any click on a
 * connection-error dialog. Lifecycle calls are forwarded to presenterHelper and activityTvHelper,
 * and onResume also schedules a delayed scroll to the login button.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import im.micro.dimm.R;

import java.util.Timer;
import java.util.TimerTask;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.activities.RegisterActivity;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.base.presenter.LoginViewPresenter;
import ru.weltarel.wolfy.tv.microimpuls.base.presenter.LoginViewPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.base.view.ILoginView;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class LoginViewActivity extends Activity implements ILoginView, PresenterHelper.PresenterConnectedCallback {

    /**
     * Used both to trigger a login and as the target of the delayed scroll, which is skipped once
     * this is null.
     */
    private Button loginButton;
    private Dialogs dialogs;
    private LoginViewPresenterHelper presenterHelper;
    /**
     * Null until onViewBounded runs and again after onDestroy, so every use is guarded by a null
     * check.
     */
    @Nullable
    private LoginViewPresenter presenter;

    private ScrollView scrollView;
    /**
     * Kept so that each onResume can hand it to presenterHelper; cleared in onDestroy.
     */
    private Bundle savedInstanceState;

    @Nullable
    private ImageView imageViewLogo;
    private EditText loginField, passwordField;
    
    private ActivityTvHelper activityTvHelper = new ActivityTvHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        // Created only when not already set, so an existing helper on this instance is reused.
        if (this.presenterHelper == null) {
            this.presenterHelper = new LoginViewPresenterHelper(this, MainScreenActivity.class);
        }

        this.setContentView(R.layout.layout_login_futuristic);

        this.loginField = (EditText) this.findViewById(R.id.editTextLogin);
        this.passwordField = (EditText) this.findViewById(R.id.editTextPassword);
        this.loginButton = (Button) this.findViewById(R.id.button);
        Button registerButton = (Button) this.findViewById(R.id.buttonRegister);

        // The register button gets a listener and is made visible only when this resource flag is
        // true; otherwise its visibility stays as the layout defines it.
        boolean isRegistrationAvailable = this.getResources().getBoolean(R.bool.isRegistrationAvailable);
        if (isRegistrationAvailable) {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRegisterButtonPress();
                }
            });
            registerButton.setVisibility(View.VISIBLE);
        }
        
        this.scrollView = (ScrollView) this.findViewById(R.id.scrollView);
        this.imageViewLogo = (ImageView) this.findViewById(R.id.imageViewLogo);

        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginViewActivity.this.doLogin();
            }
        });

        dialogs = new Dialogs(this);

        this.loginField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled; Enter or centre moves focus to the password
                // field and returns true to consume the event, while every other key returns false
                // and keeps its default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER: {
                            if (passwordField != null) {
                                passwordField.requestFocus();
                            }
                            return true;
                        }
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        this.passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        // Unlike the login field, Enter or centre here submits the login instead
                        // of moving focus.
                        case KeyEvent.KEYCODE_DPAD_CENTER: {
                            doLogin();
                            return true;
                        }
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        
    }

    public void onRegisterButtonPress() {
        Intent registerActivityIntent = new Intent(this, RegisterActivity.class);
        this.startActivity(registerActivityIntent);
    }


    /**
     * Scrolls to the button's y position plus its height, so a button at y 400 with height 60
     * scrolls the form to 460 and brings the button's bottom edge into view.
     */
    private void scrollLoginFormDown() {
        if (this.loginButton != null) {
            this.scrollView.setSmoothScrollingEnabled(true);
            this.scrollView.smoothScrollTo(0, (int) (this.loginButton.getY() + this.loginButton.getHeight()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        this.activityTvHelper.onActivityResume();
        
        // Passes the stored saved state and the current presenter, which is still null on a resume
        // before onViewBounded has run.
        this.presenterHelper.onResume(this, savedInstanceState, this.presenter);
        // The scroll is not done here but 700 ms later, through delayedScrollLoginForm.
        delayedScrollLoginForm();
    }

    @Override
    protected void onPause() {
        this.presenterHelper.onPause();
        this.activityTvHelper.onActivityPause();

        // Besides pausing the helper, removes it from the event bus on every pause.
        BusProvider.unregister(this.activityTvHelper);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.activityTvHelper.onActivityStart(this);
        // Tries a login on every start; if the presenter is not bound yet, doLogin does nothing.
        LoginViewActivity.this.doLogin();
    }

    @Override
    protected void onStop() {
        this.activityTvHelper.onActivityStop();
        super.onStop();
    }

    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        // The only place the presenter is set; a presenter of any other type would throw
        // ClassCastException on this cast.
        this.presenter = (LoginViewPresenter) boundedPresenter;
    }

    @Override
    public void setLoginInfo(@Nullable String loginHelloMessage, String loginLogoUrl) {
        Logger.debugCapture("LogoURL: " + loginLogoUrl);
        // A null or empty URL hides the logo view; any other value shows it and may load the
        // image.
        if (loginLogoUrl == null || TextUtils.isEmpty(loginLogoUrl)) {
            this.hideLoginLogoImage();
        } else {
            this.setLoginLogoImage(loginLogoUrl);
        }
    }

    @Override
    public String getLogin() {
        return this.loginField.getText().toString();
    }

    @Override
    public String getPassword() {
        return this.passwordField.getText().toString();
    }

    private void hideLoginLogoImage() {
        if (this.imageViewLogo != null) {
            this.imageViewLogo.setVisibility(View.GONE);
        }
    }

    protected void setLoginLogoImage(String loginLogoUrl) {
        if (this.imageViewLogo != null) {
            this.imageViewLogo.setVisibility(View.VISIBLE);

            // The view is made visible either way, but the image is fetched from the URL only when
            // this flag is true, with R.drawable.logo as the default image.
            boolean updateLogoFromPortal = getResources().getBoolean(R.bool.useLogoFromPortal);

            if (updateLogoFromPortal) {
                new IconViewWorker(this, true)
                        .setDefaultImage(R.drawable.logo)
                        .setIconFromCacheOrReload(this.imageViewLogo, loginLogoUrl);
            }
        }
    }

    @Override
    public void displayImpulsTvFirstRunAlert() {
        this.dialogs.displayImpulsTvFirstRunAlert();
    }

    @Override
    public void showShortToast(@StringRes int messageId) {
        // Resolves the string resource and delegates to the String overload, so both show the same
        // centred short toast.
        this.showShortToast(this.getString(messageId));
    }

    @Override
    public void showShortToast(String message) {
        AppUtils.showMainLoopToast(this, message, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
    }

    @Override
    public void showLongToast(String message) {
        AppUtils.showImpulseToastLong(this, message);
    }

    @Override
    public void showAccountWaitDialog() {
        this.dialogs.showAccountWaitDialog();
    }

    @Override
    public void showAccountDebtDialog() {
        this.dialogs.showAccountDebtDialog();
    }

    @Override
    public void showAccountBlockDialog() {
        this.dialogs.showAccountBlockDialog();
    }

    @Override
    public void setLogin(String loginString) {
        this.loginField.setText(loginString);
    }

    @Override
    public void setPassword(String passwordString) {
        this.passwordField.setText(passwordString);
    }

    @Override
    public void closeDialogs() {
        if (dialogs != null) {
            dialogs.dismissDialog();
        }
    }

    @Override
    public void showConnectionErrorDialog(String message, final DialogInterface.OnClickListener onClickListener) {
        // Wraps the caller's listener: it runs first, then a new login attempt starts, so any
        // click on this dialog retries the login.
        this.dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickListener.onClick(dialog, which);
                LoginViewActivity.this.doLogin();
            }
        }, message);
    }

    @Override
    public void showDeviceNotSupportedDialog(DialogInterface.OnClickListener onClickListener) {
        this.dialogs.showMessageDialog(this.getString(R.string.alert), this.getString(R.string.deviceNotSupportedByOperator), onClickListener);
    }

    @Override
    public void showWaitLoginDialog() {
        this.dialogs.showWaitDialog(R.string.loginInProgress);
    }

    @Override
    public void showWaitPortalSettingsDialog() {
        this.dialogs.showWaitDialog(R.string.loadingPortalSettingsMessage);
    }

    @Override
    public void showChildClientsGettingErrorMessage(final DialogInterface.OnClickListener onClickListener) {
        // Reuses the connection-error dialog but passes the caller's listener unwrapped, so unlike
        // showConnectionErrorDialog no login retry follows a click.
        this.dialogs.showConnectionErrorDialog(onClickListener, this.getString(R.string.dialogMessageChildClientsGettingError));
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the reference is cleared; closeDialogs itself checks
        // dialogs for null.
        this.closeDialogs();
        // The login field's key listener checks passwordField for null before moving focus.
        this.loginField = null;
        this.passwordField = null;
        this.loginButton = null;
        this.dialogs = null;
        this.presenter = null;
        this.savedInstanceState = null;
        super.onDestroy();
    }

    /**
     * Each call creates a new Timer, whose thread runs the one task after 700 ms and then ends;
     * the scroll itself is posted back to the UI thread.
     */
    private void delayedScrollLoginForm() {
        // Each call creates a new Timer, so every resume schedules its own scroll.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer's thread after this single run.
                timer.cancel();
                LoginViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollLoginFormDown();
                    }
                });
            }
        };
        timer.schedule(timerTask, 700L);
    }
    
    private void doLogin() {
        // Without a bound presenter a login request is ignored silently.
        if (this.presenter != null) {
            this.presenter.performLogin();
        }
    }

    @Override
    public void onBackPressed() {
        // The presenter gets the first chance at the back key; the default behaviour runs only
        // when no presenter is bound or it returns false.
        boolean isHandled = false;
        if (this.presenter != null) {
            isHandled = this.presenter.handleBackPressed();
        }
        if (!isHandled) {
            super.onBackPressed();
        }
    }

}
