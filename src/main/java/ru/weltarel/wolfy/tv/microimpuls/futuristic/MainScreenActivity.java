/*
 * Runs the signed-in main screen. onCreate shows each navigation button only when its portal
 * setting is 1. On a fresh start it either asks which client to use or goes straight to
 * startContent, which loads the channel list in the background and shows the first visible screen.
 * showScreen swaps top-level screens and clears the back stack, while playChannel stacks
 * ChannelFragment on top. Bus events, received only while the screen is started, start playback
 * behind an optional PIN check, toggle the navigation bar for fullscreen, and handle the exit and
 * logout requests. There is a single dialog field, and each new dialog closes the previous one
 * first.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import im.micro.dimm.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.CategoriesViewEnteredChannelsModeEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayExitDialogRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.SendChannelIdEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ChannelFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.UserInfoViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.VideoLibraryFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;

/**
 * The screen a subscriber reaches after signing in: a navigation bar with the TV categories,
 * search, video library and account screens that the portal settings allow, and the content
 * area that shows one of them, or the channel screen on top of them.
 */
public class MainScreenActivity extends FragmentActivity {

    /**
     * One hour. Once it passes, a parental-controlled channel asks for the PIN again.
     */
    private static final long PARENT_PASSWORD_VALID_MILLIS = TimeUnit.HOURS.toMillis(1L);

