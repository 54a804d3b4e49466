/*
 * Hosts a grid of categories or channels and keeps its scroll position across adapter swaps and
 * pauses, stored in the app's shared preferences. setAdapter first records which kind of adapter
 * is shown, and may save the categories position, then binds the adapter and restores the stored
 * first visible position for that kind. onPause saves the position for the kind that was set last.
 * A restored position is overwritten with -1, so each saved position is applied once. Listeners
 * set before onCreateView are kept in fields and attached when the grid is created, and a Handler
 * refreshes the adapter on a fixed period until it is stopped or the fragment is destroyed.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.IChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

public class GridViewAndroidFragment extends Fragment {
    private GridView channelsGridView;
    private TextView emptyListTextView;

    private Handler channelsListViewUpdateHandler;

    private IChannelsListViewContent.OnChannelsItemClickListener onChannelsItemLongClickListener;
    private ProgramCategoriesViewFragment.OnCategoriesListClick onChannelsItemClickListener;
    private AbsListView.OnScrollListener onChannelsItemScrollListener;

    /**
     * Values for the stateAdapter argument of setAdapter, telling which saved position applies;
     * DO_NOT_KEEP saves and restores nothing.
     */
    public static int ADAPTER_SAVE_STATE_DO_NOT_KEEP = -1;
    public static int ADAPTER_SAVE_STATE_CATEGORIES = 0;
    public static int ADAPTER_SAVE_STATE_CHANNELS = 1;

    final String GRID_VIEW_CHANNELS_POSITION = "grid_view_channels_position";
    final String GRID_VIEW_CATEGORIES_POSITION = "grid_view_categories_position";

    /**
     * Static, so it is shared by all instances in the process. It holds the category id whose
     * channels were last restored; -2 means none, and a selectedCategoryId of -2 skips the channel
     * restore.
     */
    private static int selectedCategory = -2;
    /**
     * Also static, so both saved positions are reset to 0 on the first setAdapter in the process,
     * not once per fragment.
     */
    private static Boolean isFirstStart = true;

    /**
     * Both fields point to the same app preferences; only the keys tell the categories position
     * apart from the channels position.
     */
    SharedPreferences gridViewCategoriesPosition;
    SharedPreferences gridViewChannelsPosition;
    /**
     * Kind of adapter passed to the last setAdapter; onPause and the next setAdapter use it to
     * decide what to save.
     */
    private int saveStateOfLastSavedAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.layout_grid_view_android_fragment, container, false);

        channelsGridView = (GridView) inflatedView.findViewById(R.id.categoriesGridView);
        emptyListTextView = (TextView) inflatedView.findViewById(android.R.id.empty);

        // The column count is fixed from screen size and orientation at creation; see
        // determineColumnsCount.
        int numColumns = determineColumnsCount();
        channelsGridView.setNumColumns(numColumns);
        channelsGridView.setEmptyView(emptyListTextView);
        // Attaches listeners that were set before the view existed; when none were set, these
        // calls do nothing.
        setViewItemClickListener(channelsGridView);
        setViewItemLongClickListener(channelsGridView);
        channelsGridView.setOnScrollListener(onChannelsItemScrollListener);
        gridViewCategoriesPosition = AppVariables.getAppSharedPreferences(getContext());
        gridViewChannelsPosition = AppVariables.getAppSharedPreferences(getContext());

        saveStateOfLastSavedAdapter = ADAPTER_SAVE_STATE_DO_NOT_KEEP;

        return inflatedView;
    }

    public void setEmptyText(@StringRes int emptyTextId) {
        emptyListTextView.setText(emptyTextId);
    }

    /**
     * Order matters: the categories position is saved while the old adapter is still bound, before
     * the grid's setAdapter replaces it. The restore runs after binding so that setSelection has
     * items to target.
     */
    public void setAdapter(ListAdapter adapter, int stateAdapter, int selectedCategoryId) {
        saveCategoriesState(adapter, stateAdapter);

        // Clears the empty text so an old message does not show while the new adapter loads.
        emptyListTextView.setText("");
        try {
            channelsGridView.setAdapter(adapter);
        } catch (Exception e) {
            Logger.captureException(e);
        }
        restorePositionAdapters(stateAdapter, selectedCategoryId);
    }

    private void saveCategoriesState(@Nullable ListAdapter adapter, int stateAdapter) {
        if (isFirstStart) {
            setNullState(gridViewCategoriesPosition, GRID_VIEW_CATEGORIES_POSITION);
            setNullState(gridViewChannelsPosition, GRID_VIEW_CHANNELS_POSITION);
            isFirstStart = false;
        }

        // When a null adapter replaces the categories grid, this is the last chance to save where
        // the user was in it, because onPause skips categories when no adapter is bound.
        if (saveStateOfLastSavedAdapter == ADAPTER_SAVE_STATE_CATEGORIES && adapter == null) {
            saveState(gridViewCategoriesPosition, GRID_VIEW_CATEGORIES_POSITION);
        }

        saveStateOfLastSavedAdapter = stateAdapter;
    }

    private void restorePositionAdapters(int stateAdapter, int selectedCategoryId) {
        if (stateAdapter == ADAPTER_SAVE_STATE_CATEGORIES) {
            setPosition(gridViewCategoriesPosition, GRID_VIEW_CATEGORIES_POSITION);
        } else if (stateAdapter == ADAPTER_SAVE_STATE_CHANNELS && selectedCategoryId != -2) {
            if (selectedCategory != selectedCategoryId) {
                setPosition(gridViewChannelsPosition, String.valueOf(0));
            } else {
                setPosition(gridViewChannelsPosition, GRID_VIEW_CHANNELS_POSITION);
            }
            selectedCategory = selectedCategoryId;
        }
    }

    /**
     * A missing key or a stored -1 leaves the grid as it is. Example: saveState stored 12, so
     * setSelection(12) runs and the key becomes -1; a later setAdapter of the same kind does not
     * jump back to 12 unless onPause saves again.
     */
    private void setPosition(SharedPreferences gridViewPosition, String positionKey) {
        if (gridViewPosition.contains(positionKey)) {
            int gridViewPos = gridViewPosition.getInt(positionKey, 0);
            if (gridViewPos != -1) {
                channelsGridView.setSelection(gridViewPos);

                SharedPreferences.Editor editor = gridViewPosition.edit();
                editor.putInt(positionKey, -1);
                editor.apply();
            }
        }
    }

    public ListAdapter getAdapter() {
        return this.channelsGridView.getAdapter();
    }

    public void stopProgramTimeProgressUpdate() {
        if (channelsListViewUpdateHandler != null) {
            channelsListViewUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each call makes a new handler bound to the current adapter and schedules the first refresh
     * after one period; the handler then reschedules itself (see UpdateProgressHandler).
     * stopProgramTimeProgressUpdate removes messages from the handler held in the field.
     */
    public void startProgramTimeProgressUpdate() {
        channelsListViewUpdateHandler = new ProgramCategoriesViewFragment.UpdateProgressHandler((BaseAdapter) channelsGridView.getAdapter());
        channelsListViewUpdateHandler.sendMessageDelayed(channelsListViewUpdateHandler.obtainMessage(), AppVariables.CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS);
    }

    public void setOnItemClickListener(ProgramCategoriesViewFragment.OnCategoriesListClick onChannelsItemClickListener) {
        this.onChannelsItemClickListener = onChannelsItemClickListener;
        setViewItemClickListener(channelsGridView);
    }

    public void setOnItemLongClickListener(IChannelsListViewContent.OnChannelsItemClickListener onItemLongClickListener) {
        onChannelsItemLongClickListener = onItemLongClickListener;
        setViewItemLongClickListener(channelsGridView);
    }

    /**
     * Kept in a field so that onCreateView can attach it when it is set before the view exists.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.onChannelsItemScrollListener = onScrollListener;
        if (channelsGridView != null) {
            channelsGridView.setOnScrollListener(onScrollListener);
        }
    }

    public void updateContent() {
        if (channelsGridView != null) {
            BaseAdapter adapter = (BaseAdapter) channelsGridView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Large and xlarge screens get 4 columns in landscape and 3 in portrait; every other size gets
     * 3 and 2. Example: a normal-size phone held upright gets 2 columns.
     */
    private int determineColumnsCount() {
        int columnsCount = 3;
        Configuration configuration = getActivity().getResources().getConfiguration();
        final boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                columnsCount = isLandscape ? 4 : 3;
                break;
            default:
                columnsCount = isLandscape ? 3 : 2;
        }
        return columnsCount;
    }

    private void setViewItemLongClickListener(GridView channelsGridView) {
        if (channelsGridView != null && onChannelsItemLongClickListener != null) {
            channelsGridView.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ListAdapter wrappedAdapter = (ListAdapter) parent.getAdapter();
                    // Items that are not cursors are ignored; returning false leaves the long
                    // press unconsumed.
                    if (!(wrappedAdapter.getItem(position) instanceof Cursor)) {
                        return false;
                    }

                    Cursor channelRowCursor = (Cursor) wrappedAdapter.getItem(position);
                    if (channelRowCursor != null && onChannelsItemLongClickListener != null) {
                        // The row is copied into a ChannelRow before the cursor is closed, so the
                        // listener gets data that outlives the cursor.
                        ChannelRow channelRow = new ChannelRow(channelRowCursor);
                        channelRowCursor.close();
                        onChannelsItemLongClickListener.onItemClick(channelRow);
                    }
                    // Returning true consumes the long press for any cursor item, even when no
                    // listener ran.
                    return true;
                }
            });
        }
    }

    private void setViewItemClickListener(GridView channelsGridView) {
        if (channelsGridView != null && onChannelsItemClickListener != null) {
            channelsGridView.setOnItemClickListener(new GridView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    ListAdapter wrappedAdapter = (ListAdapter) parent.getAdapter();
                    if (!(wrappedAdapter.getItem(position) instanceof Cursor)) {
                        return;
                    }

                    Cursor channelRowCursor = (Cursor) wrappedAdapter.getItem(position);
                    // Empty cursors are skipped. The listener receives the live cursor, which is
                    // closed right after it returns, so the listener must not keep it.
                    if (channelRowCursor == null || channelRowCursor.getCount() <= 0 || onChannelsItemClickListener == null) {
                        return;
                    }

                    onChannelsItemClickListener.onItemClick(channelRowCursor);
                    channelRowCursor.close();
                }
            });
        }
    }

    @Override
    public void onPause() {

        // Saves the first visible position for whichever kind was set last. Categories need a
        // bound adapter, so a grid cleared with null keeps the position saved earlier in
        // saveCategoriesState.
        if (saveStateOfLastSavedAdapter == ADAPTER_SAVE_STATE_CATEGORIES && getAdapter() != null) {
            saveState(gridViewCategoriesPosition, GRID_VIEW_CATEGORIES_POSITION);
        } else if (saveStateOfLastSavedAdapter == ADAPTER_SAVE_STATE_CHANNELS) {
            saveState(gridViewChannelsPosition, GRID_VIEW_CHANNELS_POSITION);
        }

        super.onPause();
    }

    /**
     * Resets a saved position to 0, the top of the grid.
     */
    private void setNullState(SharedPreferences shP, String adapterType) {
        SharedPreferences.Editor editor = shP.edit();
        editor.putInt(adapterType, 0);
        editor.apply();
    }

    private void saveState(SharedPreferences shP, String adapterType) {
        SharedPreferences.Editor editor = shP.edit();
        // Stores the first visible item index, which setPosition later passes to setSelection.
        editor.putInt(adapterType, channelsGridView.getFirstVisiblePosition());
        editor.apply();
    }

    @Override
    public void onDestroy() {
        // Stops the periodic refresh so that no messages run after the fragment is gone.
        stopProgramTimeProgressUpdate();
        super.onDestroy();
    }

}
