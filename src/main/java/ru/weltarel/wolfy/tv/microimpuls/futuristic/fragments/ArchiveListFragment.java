/*
 * Builds a per-day list of a channel's archived programs. On view creation it reads the channel id
 * from the activity's intent extras and gets the channel's archive depth in days from DBHelper. It
 * turns that depth into descending local-midnight boundaries in seconds. If the channel changed or
 * the stored schedule has ended, it registers on the event bus and starts ProgramListPeriodLoader,
 * and the resulting ProgramListPeriodLoaderEvent triggers building the list from the database;
 * otherwise the list is built at once. Each day becomes a date header followed by that day's
 * programs, and each failure replaces the list with a single message header.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import im.micro.dimm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveRecyclerHeader;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveRecyclerItem;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ListItem;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.ArchiveListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ProgramListPeriodLoaderEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramListPeriodLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class ArchiveListFragment extends Fragment
{
    /**
     * Static, so the last shown channel id outlives this fragment instance; getExtrasData compares
     * against it to decide whether this channel was already loaded. -1 means none, and getList
     * then yields an empty list.
     */
    private static int channelId = -1;
    /**
     * Archive depth in days; -1 until read, and zero or less means no archive.
     */
    private int maxDuration = -1;
    /**
     * True once a load was started for the current channel, or when the intent names the same
     * channel as last time.
     */
    private boolean isDownloadArchive = false;
    /**
     * Day boundaries in epoch seconds, newest first; null when there is no archive depth.
     */
    private long[] archiveDate;
    private RecyclerView recyclerView;
    private ProgressBar spinner;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_archive_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        spinner = (ProgressBar) getView().findViewById(R.id.spinner);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);

        if (getExtrasData())
        {
            getMaxArchiveDuration();
            // Without archive days a message is already shown and there is nothing to load.
            if (archiveDate != null)
            {
                checkArchiveTable();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        BusProvider.unregister(this);
        super.onDestroyView();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ProgramListPeriodLoaderEvent event)
    {
    	Integer errorCode = event.getErrorCode();
        spinner.setVisibility(View.GONE);
		if(errorCode != null && errorCode != 0)
		{
			setRecyclerViewAdapter(getString(R.string.connectionEstablishingError));
		}
		else
		{
	        createViewAdapter();
		}
    }

    /**
     * A new channel always loads; the same channel reloads only when isValidList finds the stored
     * schedule has run out, and otherwise the list is built straight from the database.
     */
    private void checkArchiveTable()
    {
        if (!isDownloadArchive)
        {
        	startLoaderAndChangeFlag();
        }
        else
        {
            if (!isValidList())
            {
            	startLoaderAndChangeFlag();
            }
            else
            {
                spinner.setVisibility(View.GONE);
                createViewAdapter();
            }
        }
    }

    private void startLoaderAndChangeFlag()
    {
		// Registering before the loader starts means its result event cannot arrive before this
		// fragment listens; onDestroyView unregisters.
		BusProvider.register(this);
        runLoader();
        isDownloadArchive = true;
    }

    /**
     * The list is stale once the current time in seconds is past the end of the last stored
     * program. Without a DBHelper the list counts as valid.
     */
    private boolean isValidList()
    {
        boolean validList = true;
        DBHelper instance = DBHelper.getInstance();
		if (instance != null)
		{
            Long endTimeProgram = instance.getEndTimeLastProgram();
            Long currentTime = System.currentTimeMillis() / 1000;
            if (currentTime > endTimeProgram)
            {
                validList = false;
            }
		}
        return validList;
    }

    private void createViewAdapter()
    {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        ArchiveListAdapter adapter = new ArchiveListAdapter(getList(), channelId, getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void runLoader()
    {
        String url = AppVariables.getProgramsListUrl();
        // archiveDate is newest first, so index 0 ends today and the last index starts the oldest
        // day. Example: maxDuration 3 on 5 May requests 2 May 00:00 to 6 May 00:00.
        String timeTo = Long.toString(archiveDate[0]);
        String timeFrom = Long.toString(archiveDate[archiveDate.length - 1]);

        ProgramListPeriodLoader programListPeriodLoader = new ProgramListPeriodLoader(getContext()
            .getApplicationContext(), timeTo, timeFrom, Integer.toString(channelId));
        // The constructor above gets timeTo before timeFrom; the values given to execute are the
        // ones sent.
        programListPeriodLoader.execute(url, Integer.toString(channelId), timeFrom, timeTo);
    }

    private void setRecyclerViewAdapter(String message)
    {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        ArchiveListAdapter adapter = new ArchiveListAdapter(getSingleLineList(message), channelId, getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    private ArrayList<ListItem> getSingleLineList(String message)
    {
        ArrayList<ListItem> arrayList = new ArrayList<>();
        arrayList.add(new ArchiveRecyclerHeader(message));
        return arrayList;
    }

    private ArrayList<ListItem> getList()
    {
        ArrayList<ListItem> arrayList = new ArrayList<>();
        // No channel was ever read, so there is nothing to query.
        if (-1 == channelId)
        {
            return arrayList;
        }
        // Each adjacent pair of boundaries is one day, archiveDate[j+1] starting it and
        // archiveDate[j] ending it. Boundaries 6, 5, 4, 3, 2 May give four days, 5 May down to 2
        // May, each a header then its programs.
        for (int j = 0; j < archiveDate.length - 1; j++)
        {
            ArchiveRecyclerHeader header = getRecyclerHeader(archiveDate[j + 1]);
            arrayList.add(header);
            arrayList = getRecyclerItem(arrayList, archiveDate[j + 1], archiveDate[j]);
        }
        return arrayList;
    }

    /**
     * Appends the programs between timeFrom and timeTo to the passed list and returns that same
     * list. The cursor is walked from its last row back to its first, so items appear in reverse
     * of the query's order.
     */
    private ArrayList<ListItem> getRecyclerItem(ArrayList<ListItem> arrayList, long timeFrom,
                                                long timeTo)
    {
        DBHelper dbHelper = DBHelper.getInstance();
		if (dbHelper != null)
		{
            Cursor programChannelForArchive = dbHelper.getProgramChannelForArchive(timeFrom, timeTo);
            // An empty window adds nothing, leaving the day's header on its own.
            if (programChannelForArchive.getCount() > 0)
            {
                programChannelForArchive.moveToLast();

                arrayList.add(getRecyclerItemFromCursor(programChannelForArchive, timeFrom));
                while (programChannelForArchive.moveToPrevious())
                {
                    arrayList.add(getRecyclerItemFromCursor(programChannelForArchive, timeFrom));
                }
            }
            programChannelForArchive.close();
		}

		if (dbHelper != null) {
			dbHelper.close();
		}

        return arrayList;
    }

    /**
     * Begin time comes as epoch seconds, and the rating gets a plus sign, so "16" shows as "16+".
     * date is the day's start boundary, shown as dd.MM.yyyy.
     */
    private ArchiveRecyclerItem getRecyclerItemFromCursor(Cursor programChannelForArchive,
                                                          long date)
    {
        Long beginTime = programChannelForArchive.getLong(programChannelForArchive
            .getColumnIndex("programBeginTime"));
        String programTime = getBeginProgramTime(beginTime);

        String programName = programChannelForArchive.getString(programChannelForArchive
            .getColumnIndex("programName"));
        String programAge = programChannelForArchive.getString(programChannelForArchive
            .getColumnIndex("programRating"));
        String streamUrl = programChannelForArchive.getString(programChannelForArchive
            .getColumnIndex("url"));
        int id = programChannelForArchive.getInt(programChannelForArchive
            .getColumnIndex("telecastId"));

        return new ArchiveRecyclerItem(programTime, programName, programAge + "+",
            getFormatDate(date), streamUrl, id);
    }

    /**
     * Seconds become milliseconds, formatted in the device's default time zone.
     */
    private String getBeginProgramTime(Long beginTime)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(beginTime * 1000L);
    }

    private ArchiveRecyclerHeader getRecyclerHeader(long date)
    {
        // EEEE gives the full day name in the default locale, which may start in lower case, so
        // the first character is upper-cased.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd.MM.yyyy");
        String dateText = formatter.format(1000L * date);
        dateText = dateText.substring(0, 1).toUpperCase() + dateText.substring(1);

        return new ArchiveRecyclerHeader(dateText);
    }

    private String getFormatDate(long date)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        return formatter.format(1000L * date);
    }

    /**
     * Gives local midnight diffDay days ago, moved by getNextDayInSeconds, in seconds. diffDay 0 is
     * today.
     */
    private long getDateByCalendarData(int diffDay)
    {
        Calendar calendar = Calendar.getInstance();

        // Truncating to midnight before subtracting days keeps every boundary on a day start;
        // Calendar.add handles month and year rollover.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.DATE, -diffDay);

        return getNextDayInSeconds(calendar.getTimeInMillis());
    }

    private long getNextDayInSeconds(long date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);

        // One calendar day on from a local midnight is the local midnight that ends that day, in
        // every time zone and across daylight saving changes. Example: 00:00 of 5 May gives 00:00
        // of 6 May, so boundary 0 ends today and the first window is today.
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Bundle.getInt gives 0 when the key is missing. A changed id clears isDownloadArchive so a
     * fresh load follows; the same id sets it, so stored data may be reused. Without extras a
     * warning line is shown and false skips all loading.
     */
    private boolean getExtrasData()
    {
        boolean isDataLoadedSuccessfully = false;
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null)
        {
            int extrasChannelId = extras.getInt("channelId");
            if (extrasChannelId != channelId)
            {
                channelId = extrasChannelId;
                isDownloadArchive = false;
            }
            else
            {
                isDownloadArchive = true;
            }
            isDataLoadedSuccessfully = true;
        }
        else
        {
            setRecyclerViewAdapter(getString(R.string.socketTimeoutExceptionWarning));
        }
        return isDataLoadedSuccessfully;
    }

    private void getMaxArchiveDuration()
    {
        DBHelper dbHelper = DBHelper.getInstance();
		// Without a DBHelper or a channel there is no duration to read, so the error is shown.
		if(dbHelper == null || channelId < 0)
		{
			spinner.setVisibility(View.GONE);
			setRecyclerViewAdapter(getString(R.string.connectionEstablishingError));
		}
		else
		{
			maxDuration = dbHelper.getMaxArchiveDuration(channelId);
	        createArchiveDate();
		}
    }

    /**
     * A depth of N days gives N + 2 boundaries and so N + 1 day windows, today included;
     * maxDuration 3 gives five boundaries. Zero or less leaves archiveDate null.
     */
    private void createArchiveDate()
    {
        if (maxDuration > 0)
        {
            archiveDate = new long[maxDuration + 2];
            for (int i = 0; i < archiveDate.length; i++)
            {
                archiveDate[i] = getDateByCalendarData(i);
            }
        }
        else
        {
            spinner.setVisibility(View.GONE);
            setRecyclerViewAdapter(getString(R.string.unableToLoadArchiveChannelProgram));
        }
    }
}
