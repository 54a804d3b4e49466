package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;

/**
 * Base of the fragments that host a player: while the player is fullscreen the system bars are
 * hidden. The subclass registers itself on the bus, which brings these subscriptions with it.
 */
public abstract class FullscreenFragment extends Fragment {

    private static final int FULLSCREEN_UI_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Subscribe
    public void onEnterFullscreen(GoFullscreenEvent event) {
        setSystemBarsHidden(true);
    }

    @Subscribe
    public void onLeaveFullscreen(OutFullscreenEvent event) {
        setSystemBarsHidden(false);
    }

    private void setSystemBarsHidden(boolean hidden) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(hidden ? FULLSCREEN_UI_FLAGS : View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
