/*
 * Shows one channel's program list in a sticky-header list, or a single text row for messages,
 * with a spinner while content loads. ProgramViewPresenterHelper binds the presenter and reports
 * it through onViewBounded. The channel id can arrive before or after that, and once both are
 * known the presenter gets the id and joins the event bus. onPause takes the presenter off the
 * bus, and the list's scroll state and the helper's state go into the saved bundle.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.SingleLineProgramInfoAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.ProgramViewPresenter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.ProgramViewPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProgramFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {
    private Dialogs dialogs;

    /**
     * Bundle key for the list's own saved state.
     */
    private static final String PROGRAM_LIST_STATE = "programListState";

    private ProgramViewPresenterHelper helper;

    @Nullable
    private ProgramViewPresenter presenter;

    @Nullable
    private Bundle savedInstanceState;

    private StickyListHeadersListView listViewPrograms;
    private ProgressBar spinner;

    /**
     * -1 means no channel has been chosen yet; until it changes, the presenter gets no id and is
     * not registered.
     */
    private int channelId = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;

        // Created once per fragment instance and reused when the view is recreated.
        if (helper == null) {
            helper = new ProgramViewPresenterHelper(this);
        }

        this.savedInstanceState = savedInstanceState;
        View inflatedView = inflater.inflate(R.layout.program_layout, container, false);

        spinner = (ProgressBar) inflatedView.findViewById(R.id.spinner);
        listViewPrograms = (StickyListHeadersListView) inflatedView.findViewById(R.id.listViewPrograms);
        // Rows are not drawn behind the pinned header.
        listViewPrograms.setDrawingListUnderStickyHeader(false);

        return inflatedView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the list's scroll and selection state under PROGRAM_LIST_STATE before the helper
        // adds its own state.
        outState.putParcelable(PROGRAM_LIST_STATE, listViewPrograms.onSaveInstanceState());

        helper.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    public void setVisibleSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }

    public void setUnvisibleSpinner() {
        spinner.setVisibility(View.GONE);
    }

    public void setOneRowWithTextListView(String rowText) {
        // Wraps the text in a one-item array for the adapter.
        String[] loadRows = new String[1];
        loadRows[0] = rowText;

        SingleLineProgramInfoAdapter<String> singleLineProgramInfoAdapter = new SingleLineProgramInfoAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                loadRows
        );

        listViewPrograms.setAdapter(singleLineProgramInfoAdapter);
        // Removes the click listener so the message row does nothing when clicked.
        listViewPrograms.setOnItemClickListener(null);
    }

    public void setProgramListData(StickyListHeadersAdapter programsListAdapter) {
        listViewPrograms.setAdapter(programsListAdapter);
        listViewPrograms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The presenter is read at click time, so clicks before it is bound are ignored.
                if (presenter != null) {
                    presenter.onProgramListItemClick(parent, position);
                }
            }
        });
    }

    public void showConnectionErrorDialog(DialogInterface.OnClickListener listener) {
        Activity activity = getActivity();

        // A detached fragment has no activity, so no dialog is shown.
        if (activity != null) {
            // Created on first use and reused for later errors.
            if (dialogs == null) {
                dialogs = new Dialogs(activity);
            }

            dialogs.showConnectionErrorDialog(
                    listener,
                    activity.getString(R.string.noConnection)
            );
        }
    }

    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        // Cast to ProgramViewPresenter, so the helper must bind that type.
        this.presenter = (ProgramViewPresenter) boundedPresenter;

        if (presenter != null && -1 != channelId) {
            presenter.setChannelId(channelId);
            // registerIfNotExists keeps repeated binds or setChannelId calls from registering the
            // same presenter twice.
            BusProvider.registerIfNotExists(presenter);
        }
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;

        // If the presenter is not bound yet, the id is kept and passed on in onViewBounded. A bound
        // presenter gets on the event bus now that a channel is known, as in onViewBounded.
        if (presenter != null && -1 != channelId) {
            presenter.setChannelId(channelId);
            BusProvider.registerIfNotExists(presenter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passes the saved state kept from onCreateView and the current presenter back to the
        // helper.
        helper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onPause() {
        helper.onPause();

        if (presenter != null) {
            // Off the bus while paused; onViewBounded or setChannelId registers it again when
            // either runs.
            BusProvider.unregister(presenter);
        }

        super.onPause();
    }

    /**
     * Redraws the program rows in place; does nothing before the view or adapter exists.
     */
    public void updateContent() {
        if (listViewPrograms != null) {
            BaseAdapter adapter = (BaseAdapter) listViewPrograms.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
