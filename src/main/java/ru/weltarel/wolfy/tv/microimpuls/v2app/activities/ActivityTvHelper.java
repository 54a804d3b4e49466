package ru.weltarel.wolfy.tv.microimpuls.v2app.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.greenrobot.eventbus.Subscribe;


import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

/**
 * Kept in step with an activity's lifecycle: marks the app visible while the activity is resumed
 * and, while it is started and a subscriber is signed in, asks the middleware for the account
 * status at once and then every ACCOUNT_CHECK_PERIOD_MILLISECONDS. The answer is posted as an
 * AccountStatusReceivedEvent; an operator message in it is stored by the parser and shown here
 * once, in a dialog on the activity, then deleted.
 */
public class ActivityTvHelper {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable accountCheck = new Runnable() {
        @Override
        public void run() {
            requestAccountStatus();
            handler.postDelayed(this, AppVariables.ACCOUNT_CHECK_PERIOD_MILLISECONDS);
        }
    };
    @Nullable
    private Activity activity;
    private Dialogs dialogs;

    public void onActivityStart(Activity activity) {
        this.activity = activity;
        this.dialogs = new Dialogs(activity);
        BusProvider.registerIfNotExists(this);
        handler.removeCallbacks(accountCheck);
        accountCheck.run();
    }

    public void onActivityResume() {
        AppVariables.activityResumed();
        // The login screen unregisters this helper on every pause.
        BusProvider.registerIfNotExists(this);
    }

    public void onActivityPause() {
        AppVariables.activityPaused();
    }

    public void onActivityStop() {
        handler.removeCallbacks(accountCheck);
        BusProvider.unregister(this);
        activity = null;
    }

    private void requestAccountStatus() {
        if (activity == null || TextUtils.isEmpty(AppVariables.getAuthKey())) {
            return;
        }
        new AsyncGetJsonInputStreamParse<String, Void, AccountStatusReceivedEvent>(activity.getApplicationContext()) {
            @Override
            protected Map<String, String> buildGetRequestParams() {
                return sessionParams();
            }

            @Override
            protected AccountStatusReceivedEvent parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
                return TvMiddlewareRequestParser.accountStatusResultParseJackson(inputStream);
            }

            @Override
            protected void onPostExecute(AccountStatusReceivedEvent event) {
                if (event != null) {
                    BusProvider.postDefault(event);
                }
            }
        }.execute(AppVariables.getAccountStatusUrl());
    }

    /**
     * Shows the oldest stored message, whether or not this answer brought it: one missed while
     * the activity was paused shows with the next answer.
     */
    @Subscribe
    public void onEvent(AccountStatusReceivedEvent event) {
        DBHelper dbHelper = DBHelper.getInstance();
        if (activity == null || dbHelper == null) {
            return;
        }
        String[] message = dbHelper.getOldestPopUpMessage();
        if (message[0] != null) {
            dbHelper.deleteOldestPopUpMessage();
            dialogs.showMessageDialog(message[1], message[0], null);
        }
    }
}