    /**
     * Receives this activity's start, resume, pause and stop calls. Pause and stop are forwarded
     * before the super calls.
     */
    private final ActivityTvHelper activityTvHelper = new ActivityTvHelper();
    /**
     * Hidden by GoFullscreenEvent. It is shown again by OutFullscreenEvent, or by a back press
     * outside the categories screen.
     */
    private View navigationBar;
    /**
     * Set while the categories screen shows the channels of one category, so back returns to the
     * categories instead of asking to leave.
     */
    private boolean inChannelsMode;
    /**
     * The dialog on screen, if any. Each method that opens one calls dismissDialog first, so an
     * older dialog never stays behind.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);
        navigationBar = findViewById(R.id.navigationBar);

        // The visibility set here is also what startContent later reads to pick the first screen.
        setUpNavigation(R.id.navigationCategories, AppVariables.PORTAL_SETTINGS_SHOW_CATEGORIZED_TV);
        setUpNavigation(R.id.navigationSearch, AppVariables.PORTAL_SETTINGS_SHOW_TVCHANNEL);
        setUpNavigation(R.id.navigationVideoLibrary, AppVariables.PORTAL_SETTINGS_SHOW_VIDEOCATALOG);
        setUpNavigation(R.id.navigationAccount, AppVariables.PORTAL_SETTINGS_SHOW_INFO);

        // Only on a fresh start. After recreation the fragment manager restores the content, and
        // the client is not asked for again.
        if (savedInstanceState == null) {
            String[] clientNames = getIntent().getStringArrayExtra(AppVariables.EXTRA_KEY_CHILD_CLIENTS_LIST_NAMES);
            int[] clientIds = getIntent().getIntArrayExtra(AppVariables.EXTRA_KEY_CHILD_CLIENTS_LIST_IDS);
            // Both arrays must be present. The chosen name's position indexes the id array, so the
            // two are read in step.
            if (clientNames != null && clientIds != null && clientNames.length > 0) {
                chooseClient(clientNames, clientIds);
            } else {
                startContent();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The @Subscribe handlers below are called only between this registration and the
        // unregistration in onStop.
        BusProvider.register(this);
        activityTvHelper.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityTvHelper.onActivityResume();
    }

    @Override
    protected void onPause() {
        activityTvHelper.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        activityTvHelper.onActivityStop();
        BusProvider.unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes any open dialog so it does not outlive the activity.
        dismissDialog();
        super.onDestroy();
    }

    /**
     * Back on the categories screen tells its presenter, which leaves a category or asks to exit;
     * after leaving a category the screen is shown again so it draws the categories.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainScreenContent);
        if (current instanceof ProgramCategoriesViewFragment) {
            BusProvider.postDefault(new DisplayCategoriesEvent());
            // The flag was set by CategoriesViewEnteredChannelsModeEvent. showScreen clears it
            // again, so the next back press only posts the event.
            if (inChannelsMode) {
                showScreen(new ProgramCategoriesViewFragment());
            }
        } else {
            // Pops the channel screen when it is on the back stack. With an empty stack, the
            // activity finishes.
            super.onBackPressed();
            // Only the channel screen hides the navigation (fullscreen player); the screen under
            // it shows the navigation again.
            navigationBar.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestStartPlayerAndUpdateNavigation event) {
        // A parentControl of 1 marks a protected channel. The PIN is asked for only when none was
        // entered within the last hour.
        if (event.getParentControl() == 1 && isParentPasswordExpired()) {
            requestParentPassword(event.getChannelId());
        } else {
            playChannel(event.getChannelId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DisplayExitDialogRequestEvent event) {
        dismissDialog();
        dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.exitQuestion)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CategoriesViewEnteredChannelsModeEvent event) {
        inChannelsMode = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GoFullscreenEvent event) {
        navigationBar.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OutFullscreenEvent event) {
        navigationBar.setVisibility(View.VISIBLE);
    }

    /**
     * The password is already cleared; the middleware is told, and the login screen then waits
     * for the subscriber instead of signing in again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLogoutEvent event) {
        // The reply is parsed as TRUE whatever the middleware answers. The request runs in the
        // background and is not awaited, so the flag and the login screen follow at once.
        new SessionRequest(getApplicationContext()) {
            @Override
            protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) {
                return Boolean.TRUE;
            }
        }.execute(AppVariables.getLogoutUrl());
        AppVariables.setLogoutCalledFlag(true);
        startActivity(new Intent(this, LoginViewActivity.class));
        finish();
    }

    /**
     * buttonId is final because the click listener captures it to build the screen.
     */
    private void setUpNavigation(final int buttonId, String portalSettingKey) {
        View button = findViewById(buttonId);
        button.setVisibility(isAllowed(portalSettingKey) ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds a new screen and drops the current one, even when the same
                // button is pressed again.
                showScreen(createScreen(buttonId));
            }
        });
    }

    private static boolean isAllowed(String portalSettingKey) {
        Bundle portalSettings = AppVariables.getPortalSettings();
        // Missing portal settings, a missing key, or any value other than 1 hide the button.
        return portalSettings != null && portalSettings.getInt(portalSettingKey, 0) == 1;
    }

    /**
     * Any id other than the three checked, the categories button included, gives the categories
     * screen.
     */
    private static Fragment createScreen(int buttonId) {
        if (buttonId == R.id.navigationSearch) {
            return new SearchViewFragment();
        } else if (buttonId == R.id.navigationVideoLibrary) {
            return new VideoLibraryFragment();
        } else if (buttonId == R.id.navigationAccount) {
            return new UserInfoViewFragment();
        }
        return new ProgramCategoriesViewFragment();
    }

    /**
     * Replaces whatever the content area shows, the channel screen included.
     */
    private void showScreen(Fragment screen) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping inclusively with a null name empties the whole back stack, such as a
        // ChannelFragment added by playChannel. Back from the new screen therefore never returns
        // to a channel.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.mainScreenContent, screen).commit();
        // A freshly shown screen never starts inside a category.
        inChannelsMode = false;
    }

    /**
     * Loads the full channel list, which the channel, program and archive screens read, and shows
     * the first screen the portal settings allow.
     */
    private void startContent() {
        // The request is fired and not awaited, so the first screen appears before the channel
        // list has arrived.
        new SessionRequest(getApplicationContext()) {
            @Override
            protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
                return TvMiddlewareRequestParser.channelsListParseNewJackson(context, inputStream);
            }
        }.execute(AppVariables.getChannelsListUrl());

        // The array order decides the first screen: categories, then search, video library and
        // account. If the portal allows none of them, the content area stays empty while the list
        // still loads.
        int[] buttonIds = {R.id.navigationCategories, R.id.navigationSearch, R.id.navigationVideoLibrary, R.id.navigationAccount};
        for (int buttonId : buttonIds) {
            if (findViewById(buttonId).getVisibility() == View.VISIBLE) {
                showScreen(createScreen(buttonId));
                return;
            }
        }
    }

    /**
     * The operator serves several clients: the one chosen is the client id every later request
     * sends.
     */
    private void chooseClient(final String[] clientNames, final int[] clientIds) {
        dismissDialog();
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.chooseClient)
                .setCancelable(false)
                .setItems(clientNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the position of the tapped name. The id at that same position
                        // is kept as text, both in memory and in preferences.
                        String clientId = String.valueOf(clientIds[which]);
                        AppVariables.setClientId(clientId);
                        AppUtils.setClientIdPrefs(MainScreenActivity.this, clientId);
                        // Content starts only after a choice. The dialog cannot be cancelled, so
                        // one client must be picked.
                        startContent();
                    }
                })
                .show();
    }

    private void playChannel(int channelId) {
        // Posted sticky so that ChannelFragment, which is created after this post, still receives
        // the channel id when it subscribes.
        BusProvider.postSticky(new SendChannelIdEvent(channelId));
        // Unlike showScreen, this adds the channel to the back stack, so a back press returns to
        // the screen underneath.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainScreenContent, new ChannelFragment())
                .addToBackStack(null)
                .commit();
    }

    private boolean isParentPasswordExpired() {
        // -1 means no PIN has been entered yet.
        long enteredTime = AppVariables.getAppSharedPreferences(this).getLong(AppVariables.PREFERENCE_PARENT_PASSWORD_ENTERED_TIME, -1L);
        // abs also expires the PIN when the clock moves backwards. If the PIN was entered at time
        // T and the clock now reads T minus 2 h, the 2 h difference exceeds the 1 h limit.
        return enteredTime == -1L || Math.abs(System.currentTimeMillis() - enteredTime) > PARENT_PASSWORD_VALID_MILLIS;
    }

    /**
     * A correct PIN opens parental-controlled channels for an hour; a wrong one plays nothing.
     */
    private void requestParentPassword(final int channelId) {
        dismissDialog();
        View pinLayout = LayoutInflater.from(this).inflate(R.layout.dialog_parent_pin, null);
        final EditText pinField = (EditText) pinLayout.findViewById(R.id.editTextPin);
        dialog = new AlertDialog.Builder(this).setView(pinLayout).show();
        // The window can be null. A transparent window background leaves only the inflated layout
        // visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        pinLayout.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        pinLayout.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the check, so a wrong PIN closes it too, and the
                // channel must be chosen again.
                dismissDialog();
                if (pinField.getText().toString().equals(AppVariables.getParentCode())) {
                    AppVariables.getAppSharedPreferences(MainScreenActivity.this).edit()
                            .putLong(AppVariables.PREFERENCE_PARENT_PASSWORD_ENTERED_TIME, System.currentTimeMillis())
                            .apply();
                    playChannel(channelId);
                } else {
                    Toast.makeText(MainScreenActivity.this, R.string.codeIncorrect, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even when the dialog was no longer showing, so a stale reference is
        // never dismissed later.
        dialog = null;
    }

    /**
     * A request of the signed-in session: auth key, client id and device.
     */
    private abstract static class SessionRequest extends AsyncGetJsonInputStreamParse<String, Void, Boolean> {

        /**
         * Subclasses supply only the response parsing. The URL is passed as the execute argument.
         */
        SessionRequest(Context context) {
            super(context);
        }

        @Override
        protected Map<String, String> buildGetRequestParams() {
            return sessionParams();
        }
    }
}
