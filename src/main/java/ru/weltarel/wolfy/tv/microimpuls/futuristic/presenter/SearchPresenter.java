package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AndroidGridViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;

/**
 * Search screen: a query finds the channels whose name or current program contains it, in the
 * channel list the main screen loaded, and is kept in the search history. The results stay with
 * the presenter, so a view bound later shows them too.
 */
public class SearchPresenter extends BasePresenter<Object, SearchViewFragment> {

    private static final String CHANNELS_MATCHING_QUERY = "SELECT " + DBHelper.CHANNELS_KEY_ROW_ID
            + " FROM " + DBHelper.CHANNELS_TABLE_NAME + " WHERE " + DBHelper.CHANNELS_KEY_CHANNEL_NAME
            + " LIKE ? OR " + DBHelper.CHANNELS_KEY_PROGRAM_NAME + " LIKE ?";

    private final Application application;
    private final ListAdapter historyAdapter;
    /** Null while there is no query to show results for. */
    @Nullable
    private ListAdapter resultsAdapter;

    public SearchPresenter(Application application) {
        this.application = application;
        historyAdapter = new FasterBaseAdapter(new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowIds() {
                DBHelper dbHelper = DBHelper.getInstance();
                return dbHelper == null ? null : dbHelper.getSearchTableCursor();
            }

            @Override
            public Cursor getRowById(long rowId) {
                DBHelper dbHelper = DBHelper.getInstance();
                return dbHelper == null ? null : dbHelper.getSearchRowCursorById(rowId);
            }
        }) {
            @Override
            protected View getView(Cursor row, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                ((TextView) convertView).setText(row == null ? "" : row.getString(row.getColumnIndex(DBHelper.SEARCH_KEY_TEXT)));
                return convertView;
            }
        };
    }

    @Override
    protected void initView() {
        SearchViewFragment view = view();
        if (view != null) {
            view.setHistoryAdapter(historyAdapter);
            showResults(view);
        }
    }

    /**
     * An empty query searches nothing and keeps no history.
     */
    public void setSearchQuery(String query) {
        resultsAdapter = null;
        if (TextUtils.isEmpty(query)) {
            return;
        }
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            dbHelper.addSearchMessage(query);
        }
        resultsAdapter = makeResultsAdapter("%" + query + "%");
        SearchViewFragment view = view();
        if (view != null) {
            view.updateHistoryListView();
            showResults(view);
        }
    }

    public void onSearchCancelled() {
        resultsAdapter = null;
    }

    /**
     * SearchViewFragment puts the presenter on the bus, which takes only classes with a
     * subscriber method; the search itself waits for no event.
     */
    @Subscribe
    public void onEvent(OutFullscreenEvent event) {
    }

    private void showResults(SearchViewFragment view) {
        if (resultsAdapter != null) {
            view.setChannelsAdapter(resultsAdapter);
            view.hideKeyboard();
        }
    }

    /**
     * The matching channels as the category grid shows channels; their rows have the url,
     * channelId, parentControl and programName a tap plays them with.
     */
    private ListAdapter makeResultsAdapter(final String pattern) {
        return new AndroidGridViewAdapter(application, new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowIds() {
                DBHelper dbHelper = DBHelper.getInstance();
                return dbHelper == null ? null : dbHelper.rawQuery(CHANNELS_MATCHING_QUERY, new String[]{pattern, pattern});
            }

            @Override
            public Cursor getRowById(long rowId) {
                DBHelper dbHelper = DBHelper.getInstance();
                return dbHelper == null ? null : dbHelper.getChannelRowCursorById(rowId);
            }
        }, true);
    }
}
