/*
 * Robolectric tests of the channel categories grid on the main screen, built on the grid, tapTile
 * and waitForTiles helpers from MainScreenTvTest. Each test signs in, waits for the five category
 * tiles, and either opens a category or checks what the grid adapter returns. signInAndOpenNews
 * takes the app to the four channels of the News tile, and column reads one value from an adapter
 * item's Cursor.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenTvTest.grid;
import static ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenTvTest.tapTile;
import static ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenTvTest.waitForTiles;

@RunWith(RobolectricTestRunner.class)
public class ProgramCategoriesPresenterTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void loadingShowsTheSpinnerAndAnEmptyCategoryItsMessage() throws Exception {
        final MainScreenActivity activity = TestSupport.signIn("demo", "demo123");
        waitForTiles(activity, 5);
        // Tile 4 is the Sport category; right after the tap the label has changed but no data is
        // in yet, so the spinner shows and the grid has no adapter.
        tapTile(activity, 4);
        assertEquals("SPORT", ((TextView) activity.findViewById(R.id.categoryLabel)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner).getVisibility());
        assertNull(grid(activity).getAdapter());

        final TextView empty = (TextView) activity.findViewById(android.R.id.empty);
        // Waits for the empty view's text rather than its visibility, because that text appears
        // only once the category's channel list has loaded with no rows.
        TestSupport.waitUntil("empty category message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.categoryIsEmpty).contentEquals(empty.getText());
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void aNewSessionStartsFromTheCategories() throws Exception {
        MainScreenActivity activity = signInAndOpenNews();

        // A second sign-in starts a new activity; its label must read CATEGORIES even though the
        // last session ended on the News channels.
        activity = TestSupport.signIn("demo", "demo123");
        waitForTiles(activity, 5);
        assertEquals("CATEGORIES", ((TextView) activity.findViewById(R.id.categoryLabel)).getText().toString());
    }

    /**
     * Back from a category's channels shows the categories once their list is loaded again.
     */
    @Test
    public void reloadedCategoriesReplaceTheChannels() throws Exception {
        MainScreenActivity activity = signInAndOpenNews();
        // Switches back to the category view first, then asks for the category list again; the
        // grid must go back to the five category tiles.
        BusProvider.postDefault(new DisplayCategoriesEvent());
        BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
        waitForTiles(activity, 5);
    }

    @Test
    public void adaptersGiveAFreshRowCursorPerItemId() throws Exception {
        MainScreenActivity activity = TestSupport.signIn("demo", "demo123");
        waitForTiles(activity, 5);
        ListAdapter cards = grid(activity).getAdapter();
        // the ids are the category ids, "display all" first
        assertEquals(-1, cards.getItemId(0));
        assertEquals(4, cards.getItemId(4));
        assertEquals("Sport", column(cards.getItem(4), "name"));
        assertEquals("4", column(cards.getItem(4), "categoryId"));

        tapTile(activity, 1);
        waitForTiles(activity, 4);
        ListAdapter channels = grid(activity).getAdapter();
        // For channels the item id is the cursor's _id value, and channel item 3 carries channel
        // id 6.
        assertEquals(String.valueOf(channels.getItemId(3)), column(channels.getItem(3), "_id"));
        assertEquals("6", column(channels.getItem(3), "channelId"));
    }

    /**
     * Signs in and opens the "News" category, whose four channels are then shown.
     */
    private static MainScreenActivity signInAndOpenNews() throws Exception {
        // Five tiles are "display all" and four categories; tile 1 is News, which has four
        // channels.
        MainScreenActivity activity = TestSupport.signIn("demo", "demo123");
        waitForTiles(activity, 5);
        tapTile(activity, 1);
        waitForTiles(activity, 4);
        return activity;
    }

    /**
     * Reads the item's cursor and closes it, as the screens do.
     */
    private static String column(Object item, String name) {
        Cursor row = (Cursor) item;
        // A new Cursor sits before its first row, so it must be moved there before a column is
        // read.
        row.moveToFirst();
        String value = row.getString(row.getColumnIndex(name));
        // Each getItem call gives its own cursor, so closing it here leaves the adapter still
        // usable for the next read.
        row.close();
        return value;
    }
}
