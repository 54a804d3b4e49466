/*
 * Shows either the list of TV categories or the channels of one chosen category, steered by the
 * model's load state and event-bus messages. The static currentCategory holds which mode is
 * active: NO_CATEGORY means the categories list, and any other value means that category's
 * channels. A category click records its id and posts a load request, and the model answers
 * through onChannelsListLoaded, which builds the channel adapter and starts the refresh timers. A
 * Handler then posts a fresh load request shortly after the earliest programme end time. A
 * DisplayCategoriesEvent either leaves channel mode or asks for the exit dialog.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ListAdapter;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AndroidGridViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.ProgramCategoriesCardAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.CategoriesViewEnteredChannelsModeEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayExitDialogRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.GridViewAndroidFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

public class ProgramCategoriesPresenter extends BasePresenter<ServiceModuleCategorizedTv, ProgramCategoriesViewFragment> implements ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback {

    /**
     * Sentinel value for the categories mode; loadSelectedCategory never requests it, since it
     * accepts only ids >= 0 or -1.
     */
    private static int NO_CATEGORY = Integer.MIN_VALUE; // Флаг того, что категория не выбрана
    /**
     * Static, so the chosen category outlives a presenter instance and initView can reopen channel
     * mode straight away.
     */
    private static int currentCategory = NO_CATEGORY; //Номер текущей выбранной категории

    private Application application;

    /**
     * Pending refresh timer; null until the first schedule, then replaced on each schedule and
     * only cleared of messages, never reset to null.
     */
    private Handler channelsListCallRequestUpdateHandler = null;

    public ProgramCategoriesPresenter(Application application) {
        this.application = application;
    }

    @Subscribe
    public void onEvent(DisplayCategoriesEvent event) {
        // In the categories mode the back action asks for the exit dialog; in channel mode it only
        // resets the flag and leaves redrawing the categories to a later initView.
        if (currentCategory == NO_CATEGORY) {
            BusProvider.postDefault(new DisplayExitDialogRequestEvent());
        } else {
            currentCategory = NO_CATEGORY;
        }
    }

    @Override
    protected void initView() {
        // initView runs again from onCategoriesListLoaded, so registering only when absent avoids
        // a second subscription.
        BusProvider.registerIfNotExists(this);

        Logger.debugCapture("initView");

        if (model != null) {
            // A module without lists (a new session) has no channels of a category chosen before,
            // so the screen starts again from the categories.
            if (model.getState() == ServiceModuleCategorizedTv.State.NOT_LOADED) {
                currentCategory = NO_CATEGORY;
            }
            if (currentCategory == NO_CATEGORY) {
                if (model.getState() == ServiceModuleCategorizedTv.State.ALL_LISTS_LOADED || model.getState() == ServiceModuleCategorizedTv.State.CATEGORIES_LIST_LOADED) {
                    setUpCategoriesListView();
                } else {
                    // A load is requested only when none is running, so repeated initView calls
                    // don't post duplicate requests; the spinner shows until
                    // onCategoriesListLoaded calls initView again.
                    if (model.getState() != ServiceModuleCategorizedTv.State.LOADING && model.getState() != ServiceModuleCategorizedTv.State.CATEGORIES_LIST_LOADED)
                        BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
                    ProgramCategoriesViewFragment categorizedTab = view();
                    if (categorizedTab != null) categorizedTab.showRefreshing();
                }
            } else {
                // In channel mode only ALL_LISTS_LOADED redraws; other states leave the view as it
                // is until onChannelsListLoaded.
                if (model.getState() == ServiceModuleCategorizedTv.State.ALL_LISTS_LOADED) {
                    DBHelper dbHelper = DBHelper.getInstance();
                    // A missing DBHelper is treated as having channels; the adapter then gets an
                    // empty MatrixCursor, its count is 0, and displayChannelsList shows the empty
                    // text.
                    if (dbHelper == null || dbHelper.getCategorizedTvChannelsCount() > 0) {
                        ProgramCategoriesViewFragment categorizedTab = view();
                        setupLabel(categorizedTab, currentCategory);
                        BusProvider.postDefault(new CategoriesViewEnteredChannelsModeEvent());
                        displayChannelsList(currentCategory);
                    } else {
                        ProgramCategoriesViewFragment categorizedTvTab = view();
                        if (categorizedTvTab != null) categorizedTvTab.setEmptyText(R.string.categoryHasNotChannels);
                    }
                }
            }
        }

    }

    @Override
    public void onCategoriesListLoaded() {
        Logger.debugCapture("onCategoriesListLoaded");
        // Calls initView again so its state check now takes the categories-list branch.
        if (setupDone()) initView();
    }

    @Override
    public void onChannelsListLoaded(int loadedCategoryId) {
        if (model != null) {
            // Results for another category are ignored, e.g. a late load for category 3 after the
            // user switched to 5.
            if (model.getState() == ServiceModuleCategorizedTv.State.ALL_LISTS_LOADED && loadedCategoryId == currentCategory) {
                displayChannelsList(currentCategory);
            }
        }

        // The drawer is closed and the refresh indicator stopped whether or not the list was
        // redrawn.
        ProgramCategoriesViewFragment categorizedTab = view();
        if (categorizedTab != null) {
            categorizedTab.closeDrawer();
            categorizedTab.stopRefreshing();
        }
    }

    @Override
    public void onChannelsListLoadingStart(boolean showLoadingAnim) {
        // Timer-driven reloads pass false unless the notification preference is on, so background
        // refreshes stay silent by default.
        if (showLoadingAnim) {
            ProgramCategoriesViewFragment categorizedTab = view();
            if (categorizedTab != null) {
                categorizedTab.setVisibleSpinner();
                categorizedTab.showRefreshing();
            }
        }
    }

    @Override
    public void unbindView() {
        // Unregistering and removing handlers first means no bus event or queued refresh message
        // can reach the view after it is detached.
        BusProvider.unregister(this);

        ProgramCategoriesViewFragment categorizedTab = view();
        removeUpdateHandlers(categorizedTab);

        super.unbindView();
    }

    //Установка списка категорий
    private void setUpCategoriesListView() {
        ProgramCategoriesViewFragment categorizedTab = view();

        if (categorizedTab != null) {
            categorizedTab.setOnItemClickListener(new ProgramCategoriesViewFragment.OnCategoriesListClick() {
                @Override
                public void onItemClick(Cursor selectedRow) {
                    // The click cursor is read from its first row, and the id comes from its
                    // categoryId column.
                    selectedRow.moveToFirst();
                    int categoryId = selectedRow.getInt(selectedRow.getColumnIndex("categoryId"));
                    onCategorySelected(categoryId);
                }
            });
            // Categories mode passes -1 as the last argument, where channel mode passes the
            // category id.
            categorizedTab.setAdapter(makeProgramCategoriesListAdapter(), GridViewAndroidFragment.ADAPTER_SAVE_STATE_CATEGORIES, -1);
            categorizedTab.setCategoryLabel(application.getString(R.string.categoriesLabel));
        }
    }

    private ListAdapter makeProgramCategoriesListAdapter() {
        // Each data source keeps the DBHelper fetched in getRowIds for use in later getRowById
        // calls.
        FasterBaseAdapter.FasterAdapterDataSource categoriesAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            private DBHelper dbHelper;

            @Override
            public Cursor getRowIds() {
                Cursor cursor;

                dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    cursor = dbHelper.getCategorizedTvCategoriesListIdsCursor();
                } else {
                    dbHelper = DBHelper.getInstance();
                    // With no database, an empty cursor that has only the _id column makes the
                    // grid show no rows.
                    cursor = new MatrixCursor(new String[]{"_id"});
                }

                return cursor;
            }

            @Override
            public Cursor getRowById(long rowId) {
                Cursor cursor = null;

                // Until getRowIds has found a DBHelper this returns null and tries to fetch the
                // helper again for the next call.
                if (dbHelper != null) {
                    cursor = dbHelper.getCategorizedTvCategoryRowByCategoryId(rowId);
                } else {
                    dbHelper = DBHelper.getInstance();
                }
                return cursor;
            }
        };

        return new ProgramCategoriesCardAdapter(application, categoriesAdapterDataSource);
    }

    private void onCategorySelected(int categoryId) {
        BusProvider.postDefault(new CategoriesViewEnteredChannelsModeEvent());

        currentCategory = categoryId;

        ProgramCategoriesViewFragment categorizedTab = view();
        if (categorizedTab != null) {
            // Clearing the adapter with DO_NOT_KEEP hides the categories grid while the channels
            // load.
            categorizedTab.setAdapter(null, GridViewAndroidFragment.ADAPTER_SAVE_STATE_DO_NOT_KEEP, -1);
        }
        loadSelectedCategory(categoryId, true);
    }

    private void loadSelectedCategory(int categoryId, boolean showLoadingAnim) {
        // Non-negative ids and -1 are requested; any other id, e.g. -5 or NO_CATEGORY, only stops
        // the spinner.
        if (categoryId >= 0 || categoryId == -1) {
            ProgramCategoriesViewFragment categorizedTab = view();
            setupLabel(categorizedTab, categoryId);
            // Timers of the previous category are cancelled before the new request, so they can't
            // post a reload for it.
            removeUpdateHandlers(categorizedTab);

            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, showLoadingAnim));
        } else {
            ProgramCategoriesViewFragment categorizedTab = view();
            if (categorizedTab != null) categorizedTab.stopRefreshing();
        }
    }

    private void setupLabel(@Nullable ProgramCategoriesViewFragment categorizedTab, int categoryId) {
        DBHelper instance = DBHelper.getInstance();
        if (instance != null && categorizedTab != null) {
            // The category id is passed as a bound parameter, and the label is read from the row's
            // name column.
            Cursor cursor = instance.rawQuery("SELECT * FROM programCategoriesList WHERE categoryId = ?", new String[]{Long.toString(categoryId)});
            if (cursor != null) {
                cursor.moveToFirst();
                final String categoryName = cursor.getString(cursor.getColumnIndex("name"));
                cursor.close();
                categorizedTab.setCategoryLabel(categoryName);
            }
        }
    }

    private void displayChannelsList(final int selectedCategoryId) {
        ProgramCategoriesViewFragment categorizedTab = view();
        if (categorizedTab != null) {
            AndroidGridViewAdapter channelsListAdapter = makeChannelsListAdapter();
            // An empty result, e.g. when every row has isHidden = 1, takes the else branch: no
            // adapter, the empty-category text and no refresh timers.
            if (channelsListAdapter.getCount() > 0) {
                categorizedTab.setAdapter(channelsListAdapter, GridViewAndroidFragment.ADAPTER_SAVE_STATE_CHANNELS, selectedCategoryId);
                regUpdateHandlers(categorizedTab, selectedCategoryId);
                categorizedTab.setOnItemClickListener(new ProgramCategoriesViewFragment.OnCategoriesListClick() {
                    @Override
                    public void onItemClick(Cursor channelRowCursor) {
                        if (channelRowCursor != null) {
                            channelRowCursor.moveToFirst();
                            // The url, channelId, parentControl and programName columns of the
                            // clicked row go into the player start request.
                            final String url = channelRowCursor.getString(channelRowCursor.getColumnIndex("url"));
                            final int channelId = channelRowCursor.getInt(channelRowCursor.getColumnIndex("channelId"));
                            final int parentControl = channelRowCursor.getInt(channelRowCursor.getColumnIndex("parentControl"));
                            final String programTitle = channelRowCursor.getString(channelRowCursor.getColumnIndex("programName"));
                            BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(parentControl, channelId, url, programTitle));
                        }
                    }
                });
            } else {
                categorizedTab.setAdapter(null, GridViewAndroidFragment.ADAPTER_SAVE_STATE_DO_NOT_KEEP, -1);
                categorizedTab.setEmptyText(R.string.categoryHasNotChannels);
                removeUpdateHandlers(categorizedTab);
            }
        }
    }

    private AndroidGridViewAdapter makeChannelsListAdapter() {
        final String channelsOnCategorySelectQuery;
        // Only the exact values "ASC" and "DESC" are appended to the SQL; any other stored value,
        // including "" or "asc", leaves the rows unordered.
        String orderSql = "";

        SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(application);
        String orderType = sharedPreferences.getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");
        if (orderType.equals("ASC") || orderType.equals("DESC")) {
            orderSql = " ORDER BY channelName " + orderType;
        }

        // isHidden != 1 drops hidden rows; the query itself has no category filter.
        channelsOnCategorySelectQuery = "SELECT _id FROM programCategoryChannelList WHERE isHidden != 1 " + orderSql;

        FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource() {

            private DBHelper dbHelper;

            @Override
            public Cursor getRowIds() {
                Cursor cursor;

                dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    cursor = dbHelper.rawQuery(channelsOnCategorySelectQuery, new String[]{});
                } else {
                    dbHelper = DBHelper.getInstance();
                    cursor = new MatrixCursor(new String[]{"_id"});
                }

                return cursor;
            }

            @Override
            public Cursor getRowById(long rowId) {
                Cursor cursor = null;

                if (dbHelper != null) {
                    // The row is looked up by the _id value that getRowIds returned.
                    cursor = dbHelper.rawQuery("SELECT * FROM programCategoryChannelList WHERE _id = ?", new String[]{Long.toString(rowId)});
                } else {
                    dbHelper = DBHelper.getInstance();
                }
                return cursor;
            }

        };

        return new AndroidGridViewAdapter(application, channelsAdapterDataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());
    }

    private void regUpdateHandlers(@NonNull final ProgramCategoriesViewFragment categorizedTvTab, int selectedCategoryId) {
        // Old timers are removed first, so only one progress updater and one reload timer run at a
        // time.
        removeUpdateHandlers(categorizedTvTab);
        categorizedTvTab.startProgramTimeProgressUpdate();
        startUpdateChannelsListHandler(selectedCategoryId);
    }

    //Остановка обновления прогресса текущей программы и списка каналов
    private void removeUpdateHandlers(@Nullable final ProgramCategoriesViewFragment categorizedTvTab) {
        if (categorizedTvTab != null) {
            categorizedTvTab.stopProgramTimeProgressUpdate();
        }
        removeUpdateChannelsListHandler();
    }

    private void startUpdateChannelsListHandler(final int selectedCategoryId) {
        removeUpdateChannelsListHandler();
        long nearestProgramEndTs = getNearestProgramEndTimestamp();
        // -1 means no end time was found, so no reload is scheduled.
        if (nearestProgramEndTs != -1) {
            channelsListCallRequestUpdateHandler = new UpdateCategorizedChannelsListHandler(application, selectedCategoryId);
            // programEndTime is in seconds, hence the *1000. The delay is end minus now plus 10 s,
            // with a floor of 20 s; e.g. an end 5 s away gives 15000 ms, raised to 20000, and an
            // end 60 s away gives 70000. An end already past also gives 20000.
            long updateDelay = nearestProgramEndTs * 1000 - System.currentTimeMillis();
            updateDelay = (long) (updateDelay + 1000 * 10.0);
            if (updateDelay < 1000 * 20) {
                updateDelay = 1000 * 20;
            }
            Logger.debugCapture("categorized sender reg", Logger.ErrorLevel.DEBUG);
            channelsListCallRequestUpdateHandler.sendMessageDelayed(channelsListCallRequestUpdateHandler.obtainMessage(), updateDelay);
        }
    }

    private long getNearestProgramEndTimestamp() {
        long res = -1;
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            // Takes the earliest programmeEndTime above 100; rows with 100 or less are skipped.
            Cursor endProgramCursor = dbHelper.rawQuery("SELECT programEndTime FROM programCategoryChannelList WHERE programEndTime > 100 ORDER BY programEndTime ASC  LIMIT 1 ", new String[]{});
            if (endProgramCursor != null) {
                endProgramCursor.moveToFirst();
                // An empty result leaves -1 in res.
                if (!endProgramCursor.isAfterLast()) {
                    res = endProgramCursor.getLong(endProgramCursor.getColumnIndex("programEndTime"));
                }
                endProgramCursor.close();
            }
        }
        return res;
    }

    private void removeUpdateChannelsListHandler() {
        // A null token removes every pending message and callback of this handler.
        if (channelsListCallRequestUpdateHandler != null)
            channelsListCallRequestUpdateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Static and holding the context only weakly, so a queued delayed message keeps no strong
     * reference to the context or the presenter.
     */
    private static final class UpdateCategorizedChannelsListHandler extends Handler {

        private final int categoryId;
        private final WeakReference<Context> contextWeakReference;

        UpdateCategorizedChannelsListHandler(Context context, int categoryId) {
            this.categoryId = categoryId;
            contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            Logger.debugCapture("categorized sender fire done", Logger.ErrorLevel.DEBUG);
            boolean showLoadingAnim = false;
            // If the context has been collected, the reload is still posted, with the animation
            // off.
            if (context != null) {
                SharedPreferences sp = AppVariables.getAppSharedPreferences(context);
                if (sp != null) {
                    showLoadingAnim = sp.getBoolean(context.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification), false);
                }
            }
            // Fires once; a new timer starts only when the load completes and displayChannelsList
            // calls regUpdateHandlers again.
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, showLoadingAnim));
        }
    }
}
