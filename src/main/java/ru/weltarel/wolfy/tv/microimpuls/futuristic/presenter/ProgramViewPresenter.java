package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.AdapterView;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.ProgramInfoActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.ProgramListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;

/**
 * Program guide of one channel: today's and tomorrow's programs, one request per local day,
 * stored in the program cache under the channel id and the day's date text (a day already
 * cached is not asked for again), then shown under day headers with the running program marked.
 * When the server cannot be reached the list says so and a retry is offered.
 */
public class ProgramViewPresenter extends BasePresenter<Object, ProgramFragment> {

    private static final int DAYS = 2;
    /** The list is redrawn this often, so the mark follows the running program. */
    private static final long UPDATE_PERIOD_MILLIS = 60 * 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            ProgramFragment view = view();
            if (view != null) {
                view.updateContent();
                handler.postDelayed(this, UPDATE_PERIOD_MILLIS);
            }
        }
    };

    private int channelId = -1;
    private boolean loadFailed;
    /** Null until the programs are loaded. */
    @Nullable
    private ProgramListAdapter adapter;

    public ProgramViewPresenter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setChannelId(int channelId) {
        if (channelId != this.channelId) {
            this.channelId = channelId;
            loadPrograms();
        }
    }

    @Override
    protected void initView() {
        ProgramFragment view = view();
        handler.removeCallbacks(updateTask);
        if (view == null || channelId == -1) {
            return;
        }
        if (adapter == null && !loadFailed) {
            view.setVisibleSpinner();
            view.setOneRowWithTextListView(context.getString(R.string.programsLoading));
            return;
        }
        view.setUnvisibleSpinner();
        if (adapter == null) {
            view.setOneRowWithTextListView(context.getString(R.string.connectionEstablishingError));
        } else if (adapter.getCount() == 0) {
            view.setOneRowWithTextListView(context.getString(R.string.programsEmpty));
        } else {
            view.setProgramListData(adapter);
            handler.postDelayed(updateTask, UPDATE_PERIOD_MILLIS);
        }
    }

    @Override
    public void unbindView() {
        handler.removeCallbacks(updateTask);
        super.unbindView();
    }

    /**
     * Back from fullscreen the list shows again, with the mark where the time has moved it.
     */
    @Subscribe
    public void onEvent(OutFullscreenEvent event) {
        ProgramFragment view = view();
        if (view != null) {
            view.updateContent();
        }
    }

    public void onProgramListItemClick(AdapterView<?> parent, int position) {
        ProgramFragment view = view();
        Object item = parent.getItemAtPosition(position);
        if (view == null || !(item instanceof ContentValues)) {
            return;
        }
        ContentValues program = (ContentValues) item;
        long begin = program.getAsLong("programBeginTime") * 1000L;
        long end = program.getAsLong("programEndTime") * 1000L;

        Intent intent = new Intent(context, ProgramInfoActivity.class);
        intent.putExtra("channelId", channelId);
        intent.putExtra("desc", program.getAsString("programDescription"));
        intent.putExtra("name", program.getAsString("programName"));
        intent.putExtra("previewUrl", program.getAsString("programPreview"));
        intent.putExtra("programTime", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(begin)
                + " - " + new SimpleDateFormat("HH:mm").format(end));
        // ProgramInfoActivity reads this one with getLong; an int extra would read back as -1.
        intent.putExtra("programRowId", (long) program.getAsLong("id"));
        intent.putExtra("programMeta", program.getAsString("programMeta"));
        view.startActivity(intent);
    }

    private void loadPrograms() {
        adapter = null;
        loadFailed = false;
        initView();
        loadDay(0, channelId);
    }

    /**
     * Loads the day (0 is today) unless the cache has it, then the next one; after the last day
     * the list is built from the cache. An answer for a channel no longer shown is dropped.
     */
    private void loadDay(final int day, final int dayChannelId) {
        if (dayChannelId != channelId) {
            return;
        }
        if (day == DAYS) {
            adapter = new ProgramListAdapter(context, readPrograms());
            initView();
            return;
        }
        final Calendar begin = Calendar.getInstance();
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);
        begin.set(Calendar.MILLISECOND, 0);
        begin.add(Calendar.DATE, day);
        final Calendar end = (Calendar) begin.clone();
        end.add(Calendar.DATE, 1);
        final String date = dateText(day);

        DBHelper dbHelper = DBHelper.getInstance();
        Cursor cached = dbHelper == null ? null : dbHelper.getProgramList(dayChannelId, date);
        int cachedCount = cached == null ? 0 : cached.getCount();
        if (cached != null) {
            cached.close();
        }
        if (cachedCount > 0) {
            loadDay(day + 1, dayChannelId);
            return;
        }

        new AsyncGetJsonInputStreamParse<String, Void, Integer>(context) {
            @Override
            protected Map<String, String> buildGetRequestParams() {
                Map<String, String> nameValuePairs = sessionParams();
                nameValuePairs.put(context.getString(R.string.channelIdParamName), String.valueOf(dayChannelId));
                nameValuePairs.put(context.getString(R.string.timeFromParamName), String.valueOf(begin.getTimeInMillis() / 1000));
                nameValuePairs.put(context.getString(R.string.timeToParamName), String.valueOf(end.getTimeInMillis() / 1000));
                return nameValuePairs;
            }

            /**
             * The channel id is the cache key the program lists are looked up by.
             */
            @Override
            protected Integer parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
                return TvMiddlewareRequestParser.programsListParseJackson(context, String.valueOf(dayChannelId), date, inputStream);
            }

            @Override
            protected void onPostExecute(Integer programsCount) {
                if (programsCount != null) {
                    loadDay(day + 1, dayChannelId);
                } else if (dayChannelId == channelId) {
                    onLoadFailed();
                }
            }
        }.execute(AppVariables.getProgramsListUrl());
    }

    private void onLoadFailed() {
        loadFailed = true;
        initView();
        ProgramFragment view = view();
        if (view != null) {
            view.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadPrograms();
                }
            });
        }
    }

    /**
     * The programs of today that have not ended yet and all of tomorrow's, in the order stored.
     */
    private List<ContentValues> readPrograms() {
        List<ContentValues> programs = new ArrayList<>();
        DBHelper dbHelper = DBHelper.getInstance();
        Cursor cursor = dbHelper == null ? null : dbHelper.getProgramListTodayAndTomorrowPrograms(channelId, dateText(0), dateText(1));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContentValues program = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, program);
                programs.add(program);
            }
            cursor.close();
        }
        return programs;
    }

    /**
     * The cache's date text of a local day, 0 being today, e.g. "2025-05-05".
     */
    private static String dateText(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, day);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }
}
