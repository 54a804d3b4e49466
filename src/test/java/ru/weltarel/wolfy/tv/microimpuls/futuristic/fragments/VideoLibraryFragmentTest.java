/*
 * Robolectric tests of the film library screen, which the app shows after sign-in and a tap on the
 * library navigation item. openLibrary waits until the fragment counts four genres and four
 * answered first pages, then returns the layout of genre headers and film rows. row finds a
 * genre's RecyclerView, and scrollToEnd scrolls it to its end to trigger paging. Each test checks
 * the rows and the request parameters that the MiddlewareStandIn returned by
 * TestSupport.freshStart records, or makes a request kind fail, and then reads toasts, the spinner
 * or the empty message.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoLibraryFragmentTest {

    /**
     * Records each request by kind and can be told to fail a kind; reset for every test in setUp.
     */
    private MiddlewareStandIn standIn;
    /**
     * Set only by openLibrary, so only tests that call it can pause and resume the activity
     * through this controller.
     */
    private ActivityController<MainScreenActivity> mainScreen;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStart();
    }

    @Test
    public void libraryShowsGenreRowsAndPagesAGenre() throws Exception {
        final LinearLayout rows = openLibrary();
        // Six children of genre headers and film rows; row expects each header TextView to be
        // followed directly by its RecyclerView.
        assertEquals(6, rows.getChildCount());
        assertEquals(View.GONE, rows.getRootView().findViewById(R.id.nullGenres).getVisibility());
        View card = row(rows, "Drama").getChildAt(0);
        assertEquals("Quiet Harbour", ((TextView) card.findViewById(R.id.movieTitle)).getText().toString());
        assertEquals("2018, Stand-in Studio, Drama", ((TextView) card.findViewById(R.id.filmInfo)).getText().toString());
        // Family has fewer films than one page, so its row holds them all: 4 items.
        assertEquals(4, row(rows, "Family").getAdapter().getItemCount());

        final RecyclerView comedy = row(rows, "Comedy");
        // A first page holds at most ten films, matching the limit of 10 sent in the page request
        // below.
        assertEquals(10, comedy.getAdapter().getItemCount());
        scrollToEnd(comedy);
        TestSupport.waitUntil("second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return comedy.getAdapter().getItemCount() == 13;
            }
        });
        // Index 4 is the fifth recorded VIDEOS request, because the four genres' first pages come
        // first; this one asks genre 2 (Comedy) for page 2.
        Map<String, String> request = standIn.requests(MiddlewareStandIn.VIDEOS).get(4);
        assertEquals("2", request.get("genre"));
        assertEquals("2", request.get("page"));
        assertEquals("10", request.get("limit"));
        // No toast has been shown yet, so the toast checked next can only come from the second
        // scroll.
        assertNull(ShadowToast.getLatestToast());
        scrollToEnd(comedy);
        assertEquals("All films are loaded", ShadowToast.getTextOfLatestToast());
        // The second scroll to the end makes no new request and only shows the toast, so the count
        // stays at five.
        assertEquals(5, standIn.requests(MiddlewareStandIn.VIDEOS).size());

        // Resuming keeps every film of the loaded genre.
        mainScreen.pause().resume();
        assertEquals(13, comedy.getAdapter().getItemCount());
    }

    @Test
    public void backFromAChannelShowsTheRowsAgain() throws Exception {
        openLibrary();
        final MainScreenActivity main = mainScreen.get();
        // Opens channel 1 in the main content area in place of the library, as the channel screen
        // check below confirms.
        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(0, 1, null, null));
        TestSupport.waitUntil("the channel screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.mainScreenContent) instanceof ChannelFragment;
            }
        });
        main.onBackPressed();
        TestSupport.waitUntil("the genre rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the library's six children to appear again rather than checking once,
                // because the fragment swap after back is not immediate.
                return ((LinearLayout) main.findViewById(R.id.videoLibraryRecyclerView)).getChildCount() == 6;
            }
        });
    }

    @Test
    public void emptyLibraryShowsTheEmptyMessage() throws Exception {
        // With no films the first genre page loads give nothing, so the library must show the
        // empty text and add no rows.
        standIn.clearFilms();
        final MainScreenActivity main = TestSupport.signIn("demo", "demo123");
        main.findViewById(R.id.navigationVideoLibrary).performClick();
        TestSupport.waitUntil("empty message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View empty = main.findViewById(R.id.nullGenres);
                return empty != null && empty.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("No films available", ((TextView) main.findViewById(R.id.nullGenres)).getText().toString());
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.videoLibraryRecyclerView)).getChildCount());
    }

    @Test
    public void failedGenreListStopsTheSpinner() throws Exception {
        // The genre list call fails, so no rows are built; the spinner must still be hidden and
        // the error toast shown.
        standIn.setFailing(MiddlewareStandIn.GENRES, true);
        final MainScreenActivity main = TestSupport.signIn("demo", "demo123");
        main.findViewById(R.id.navigationVideoLibrary).performClick();
        TestSupport.waitUntil("spinner gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object library = main.getSupportFragmentManager().findFragmentById(R.id.mainScreenContent);
                // The spinner field is read only once the content fragment is a
                // VideoLibraryFragment; any other fragment counts as not done yet.
                View spinner = library instanceof VideoLibraryFragment ? ((VideoLibraryFragment) library).spinner : null;
                return spinner != null && spinner.getVisibility() == View.GONE;
            }
        });
        assertEquals("Could not connect to the server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPageShowsTheErrorAndKeepsTheRow() throws Exception {
        final RecyclerView comedy = row(openLibrary(), "Comedy");
        standIn.setFailing(MiddlewareStandIn.VIDEOS, true);
        scrollToEnd(comedy);
        TestSupport.waitUntil("error toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("Could not connect to the server", ShadowToast.getTextOfLatestToast());
        // At least the ten films of the first page stay in the row after the failed page.
        assertTrue(comedy.getAdapter().getItemCount() >= 10);

        // The failed page is asked for again once the server answers.
        standIn.setFailing(MiddlewareStandIn.VIDEOS, false);
        // The row is already at its end, so another scroll to the right would not move it;
        // scrolling back to the start first makes the next scrollToEnd a real move.
        comedy.scrollBy(-100000, 0);
        scrollToEnd(comedy);
        TestSupport.waitUntil("second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return comedy.getAdapter().getItemCount() == 13;
            }
        });
        // Index 5 follows the four first pages and the failed attempt, and it asks for page 2
        // again, not page 3.
        assertEquals("2", standIn.requests(MiddlewareStandIn.VIDEOS).get(5).get("page"));
    }

    /** Signs in, taps "Films" and waits until every genre's first page has answered. */
    private LinearLayout openLibrary() throws Exception {
        mainScreen = TestSupport.signInController("demo", "demo123");
        final MainScreenActivity main = mainScreen.get();
        main.findViewById(R.id.navigationVideoLibrary).performClick();
        TestSupport.waitUntil("first pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object library = main.getSupportFragmentManager().findFragmentById(R.id.mainScreenContent);
                // countGenres is the number of genres listed and countContentGenres the number
                // whose first page has been answered; both must reach 4 before the rows are read.
                return library instanceof VideoLibraryFragment && ((VideoLibraryFragment) library).countGenres == 4
                        && ((VideoLibraryFragment) library).countContentGenres == 4;
            }
        });
        return main.findViewById(R.id.videoLibraryRecyclerView);
    }

    /** The film row under the genre's header. */
    private static RecyclerView row(LinearLayout rows, String genre) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            if (child instanceof TextView && genre.contentEquals(((TextView) child).getText())) {
                // The row is the child right after the matching header; for "Drama" at child i,
                // the RecyclerView is child i + 1.
                return (RecyclerView) rows.getChildAt(i + 1);
            }
        }
        // Fails the test when no header matches the genre name.
        throw new AssertionError("No row " + genre);
    }

    /** Drags the row to its end, as a user's swipe does. */
    private static void scrollToEnd(RecyclerView row) throws Exception {
        // 100000 pixels is more than any row is wide, so the row ends at its last item;
        // runFor(100) then gives the row's reaction to the scroll time to run.
        row.scrollBy(100000, 0);
        TestSupport.runFor(100);
    }
}
