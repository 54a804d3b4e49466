/*
 * Drives MainScreenActivity after TestSupport.signIn. Its categories grid is read by asking the
 * adapter for tile views and tapped with performItemClick. A category opens a channel grid, and a
 * channel opens a ChannelFragment in mainScreenContent that plays with overlay controls. Helpers
 * poll through TestSupport.waitUntil for tile counts, an adapter, the play button's icon and the
 * statistics pushes MiddlewareStandIn records, because loading and playback finish off the test
 * thread. Channel switches are also driven directly by posting
 * RequestStartPlayerAndUpdateNavigation on BusProvider's default bus.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ChannelFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4 and J5 as a subscriber runs them from the main screen: categories, a category's channels,
 * back, exit; a channel from the grid plays, with its controls; the parental PIN; a stream server
 * that does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTvTest {

    /**
     * Replaced before each test, so its request lists start empty.
     */
    private MiddlewareStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStart();
    }

    @Test
    public void categoriesThenChannelsThenBackAndExitQuestion() throws Exception {
        MainScreenActivity activity = TestSupport.signIn("demo", "demo123");
        // The categories screen has five tiles: "All channels" first, "News" at position 1.
        waitForTiles(activity, 5);
        assertEquals("All channels", tileText(activity, 0, R.id.categoryCardName));
        assertEquals("News", tileText(activity, 1, R.id.categoryCardName));

        // Seconds taken before the tap and after the tile is built bracket the moment its progress
        // was computed.
        long before = System.currentTimeMillis() / 1000;
        tapTile(activity, 1);
        waitForTiles(activity, 4);
        // The category label shows the name in capitals, "NEWS", while the tile reads "News".
        assertEquals("NEWS", ((TextView) activity.findViewById(R.id.categoryLabel)).getText().toString());
        View tile = tile(activity, 0);
        long after = System.currentTimeMillis() / 1000;
        assertEquals("City News", ((TextView) tile.findViewById(R.id.channelTileName)).getText().toString());
        assertFalse(((TextView) tile.findViewById(R.id.channelTileProgram)).getText().toString().isEmpty());
        // the stand-in's programs last an hour from the full hour (a load across it is not checked)
        int progress = ((ProgressBar) tile.findViewById(R.id.channelTileProgress)).getProgress();
        // Progress is the percent of the hour gone: seconds into the hour divided by 36. If before
        // is 900 s and after is 936 s into the hour, progress must be 25 or 26.
        assertTrue(after / 3600 != before / 3600 || progress >= before % 3600 / 36 && progress <= after % 3600 / 36);

        // Back from the channel grid returns to the five categories without any showing dialog, so
        // only a second back asks to exit.
        activity.onBackPressed();
        waitForTiles(activity, 5);
        assertEquals("All channels", tileText(activity, 0, R.id.categoryCardName));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown == null || !shown.isShowing());
        // the lists loaded before serve the categories screen shown again
        assertEquals(1, standIn.requests(MiddlewareStandIn.PROGRAM_CATEGORIES).size());

        // On the categories screen, back asks the exit question, and its positive button finishes
        // the activity once the posted work runs.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exitQuestion), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.runFor(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelFromGridPlaysWithItsControls() throws Exception {
        final MainScreenActivity activity = TestSupport.signIn("demo", "demo123");
        // Category 1, channel 0 is City News.
        openChannel(activity, 1, 0);
        assertEquals("City News", ((TextView) activity.findViewById(R.id.channelNameTextViewCh)).getText().toString());
        // The pause icon means playback runs, and the preview and the player shadow are then
        // hidden.
        waitUntilPlayIcon(activity, R.drawable.ic_pause_circle);
        assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.playerShadow).getVisibility());
        // Exactly one statistics push, for channel_id "1", must arrive.
        TestSupport.waitUntil("statistics", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Map<String, String>> pushes = standIn.requests(MiddlewareStandIn.STATISTICS);
                return pushes.size() == 1 && "1".equals(pushes.get(0).get("channel_id"));
            }
        });

        // Each tap on the play button flips between paused (play icon) and playing (pause icon).
        activity.findViewById(R.id.player_overlay_play).performClick();
        waitUntilPlayIcon(activity, R.drawable.ic_play_circle);
        activity.findViewById(R.id.player_overlay_play).performClick();
        waitUntilPlayIcon(activity, R.drawable.ic_pause_circle);

        // The lock button toggles, and each state shows its text in the info line.
        activity.findViewById(R.id.lock_overlay_button).performClick();
        assertEquals(activity.getString(R.string.locked), infoText(activity));
        activity.findViewById(R.id.lock_overlay_button).performClick();
        assertEquals(activity.getString(R.string.unlocked), infoText(activity));

        // A double tap on the video hides the navigation bar, the size button then reports "16:9",
        // and a second double tap shows the navigation bar again.
        doubleTap(activity.findViewById(R.id.vlcContainer));
        assertEquals(View.GONE, activity.findViewById(R.id.navigationBar).getVisibility());
        activity.findViewById(R.id.player_overlay_size).performClick();
        assertEquals("16:9", infoText(activity));
        doubleTap(activity.findViewById(R.id.vlcContainer));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigationBar).getVisibility());

        // back from a fullscreen channel shows the navigation with the channels
        doubleTap(activity.findViewById(R.id.vlcContainer));
        // The double tap just before this made the player fullscreen again.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigationBar).getVisibility());
        assertFalse(channelShown(activity));
    }

    @Test
    public void parentalChannelAsksThePinOnceAnHour() throws Exception {
        MainScreenActivity activity = TestSupport.signIn("demo", "demo123");
        // Category 2 holds two channels, the first being the parental Night Cinema.
        tapTile(activity, 2);
        waitForTiles(activity, 2);
        assertEquals("Night Cinema", tileText(activity, 0, R.id.channelTileName));

        // A wrong PIN gives the codeIncorrect toast and leaves the channel closed.
        enterPin(activity, "0000");
        assertEquals(activity.getString(R.string.codeIncorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(channelShown(activity));

        // The PIN 1234 opens the channel and it starts playing.
        enterPin(activity, "1234");
        assertTrue(channelShown(activity));
        waitUntilPlayIcon(activity, R.drawable.ic_pause_circle);

        activity.onBackPressed();
        waitForTiles(activity, 2);
        // The dialog latest before reopening the channel is kept; if it is still the latest
        // afterwards, no new PIN dialog was shown.
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        tapTile(activity, 0);
        TestSupport.runFor(100);
        assertSame(pinDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(channelShown(activity));
    }

    @Test
    public void unreachableStreamServerShowsItsToast() throws Exception {
        MainScreenActivity activity = TestSupport.signIn("demo", "demo123");
        // Channel 3 of category 1 points at a stream server that does not answer; the player
        // shadow must stay visible.
        openChannel(activity, 1, 3);
        final String message = activity.getString(R.string.checkStreamUrlReachableFailed);
        TestSupport.waitUntil("toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerShadow).getVisibility());
    }

    /**
     * A channel with no row in the lists opens without a name or archive; the channel screen
     * shown again after another one reports the channel it then plays.
     */
    @Test
    public void channelWithoutRowOpensAndScreenShownAgainReportsItsChannel() throws Exception {
        MainScreenActivity activity = TestSupport.signIn("demo", "demo123");
        waitForTiles(activity, 5);
        // Channel 99 has no row in the lists; a fixed 500 ms lets it open before the fragment and
        // archive button are checked.
        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(0, 99, null, null));
        TestSupport.runFor(500);
        assertTrue(channelShown(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.archiveButton).getVisibility());
        activity.onBackPressed();

        // Channels 1 and 2 are opened one after another, each waiting for its own push anywhere in
        // the list.
        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(0, 1, null, null));
        waitForPush("1", 0);
        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(0, 2, null, null));
        waitForPush("2", 0);
        // After back returns to the earlier channel screen, now named World Report, a push for "2"
        // must arrive beyond the ones counted here.
        int pushed = standIn.requests(MiddlewareStandIn.STATISTICS).size();
        activity.onBackPressed();
        assertEquals("World Report", ((TextView) activity.findViewById(R.id.channelNameTextViewCh)).getText().toString());
        waitForPush("2", pushed);
    }

    /**
     * Waits for a statistics push of the channel after the first pushes already counted.
     */
    private void waitForPush(final String channelId, final int counted) throws Exception {
        TestSupport.waitUntil("statistics of channel " + channelId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Map<String, String>> pushes = standIn.requests(MiddlewareStandIn.STATISTICS);
                // Scanning starts at counted, so with counted = 3 only entries 3 onward can match.
                for (int i = counted; i < pushes.size(); i++) {
                    if (channelId.equals(pushes.get(i).get("channel_id"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void openChannel(MainScreenActivity activity, int category, int channel) throws Exception {
        // The category tap needs the five category tiles laid out first.
        waitForTiles(activity, 5);
        tapTile(activity, category);
        TestSupport.waitUntil("channels", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid(activity).getAdapter() != null;
            }
        });
        tapTile(activity, channel);
        // 100 ms lets the channel tap's work run before callers check the screen.
        TestSupport.runFor(100);
    }

    private static void enterPin(MainScreenActivity activity, String pin) throws Exception {
        // Tapping the first tile of the parental category opens the PIN dialog, which is then the
        // latest dialog.
        tapTile(activity, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextPin)).setText(pin);
        dialog.findViewById(R.id.button_yes).performClick();
        TestSupport.runFor(100);
    }

    private static boolean channelShown(MainScreenActivity activity) {
        // A channel counts as shown only while the fragment in mainScreenContent is a
        // ChannelFragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainScreenContent) instanceof ChannelFragment;
    }

    private static String infoText(MainScreenActivity activity) {
        return ((TextView) activity.findViewById(R.id.player_overlay_textinfo)).getText().toString();
    }

    private static void waitUntilPlayIcon(final MainScreenActivity activity, final int iconId) throws Exception {
        TestSupport.waitUntil("play button icon " + iconId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The icon is identified by the resource id its drawable was created from.
                ImageView button = (ImageView) activity.findViewById(R.id.player_overlay_play);
                return shadowOf(button.getDrawable()).getCreatedFromResId() == iconId;
            }
        });
    }

    /**
     * Two taps 100 ms apart, quicker than the gesture detector's double-tap timeout.
     */
    private static void doubleTap(View view) {
        // All four events share the down time t of their gesture, and their event times step 50
        // ms, 150 ms and 200 ms after it.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    public static GridView grid(MainScreenActivity activity) {
        return (GridView) activity.findViewById(R.id.categoriesGridView);
    }

    public static View tile(MainScreenActivity activity, int position) {
        // A fresh view is built from the adapter, so the text can be read without the grid having
        // laid out that position.
        return grid(activity).getAdapter().getView(position, null, grid(activity));
    }

    private static String tileText(MainScreenActivity activity, int position, int textId) {
        return ((TextView) tile(activity, position).findViewById(textId)).getText().toString();
    }

    /**
     * Taps the tile at the position as the grid shows it.
     */
    public static void tapTile(MainScreenActivity activity, int position) {
        GridView grid = grid(activity);
        // The clicked view is the grid's child at the same index.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    public static void waitForTiles(final MainScreenActivity activity, final int count) throws Exception {
        TestSupport.waitUntil(count + " tiles", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView grid = grid(activity);
                // The grid and its adapter may be missing while another screen or a load is in
                // progress, so both are checked before counting.
                return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == count;
            }
        });
    }
}
