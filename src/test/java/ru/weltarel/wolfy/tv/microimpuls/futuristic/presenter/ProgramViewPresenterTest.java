/*
 * Robolectric tests of a channel's program list and its info screen. openChannel signs in, waits
 * until the channels are in the database, then posts RequestStartPlayerAndUpdateNavigation to open
 * one channel; waitForPrograms then waits for program rows. The tests check the info screen a row
 * opens, the per-day requests, headers and cache recorded by MiddlewareStandIn, and the error row
 * and retry dialog shown while the server is stopped and restarted. populateItems is called before
 * the list is read so that its children match the adapter.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.ClientData;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ProgramInfoActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgramViewPresenterTest {

    /**
     * Used to read the PROGRAMS requests and to stop the server in the connection test.
     */
    private MiddlewareStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStart();
    }

    @Test
    public void programOfChannelOpensItsInfoScreen() throws Exception {
        MainScreenActivity activity = openChannel(1);
        ListView list = waitForPrograms(activity);
        View row = list.getChildAt(0);
        String name = text(row, R.id.programRowName);
        String time = text(row, R.id.programRowTime);

        // The click starts ProgramInfoActivity through an intent; building that activity from the
        // captured intent shows the screen the tap would open.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ProgramInfoActivity info = Robolectric.buildActivity(ProgramInfoActivity.class, intent).setup().get();

        assertEquals(name, text(info.getWindow().getDecorView(), R.id.programInfoName));
        // Contains rather than equals, because the info screen's time text includes the row's time
        // along with other text.
        assertTrue(text(info.getWindow().getDecorView(), R.id.programInfoTime).contains(time));
        assertEquals(descriptionOf(name), text(info.getWindow().getDecorView(), R.id.programInfoDescription));
        assertEquals("City News", text(info.getWindow().getDecorView(), R.id.channelNameTextViewCh));
    }

    @Test
    public void programsAreGroupedByDayAndCachedPerDay() throws Exception {
        // Read before the screen loads so the count check below can be skipped if the hour changes
        // during the test.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        MainScreenActivity activity = openChannel(2);
        ListView list = waitForPrograms(activity);
        StickyListHeadersAdapter adapter = ((StickyListHeadersListView) activity.findViewById(R.id.listViewPrograms)).getAdapter();

        // One request per local day, from midnight to midnight.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        List<Map<String, String>> requests = standIn.requests(MiddlewareStandIn.PROGRAMS);
        assertEquals(2, requests.size());
        for (int day = 0; day < 2; day++) {
            // Request times are seconds since the epoch; the loop moves midnight by one day each
            // time, so day 0 ends at the same value day 1 starts from.
            assertEquals(String.valueOf(midnight.getTimeInMillis() / 1000), requests.get(day).get("time_from"));
            midnight.add(Calendar.DATE, 1);
            assertEquals(String.valueOf(midnight.getTimeInMillis() / 1000), requests.get(day).get("time_to"));
        }

        // The running program first and marked, the rest of today, then tomorrow's 24 hours.
        if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
            // One row per hour from the running one to midnight, plus 24 for tomorrow: at 15
            // o'clock that gives 24 - 15 + 24 = 33 rows.
            assertEquals(24 - hour + 24, adapter.getCount());
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.programRowNow).getVisibility());
            assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.programRowNow).getVisibility());
        }
        // Index of tomorrow's first row, since tomorrow takes the last 24 rows; all rows before it
        // share one header id and all after share another.
        int tomorrow = adapter.getCount() - 24;
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(tomorrow - 1));
        assertTrue(adapter.getHeaderId(tomorrow - 1) != adapter.getHeaderId(tomorrow));
        assertEquals(adapter.getHeaderId(tomorrow), adapter.getHeaderId(adapter.getCount() - 1));
        Calendar day = Calendar.getInstance();
        // Each day's header text ends with that day's date in dd.MM.yyyy form.
        assertTrue(dayHeader(adapter, 0).endsWith(new SimpleDateFormat("dd.MM.yyyy").format(day.getTime())));
        day.add(Calendar.DATE, 1);
        assertTrue(dayHeader(adapter, tomorrow).endsWith(new SimpleDateFormat("dd.MM.yyyy").format(day.getTime())));

        // Both days are found in the cache by channel and date: a new channel screen of the
        // same channel asks for nothing.
        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(0, 2, null, null));
        waitForPrograms(activity);
        // Still two requests: both days come from the cache for channel 2, so reopening the
        // channel asks the server for nothing.
        assertEquals(2, standIn.requests(MiddlewareStandIn.PROGRAMS).size());
    }

    /**
     * An unreachable server gives the error row and a dialog whose retry asks again.
     */
    @Test
    public void unreachableServerShowsConnectionErrorAndRetries() throws Exception {
        MainScreenActivity activity = TestSupport.signIn("demo", "demo123");
        waitForChannels();
        // Stops the server after the channels are loaded, so only the program request fails.
        standIn.stop();
        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(0, 1, null, null));
        final ListView list = programList(activity);
        final String error = activity.getString(R.string.connectionEstablishingError);
        TestSupport.waitUntil("the error row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(list).populateItems();
                // A failed load leaves one row whose text1 view holds the connection error, in
                // place of program rows.
                return list.getChildCount() == 1 && error.equals(((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noConnection), shadowOf(dialog).getMessage().toString());

        // Starts a new MiddlewareStandIn on the port of the app's configured API URL, so the retry
        // reaches it without any change to the app.
        final MiddlewareStandIn restarted = MiddlewareStandIn.start(new URL(ClientData.getClientApiUrl()).getPort());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the request again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !restarted.requests(MiddlewareStandIn.PROGRAMS).isEmpty();
            }
        });
        // The retried request asks again for channel 1, the channel that failed.
        assertEquals("1", restarted.requests(MiddlewareStandIn.PROGRAMS).get(0).get("channel_id"));
    }

    private static MainScreenActivity openChannel(int channelId) throws Exception {
        MainScreenActivity activity = TestSupport.signIn("demo", "demo123");
        waitForChannels();
        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(0, channelId, null, null));
        return activity;
    }

    private static void waitForChannels() throws Exception {
        TestSupport.waitUntil("the channel list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Channels are in the local database only after the channel list has loaded, and
                // opening a channel needs them there.
                return DBHelper.getInstance().getChannelsCount() > 0;
            }
        });
    }

    private static ListView programList(final MainScreenActivity activity) throws Exception {
        TestSupport.waitUntil("the channel screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.listViewPrograms) != null;
            }
        });
        // StickyListHeadersListView wraps a plain ListView; the tests click and count on that
        // wrapped list.
        return ((StickyListHeadersListView) activity.findViewById(R.id.listViewPrograms)).getWrappedList();
    }

    private static ListView waitForPrograms(MainScreenActivity activity) throws Exception {
        final ListView list = programList(activity);
        TestSupport.waitUntil("the program list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(list).populateItems();
                // More than one child whose first has a program name view tells program rows apart
                // from the single error row.
                return list.getChildCount() > 1 && list.getChildAt(0).findViewById(R.id.programRowName) != null;
            }
        });
        return list;
    }

    private static String dayHeader(StickyListHeadersAdapter adapter, int position) {
        // Builds the header view for a position with no view to reuse and no parent, and reads its
        // text.
        return ((TextView) adapter.getHeaderView(position, null, null)).getText().toString();
    }

    private static String descriptionOf(String name) {
        // Program names at even indexes, each followed by its description; a name not listed gives
        // null.
        String[] programs = {"Morning Headlines", "The city's news, traffic and weather.",
                "Business Hour", "Markets, companies and the economy.",
                "City Talk", "Guests discuss the week in the city."};
        for (int i = 0; i < programs.length; i += 2) {
            if (programs[i].equals(name)) {
                return programs[i + 1];
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
