/*
 * Robolectric tests of the channel search screen, opened in setUp after sign-in once the channels
 * are in the local database. search sets the SearchView query and submits it; the tests then read
 * the search label, the visibility of the result and history containers, and the channel names in
 * the result grid through channelNames. One test follows a found channel into playback and back;
 * another fills the history and searches again from it.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchPresenterTest {

    private MainScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        activity = TestSupport.signIn("demo", "demo123");
        // Search runs over the channels in the database, so the test waits until the channel list
        // has been stored.
        TestSupport.waitUntil("the channel list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DBHelper.getInstance().getChannelsCount() > 0;
            }
        });
        activity.findViewById(R.id.navigationSearch).performClick();
        // Gives the search screen time to replace the main content before the tests read its
        // views.
        TestSupport.runFor(100);
    }

    @Test
    public void foundChannelPlaysWhenTapped() throws Exception {
        search("news");
        assertEquals(activity.getString(R.string.searchViewSearchResultLabel), text(R.id.searchLabel));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelsListContainer).getVisibility());
        GridView grid = (GridView) activity.findViewById(R.id.categoriesGridView);
        // Only City News matches "news", so the grid holds one channel.
        assertEquals(list("City News"), channelNames(grid.getAdapter()));

        shadowOf(grid).performItemClick(0);
        TestSupport.waitUntil("playback", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView play = (ImageView) activity.findViewById(R.id.player_overlay_play);
                // The player overlay's play button shows the pause icon only while a channel is
                // playing.
                return play != null && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_circle;
            }
        });
        assertEquals("City News", text(R.id.channelNameTextViewCh));

        activity.onBackPressed();
        TestSupport.runFor(100);
        // Back from the player returns to the search screen with its search field shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchField).getVisibility());
    }

    /**
     * The current program of a channel finds it too; a query matching nothing says so and shows
     * the history again.
     */
    @Test
    public void currentProgramMatchesAndNoMatchIsShown() throws Exception {
        // Channel 2's current program name is read from the database and searched in lower case,
        // so the match does not rest on a channel name or on letter case.
        Cursor channel = DBHelper.getInstance().getChannelRowCursorByChannelId(2);
        channel.moveToFirst();
        String program = channel.getString(channel.getColumnIndex("programName"));
        channel.close();
        search(program.toLowerCase());
        assertEquals(list("World Report"), channelNames(((GridView) activity.findViewById(R.id.categoriesGridView)).getAdapter()));

        search("no such channel");
        assertEquals(activity.getString(R.string.searchViewSearchNoResultLabel), text(R.id.searchLabel));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyContainer).getVisibility());
        // With no match the history comes back into view and the result grid is hidden, not
        // removed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.channelsListContainer).getVisibility());
    }

    /**
     * Nothing is searched for the empty query the screen starts with; each query goes to the
     * history once, and tapping it searches again.
     */
    @Test
    public void historyKeepsQueriesAndSearchesAgain() throws Exception {
        ListView history = (ListView) activity.findViewById(R.id.listViewHistory);
        assertEquals(activity.getString(R.string.searchViewSearchLabel), text(R.id.searchLabel));
        // No search has been made yet, so the history holds no query.
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.channelsListContainer).getVisibility());

        search("news");
        search("cinema");
        // "news" is searched twice, yet the history below keeps it only once: three searches give
        // two entries.
        search("news");
        ((SearchView) activity.findViewById(R.id.searchField)).setQuery("", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyContainer).getVisibility());
        // Clears the query without submitting it, and lays out the history rows so they can be
        // counted and read.
        shadowOf(history).populateItems();
        assertEquals(2, history.getChildCount());
        assertEquals("cinema", ((TextView) history.getChildAt(1)).getText().toString());

        // Tapping the "cinema" entry runs that search again and shows its result in the grid.
        shadowOf(history).performItemClick(1);
        assertEquals(list("Night Cinema"), channelNames(((GridView) activity.findViewById(R.id.categoriesGridView)).getAdapter()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelsListContainer).getVisibility());
    }

    /**
     * The second argument of setQuery submits the query, as pressing search on the keyboard does.
     */
    private void search(String query) {
        ((SearchView) activity.findViewById(R.id.searchField)).setQuery(query, true);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> list(String name) {
        List<String> names = new ArrayList<>();
        names.add(name);
        return names;
    }

    private static List<String> channelNames(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is a Cursor that starts before its first row; it is moved there, read,
            // then closed.
            Cursor row = (Cursor) adapter.getItem(i);
            row.moveToFirst();
            names.add(row.getString(row.getColumnIndex("channelName")));
            row.close();
        }
        return names;
    }
}
