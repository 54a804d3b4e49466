/*
 * Runs a search screen that switches between a list of past queries and a grid of matching
 * programs, driven by a SearchView. A submitted query is saved in shared preferences under
 * "userSearchQuery" and handed to a SearchPresenter. That presenter arrives later through
 * onViewBounded from a SearchPresenterHelper, so every use checks it for null. Results come in
 * through setChannelsAdapter and the history list through setHistoryAdapter. The presenter is on
 * the event bus between onResume and onPause, and onViewBounded replays the saved query once per
 * created view. Picking a result posts a request to play that row's channel.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.SearchPresenter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.SearchPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class SearchViewFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {

    private LinearLayout historyContainer;
    private FrameLayout frameChannels;
    private SearchView searchView;
    private ListView historyListView;
    /**
     * Kept only so onResume can pass the creation bundle on to the helper.
     */
    private Bundle savedInstanceState;
    /**
     * Reset on each onCreateView and set by onSaveInstanceState; onDestroyView removes the grid
     * child only while this is false.
     */
    private boolean isStateSaved = false;
    /**
     * True from onCreateView until onViewBounded restores the saved query. While true, a tap on
     * the search icon replays that query instead of showing history.
     */
    private boolean isFirstLoading;
    private SearchPresenterHelper helper;
    @Nullable
    private GridViewAndroidFragment gridViewFragment;
    /**
     * Null until the helper binds one through onViewBounded.
     */
    @Nullable
    private SearchPresenter presenter;
    private TextView label;

    public SearchViewFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        isStateSaved = false;

        // Created once per fragment instance and reused when the view is built again.
        if (helper == null) {
            helper = new SearchPresenterHelper(getActivity(), this);
        }

        View inflatedView = inflater.inflate(R.layout.search, container, false);

        historyListView = (ListView) inflatedView.findViewById(R.id.listViewHistory);

        label = (TextView) inflatedView.findViewById(R.id.searchLabel);
        historyContainer = (LinearLayout) inflatedView.findViewById(R.id.historyContainer);
        frameChannels = (FrameLayout) inflatedView.findViewById(R.id.channelsListContainer);
        searchView = (SearchView) inflatedView.findViewById(R.id.searchField);

        FragmentManager fragmentManager;

        if (Build.VERSION.SDK_INT < 21) {
            fragmentManager = getChildFragmentManager();
        } else {
            fragmentManager = getChildFragmentManager();
        }

        // The grid is a child fragment declared in the layout, so it is found by id in the child
        // manager. It may be null, and every later use checks for that.
        gridViewFragment = (GridViewAndroidFragment) fragmentManager.findFragmentById(R.id.fragmentGridViewSearchLayout);

        isFirstLoading = true;
        // Lets a tap anywhere on the field expand it, not only on the icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting the saved text runs onQueryTextSubmit. If nothing was saved, the
                // empty string is stored again and no search starts.
                if (isFirstLoading) {
                    String lastUserQuery = AppVariables.getAppSharedPreferences(getContext()).

                            getString("userSearchQuery", "");

                    searchView.setQuery(lastUserQuery, true);
                } else {

                    displayHistoryView();
                }
            }
        });
        // Returning false keeps the SearchView's own close behaviour. The screen returns to
        // history, any running search is cancelled and the default label comes back.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override

            public boolean onClose() {

                displayHistoryView();
                if (presenter != null) presenter.onSearchCancelled();
                label.setText(R.string.searchViewSearchLabel);

                return false;

            }

        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override

            public boolean onQueryTextSubmit(String query) {

                // The query is stored before the emptiness check, so an empty submit also
                // overwrites the last saved query.
                SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("userSearchQuery", query);
                editor.apply();

                // Empty queries only save state; they start no search and keep the history
                // visible. History is hidden before the search, which shows it again with no
                // results.
                if (!TextUtils.isEmpty(query)) {
                    historyContainer.setVisibility(View.INVISIBLE);
                    if (presenter != null) {
                        label.setText(R.string.searchViewSearchInProgressLabel);
                        presenter.setSearchQuery(query);
                    }
                    hideKeyboard();
                }
                return false;
            }

            @Override

            public boolean onQueryTextChange(String newText) {

                // Only clearing the text reacts while typing: it shows history and cancels the
                // search. Non-empty text waits for a submit.
                if (TextUtils.isEmpty(newText)) {
                    displayHistoryView();
                    if (presenter != null) presenter.onSearchCancelled();
                }
                return false;
            }

        });

        if (savedInstanceState != null) {
            savedInstanceState.getParcelable("grid");
        }

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                // The history adapter yields a Cursor. Its searchKeyText is submitted through the
                // field, taking the same path as a typed query. An empty cursor only refreshes the
                // list.
                Cursor item = (Cursor) parent.getItemAtPosition(position);
                if (item != null) {
                    item.moveToFirst();
                    if (item.getCount() > 0) {
                        String searchKeyText = item.getString(item.getColumnIndex("searchKeyText"));
                        searchView.setIconified(false);
                        searchView.setQuery(searchKeyText, true);
                    } else {
                        updateHistoryListView();
                    }
                    item.close();
                }
            }
        });

        if (gridViewFragment != null) {
            gridViewFragment.setOnItemClickListener(new ProgramCategoriesViewFragment.OnCategoriesListClick() {
                @Override
                public void onItemClick(@Nullable Cursor selectedRow) {
                    // Reads the url, channelId, parentControl and programName columns of the
                    // chosen row and posts them as one player request on the default bus.
                    if (selectedRow != null) {
                        selectedRow.moveToFirst();
                        String url = selectedRow.getString(selectedRow.getColumnIndex("url"));
                        int channelId = selectedRow.getInt(selectedRow.getColumnIndex("channelId"));
                        int parentControl = selectedRow.getInt(selectedRow.getColumnIndex("parentControl"));
                        String programTitle = selectedRow.getString(selectedRow.getColumnIndex("programName"));
                        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(parentControl, channelId, url, programTitle));
                    }
                }
            });
        }

        // Opens the search field as soon as the view is built.
        searchView.onActionViewExpanded();
        return inflatedView;
    }

    /**
     * Clearing focus from the field is the only step this fragment takes to drop the keyboard.
     */
    public void hideKeyboard() {
        searchView.clearFocus();
    }

    /**
     * Asks the current adapter to redraw; it does nothing until an adapter has been set. The cast
     * requires a BaseAdapter.
     */
    public void updateHistoryListView() {
        BaseAdapter historyListViewAdapter = (BaseAdapter) historyListView.getAdapter();
        if (historyListViewAdapter != null) {
            historyListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * INVISIBLE rather than GONE, so both panes keep their space in the layout while hidden.
     */
    private void displayHistoryView() {
        updateHistoryListView();
        frameChannels.setVisibility(View.INVISIBLE);
        historyContainer.setVisibility(View.VISIBLE);
    }

    private void displayChannelsView() {
        frameChannels.setVisibility(View.VISIBLE);
        historyContainer.setVisibility(View.INVISIBLE);
    }

    public void setHistoryAdapter(ListAdapter adapter) {
        historyListView.setAdapter(adapter);
    }

    /**
     * A null adapter or one with zero rows counts as no results. It sets the no-result label,
     * shows history and clears the grid. Otherwise the grid gets the adapter and replaces the
     * history pane.
     */
    public void setChannelsAdapter(ListAdapter adapter) {
        if (adapter != null && adapter.getCount() > 0) {
            if (gridViewFragment != null) {
                gridViewFragment.setAdapter(adapter, GridViewAndroidFragment.ADAPTER_SAVE_STATE_DO_NOT_KEEP, -2);
            }
            displayChannelsView();

            label.setText(R.string.searchViewSearchResultLabel);
        } else {
            label.setText(R.string.searchViewSearchNoResultLabel);
            displayHistoryView();

            if (gridViewFragment != null) {
                gridViewFragment.setAdapter(null, GridViewAndroidFragment.ADAPTER_SAVE_STATE_DO_NOT_KEEP, -2);
            }
        }
    }

    /**
     * The presenter goes on the bus before the helper resumes. onPause undoes these steps in
     * reverse order.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            BusProvider.register(presenter);
        }
        // The presenter passed here is null until the first bind.
        helper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onPause() {
        helper.onPause();
        if (presenter != null) {
            BusProvider.unregister(presenter);
        }
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isStateSaved = true;
    }

    /**
     * Called by the helper when a presenter is bound. The cast requires a SearchPresenter, and a
     * null one leaves the field null.
     */
    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        presenter = (SearchPresenter) boundedPresenter;
        if (presenter != null) {
            // Registers only when not already registered, since onResume may have done so first.
            BusProvider.registerIfNotExists(presenter);

            // The first bind restores the last query from preferences and hands it to the
            // presenter, which searches nothing for an empty one, so only a query shows the
            // in-progress label; the flag is then cleared so later binds do not search again.
            if (isFirstLoading) {
                String lastUserQuery = AppVariables.getAppSharedPreferences(getContext()).

                        getString("userSearchQuery", "");

                if (!TextUtils.isEmpty(lastUserQuery)) {
                    label.setText(R.string.searchViewSearchInProgressLabel);
                }

                presenter.setSearchQuery(lastUserQuery);

                isFirstLoading = false;

                hideKeyboard();

            }
        }
    }

    /**
     * The support library keeps a child from a layout's fragment tag marked as inflated after the
     * view is gone, so inflating the layout again (back from the channel screen) fails with a
     * duplicate id; unless the state is being saved, the child goes with the view.
     */
    @Override
    public void onDestroyView() {
        if (!isStateSaved && gridViewFragment != null) {
            getChildFragmentManager().beginTransaction().remove(gridViewFragment).commitNowAllowingStateLoss();
            gridViewFragment = null;
        }

        super.onDestroyView();
    }
}
