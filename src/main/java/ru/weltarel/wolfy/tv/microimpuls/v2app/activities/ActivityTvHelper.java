package ru.weltarel.wolfy.tv.microimpuls.v2app.activities;

import android.app.Activity;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;

// SKELETON: to be written by the account status job.
public class ActivityTvHelper {

    public void onActivityStart(Activity activity) {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    @Subscribe
    public void onEvent(AccountStatusReceivedEvent event) {
    }
}
