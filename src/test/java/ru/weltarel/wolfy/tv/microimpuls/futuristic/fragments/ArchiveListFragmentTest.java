package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveInfoActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveListActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArchiveListFragmentTest {

    /**
     * Seconds in an hour; start offsets are computed in seconds, and multiplied by 1000 it buckets
     * millisecond clock readings into hours.
     */
    private static final long HOUR = 3600;

    private MiddlewareStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so request lists counted by index below hold only that test's
        // traffic.
        standIn = TestSupport.freshStart();
    }

    @Test
    public void archiveButtonLeadsToPlaybackOfARecordedProgram() throws Exception {
        final MainScreenActivity main = signIn();
        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(0, 1, null, null));
        // The button shows only after the posted event has been handled, so the click waits until
        // it is visible instead of assuming the bus delivers at once.
        TestSupport.waitUntil("the archive button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View button = main.findViewById(R.id.archiveButton);
                return button != null && button.getVisibility() == View.VISIBLE;
            }
        });
        main.findViewById(R.id.archiveButton).performClick();
        // Robolectric records started intents without launching them, so the archive activity is
        // built from the intent the click recorded.
        ArchiveListActivity archive = Robolectric.buildActivity(ArchiveListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals("City News", archive.getTitle().toString());
        List<String> rows = waitForArchive(archive);
        // Row 0 is always today's header, whatever the hour.
        assertEquals(header(0), rows.get(0));

        // The first recorded program, newest first under today or, just after midnight,
        // yesterday.
        int position = rows.get(1).startsWith("Program") ? 1 : 2;
        RecyclerView recyclerView = (RecyclerView) archive.findViewById(R.id.recyclerView);
        // A view holder exists only for an attached row, so the list scrolls there and runs 100 ms
        // for layout before findViewHolderForAdapterPosition can return it.
        recyclerView.scrollToPosition(position);
        TestSupport.runFor(100);
        recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ArchiveInfoActivity> controller = Robolectric.buildActivity(ArchiveInfoActivity.class, intent).setup();
        final ArchiveInfoActivity info = controller.get();
        // The info screen's title comes from the infoProgram extra of the intent the row click
        // started.
        assertEquals(intent.getStringExtra("infoProgram"), info.getTitle().toString());
        waitForPlaying(info);
        SeekBar seekBar = (SeekBar) info.findViewById(R.id.player_overlay_seekbar);
        assertEquals(View.VISIBLE, seekBar.getVisibility());

        // A seek to the middle asks for a URL starting there and plays it.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // Progress 30 * 60 * 1000 is 1,800,000 ms, so the request is expected to start 1800 s
        // after the program start.
        listener.onProgressChanged(seekBar, 30 * 60 * 1000, true);
        listener.onStopTrackingTouch(seekBar);
        waitForProgramUrls(1);
        Map<String, String> seek = standIn.requests(MiddlewareStandIn.PROGRAM_URL).get(0);
        long programId = intent.getIntExtra("programId", 0);
        assertEquals(String.valueOf(programId), seek.get("program_id"));
        // The test derives the program start in seconds as programId % 1000000 * 3600; for
        // example, a remainder of 480000 gives 1,728,000,000, and the expected start is
        // 1,728,001,800.
        assertEquals(String.valueOf(programId % 1000000 * HOUR + 30 * 60), seek.get("start"));
        waitForPlaying(info);

        // Once it has played on, a seek to the same time asks again. (The new stream is given a
        // second to open before the clock is moved on.)
        TestSupport.runFor(1000);
        // Idling the main looper 1.5 s moves the player's clock on, so a second seek to the same
        // 30-minute mark differs from the current position and must issue a new request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        listener.onStartTrackingTouch(seekBar);
        listener.onProgressChanged(seekBar, 30 * 60 * 1000, true);
        listener.onStopTrackingTouch(seekBar);
        waitForProgramUrls(2);
        waitForPlaying(info);

        // Paused and resumed, it plays on from where it was paused.
        TestSupport.runFor(1000);
        // Another 2.5 s of looper time passes before the lifecycle cycle, and the resume request
        // is expected 2 whole seconds past the 1800 s seek point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Pausing, stopping, starting and resuming stands for leaving the screen and returning; a
        // third PROGRAM_URL request is expected, starting where playback stood.
        controller.pause().stop().start().resume();
        waitForProgramUrls(3);
        long start = Long.parseLong(standIn.requests(MiddlewareStandIn.PROGRAM_URL).get(2).get("start"));
        assertEquals(programId % 1000000 * HOUR + 30 * 60 + 2, start);
        waitForPlaying(info);
    }

    private void waitForProgramUrls(int count) throws Exception {
        TestSupport.waitForRequests(standIn, MiddlewareStandIn.PROGRAM_URL, count);
    }

    /**
     * Every day of the list runs from local midnight to local midnight, today first, east and
     * west of UTC.
     */
    @Test
    public void daysAreLocalDaysInEveryZone() throws Exception {
        // The default zone is saved and restored in finally, so later tests do not run in the last
        // zone set here.
        TimeZone zone = TimeZone.getDefault();
        try {
            signIn();
            String[] zones = {"Asia/Tokyo", "Pacific/Honolulu"};
            for (int i = 0; i < zones.length; i++) {
                // The zone is set before the archive opens, so the list and the midnight and
                // header helpers all see the same local days.
                TimeZone.setDefault(TimeZone.getTimeZone(zones[i]));
                int channelId = i + 1;
                // The test expects channel 1 to keep 3 archive days and channel 2 to keep 7.
                int archiveDays = channelId == 1 ? 3 : 7;
                long start = System.currentTimeMillis() - 1000;
                // The local hour counts the programs ended today: at 14:xx, the ones at hours 0 to
                // 13, fourteen in all.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                List<String> rows = waitForArchive(openArchive(channelId).get());

                List<Map<String, String>> requests = standIn.requests(MiddlewareStandIn.PROGRAMS);
                Map<String, String> request = requests.get(requests.size() - 1);
                // The request spans from midnight archiveDays back to the next midnight; with 3
                // days that is four local days, today included.
                assertEquals(String.valueOf(midnight(1)), request.get("time_to"));
                assertEquals(String.valueOf(midnight(-archiveDays)), request.get("time_from"));

                // Today holds the programs ended since midnight, each older day all 24 but
                // the oldest, which the archive depth cuts to those after this hour. Checked
                // unless an hour began meanwhile.
                List<String> expected = new ArrayList<>();
                for (int day = 0; day <= archiveDays; day++) {
                    expected.add(header(-day));
                    // Example at hour 14 with 3 archive days: today 14, days 1 and 2 24 each, day
                    // 3 23 - 14 = 9, giving four headers and 71 program rows.
                    int programs = day == 0 ? hour : day == archiveDays ? 23 - hour : 24;
                    for (int p = 0; p < programs; p++) {
                        expected.add("Program");
                    }
                }
                // Hour buckets are taken from UTC milliseconds; Tokyo and Honolulu differ from UTC
                // by whole hours, so a bucket change is a local hour change, and the counts would
                // then be off.
                if (start / (HOUR * 1000) == System.currentTimeMillis() / (HOUR * 1000)) {
                    assertEquals(zones[i], expected, rows);
                }
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * A failing answer shows the error row, and the closed list leaves the bus; the archive
     * opened again loads. A channel without archive days says so.
     */
    @Test
    public void failedLoadShowsErrorAndReopeningLoads() throws Exception {
        final MainScreenActivity main = signIn();
        // With PROGRAMS failing, the list gets no programs and shows a single error row.
        standIn.setFailing(MiddlewareStandIn.PROGRAMS, true);
        ActivityController<ArchiveListActivity> failed = openArchive(1);
        final RecyclerView recyclerView = (RecyclerView) failed.get().findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the error row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(main.getString(R.string.connectionEstablishingError), rows(recyclerView).get(0));
        Object list = failed.get().getSupportFragmentManager().getFragments().get(0);
        failed.pause().stop().destroy();
        assertFalse(BusProvider.getDefault().isRegistered(list));

        standIn.setFailing(MiddlewareStandIn.PROGRAMS, false);
        // Once failures are switched off, a newly opened archive loads normally, starting with
        // today's header.
        assertEquals(header(0), waitForArchive(openArchive(1).get()).get(0));

        // Channel 4 is expected to have no archive days; its message row is read right after
        // setup, with no wait.
        RecyclerView noArchive = (RecyclerView) openArchive(4).get().findViewById(R.id.recyclerView);
        assertEquals(main.getString(R.string.unableToLoadArchiveChannelProgram), rows(noArchive).get(0));
    }

    /**
     * Archive screens are opened only after the channel table in DBHelper has at least one row.
     */
    private static MainScreenActivity signIn() throws Exception {
        MainScreenActivity main = TestSupport.signIn("demo", "demo123");
        TestSupport.waitUntil("the channel list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DBHelper.getInstance().getChannelsCount() > 0;
            }
        });
        return main;
    }

    private static ActivityController<ArchiveListActivity> openArchive(int channelId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArchiveListActivity.class);
        intent.putExtra("channelId", channelId);
        intent.putExtra("nameChannel", "Channel " + channelId);
        // setup() takes the activity through create, start and resume, so its fragment begins
        // loading at once.
        return Robolectric.buildActivity(ArchiveListActivity.class, intent).setup();
    }

    /**
     * The rows of the archive list once loaded: day headers as shown, programs as "Program".
     */
    private static List<String> waitForArchive(Activity archive) throws Exception {
        final RecyclerView recyclerView = (RecyclerView) archive.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the archive list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one row tells a loaded list apart from the single error or message
                // row.
                return recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 1;
            }
        });
        return rows(recyclerView);
    }

    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView recyclerView) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position outside layout, so every row
            // is read whether or not it is on screen; rows holding pvrDateText are day headers.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(recyclerView, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            View header = holder.itemView.findViewById(R.id.pvrDateText);
            rows.add(header != null ? ((TextView) header).getText().toString() : "Program");
        }
        return rows;
    }

    private static void waitForPlaying(final Activity activity) throws Exception {
        TestSupport.waitUntil("playback", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView play = (ImageView) activity.findViewById(R.id.player_overlay_play);
                // Playback is taken as running once the play button shows the pause drawable,
                // checked by the resource id it was created from.
                return shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_circle;
            }
        });
    }

    /**
     * The local midnight starting the day that many days from today, in seconds.
     */
    private static long midnight(int days) {
        // Calendar uses the default zone at call time; clearing the time fields and then adding
        // days makes Calendar work out the day boundaries, including days of unusual length.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, days);
        return calendar.getTimeInMillis() / 1000;
    }

    private static String header(int days) {
        // The pattern gives the full weekday name and then day.month.year in the default locale;
        // the first letter is upper-cased because some locales write weekday names in lowercase.
        String text = new SimpleDateFormat("EEEE, dd.MM.yyyy").format(midnight(days) * 1000);
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
