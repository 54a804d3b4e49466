/*
 * Hosts a child GridViewAndroidFragment, found by id in the inflated layout, and forwards
 * adapters, click listeners and progress updates to it. A spinner stays visible until an adapter
 * or empty text arrives. CategoriesPresenterHelper drives the presenter: it hands the bound
 * presenter back through onViewBounded, and onResume passes that presenter and the saved state
 * from onCreateView back to the helper. Every forward checks the child for null, so calls made
 * before the view exists, or after onDestroyView drops the child, do nothing.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.CategoriesPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class ProgramCategoriesViewFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {
    private TextView categoriesLabel;
    private ProgressBar spinner;

    @Nullable
    private GridViewAndroidFragment gridViewFragment;

    @Nullable
    private CategoriesPresenterHelper presenterHelper;

    @Nullable
    private BasePresenter presenter;

    @Nullable
    private Bundle savedInstanceState;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for onResume, which runs after view creation and passes it to the helper.
        this.savedInstanceState = savedInstanceState;

        // Created once per fragment instance, so it survives view recreation.
        if (presenterHelper == null) {
            presenterHelper = new CategoriesPresenterHelper(getActivity(), this);
        }

        View inflatedView = inflater.inflate(R.layout.layout_categories_fragment, container, false);
        categoriesLabel = (TextView) inflatedView.findViewById(R.id.categoryLabel);
        spinner = (ProgressBar) inflatedView.findViewById(R.id.spinner);

        FragmentManager fragmentManager;
        if (Build.VERSION.SDK_INT < 21) {
            fragmentManager = getChildFragmentManager();
        } else {
            fragmentManager = getChildFragmentManager();
        }

        // The child is declared in the layout, so it exists right after inflation and can be
        // looked up here.
        gridViewFragment = (GridViewAndroidFragment) fragmentManager.findFragmentById(R.id.fragmentGridView);

        return inflatedView;
    }

    /**
     * The support library keeps a child from a layout's fragment tag marked as inflated after the
     * view is gone, so inflating the layout again (back from the channel screen) fails with a
     * duplicate id; the child goes with the view it was inflated in.
     */
    @Override
    public void onDestroyView() {
        if (gridViewFragment != null) {
            // Commits at once so that the removal finishes before the view goes away; allowing
            // state loss lets it run after the state has been saved.
            getChildFragmentManager().beginTransaction().remove(gridViewFragment).commitNowAllowingStateLoss();
            gridViewFragment = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (presenterHelper != null) {
            presenterHelper.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // super runs first here, unlike in onPause, where the helper pauses before super.
        super.onResume();

        if (presenterHelper != null) {
            presenterHelper.onResume(this, savedInstanceState, presenter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (presenterHelper != null) {
            presenterHelper.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    public void setOnItemClickListener(final OnCategoriesListClick onChannelsItemClickListener) {
        if (gridViewFragment != null) {
            gridViewFragment.setOnItemClickListener(onChannelsItemClickListener);
        }
    }

    public void stopProgramTimeProgressUpdate() {
        if (gridViewFragment != null) {
            gridViewFragment.stopProgramTimeProgressUpdate();
        }
    }

    public void startProgramTimeProgressUpdate() {
        if (gridViewFragment != null) {
            gridViewFragment.startProgramTimeProgressUpdate();
        }
    }

    /**
     * Callers show it while content loads; setAdapter and setEmptyText hide it.
     */
    public void setVisibleSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }

    public void setAdapter(ListAdapter listAdapter, int state, int selectedCategoryId) {
        spinner.setVisibility(View.GONE);
        if (gridViewFragment != null) {
            BaseAdapter adapter = (BaseAdapter) gridViewFragment.getAdapter();
            // The adapter already set is only invalidated; any other adapter, or null, is bound
            // with position restore.
            if (adapter != null && adapter == listAdapter) {
                adapter.notifyDataSetInvalidated();
            } else {
                gridViewFragment.setAdapter(listAdapter, state, selectedCategoryId);
            }
        }
    }

    public void setEmptyText(@StringRes int emptyTextId) {
        if (gridViewFragment != null) {
            // The spinner is hidden only when the child grid exists.
            spinner.setVisibility(View.GONE);
            gridViewFragment.setEmptyText(R.string.categoryIsEmpty);
        }
    }

    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        presenter = boundedPresenter;
    }

    /**
     * Static and holding the adapter only weakly, so pending messages do not keep an adapter
     * alive.
     */
    static class UpdateProgressHandler extends Handler {
        private final WeakReference<BaseAdapter> adapterWeakReference;

        UpdateProgressHandler(BaseAdapter adapter) {
            adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message refreshes the adapter and schedules the next one; once the adapter is
            // collected, no further message is scheduled and the loop ends.
            BaseAdapter adapter = adapterWeakReference.get();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                sendMessageDelayed(obtainMessage(), AppVariables.CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS);
            }
        }
    }

    public void setCategoryLabel(String categoryLabel) {
        // Uppercased with the default locale; a null label throws.
        categoriesLabel.setText(categoryLabel.toUpperCase());
    }

    public void closeDrawer() {
        // Do nothing
    }

    public void stopRefreshing() {
        // Do nothing
    }

    public void showRefreshing() {
        // Do nothing
    }

    /**
     * GridViewAndroidFragment's click handler closes this cursor right after onItemClick returns,
     * so implementations must read it at once.
     */
    public interface OnCategoriesListClick {
        void onItemClick(@Nullable Cursor channelRowCursor);
    }
}
