/*
 * A tap on the button starts register. It shows a wait dialog and sends the client parameters plus
 * the API key, the device id and the SMS flag. The answer is parsed off the main thread.
 * onPostExecute runs on the main thread and passes the event to onRegistered, unless the screen is
 * finishing. onRegistered closes the wait dialog and shows either the failure message or the new
 * credentials.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.DeviceIdGenerator;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;

/**
 * Creates a new account at the middleware. The login and password come back in the answer (no
 * SMS is sent), become the saved ones, so the login screen fills them in, and are shown to the
 * subscriber with the days the account stays active; OK returns to the login screen.
 */
public class RegisterActivity extends Activity {

    /**
     * The same flag goes into the request and to the parser, so both work from the same choice.
     * String.valueOf sends it as "0".
     */
    private static final byte SEND_SMS = 0;

    private Dialogs dialogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // This is created before the listener is set, so register and onDestroy always have it.
        dialogs = new Dialogs(this);
        findViewById(R.id.buttonCreateAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes whichever dialog is open, so that it does not outlive the activity's window.
        dialogs.dismissDialog();
        super.onDestroy();
    }

    private void register() {
        // Showing this closes any message dialog left from an earlier attempt, because Dialogs
        // keeps only one open.
        dialogs.showWaitDialog(R.string.registrationInProgress);
        new AsyncGetJsonInputStreamParse<String, Void, OnRegisterResponseEvent>(getApplicationContext()) {
            @Override
            protected Map<String, String> buildGetRequestParams() {
                Map<String, String> nameValuePairs = clientParams();
                nameValuePairs.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
                nameValuePairs.put(context.getString(R.string.deviceIdParamName),
                        DeviceIdGenerator.getDeviceId(context, AppVariables.getAppSharedPreferences(context)));
                nameValuePairs.put(context.getString(R.string.sendSmsParamName), String.valueOf(SEND_SMS));
                return nameValuePairs;
            }

            @Override
            protected OnRegisterResponseEvent parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
                return TvMiddlewareRequestParser.accountRegisterResultParse(inputStream, SEND_SMS);
            }

            @Override
            protected void onPostExecute(OnRegisterResponseEvent event) {
                // A finishing screen ignores the result. Its open dialog is closed in onDestroy.
                if (!isFinishing()) {
                    onRegistered(event);
                }
            }
        }.execute(AppVariables.getAccountRegisterUrl());
    }

    private void onRegistered(OnRegisterResponseEvent event) {
        dialogs.dismissDialog();
        // A null event and any non-zero error code get the same message. Nothing is saved in that
        // case, so the old login stays.
        if (event == null || event.getErrorCode() != 0) {
            dialogs.showMessageDialog(getString(R.string.alert), getString(R.string.registrationFailed), null);
            return;
        }
        // Saved before the dialog opens, so the new credentials are kept even if the subscriber
        // leaves without tapping OK.
        AppUtils.updateLogin(this, event.getAbonement());
        AppUtils.savePassword(this, event.getPassword());
        // The format arguments go in this order: login, password, then the days of automatic
        // activation.
        dialogs.showMessageDialog(getString(R.string.registrationDoneTitle),
                getString(R.string.registrationDoneMessage, event.getAbonement(), event.getPassword(),
                        AppVariables.getSignUpAutoActivationDaysPeriod()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }
}
