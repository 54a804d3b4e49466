/*
 * Builds the search screen's presenter from the activity's Application.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

/**
 * Keeps the search presenter of a SearchViewFragment across its pauses.
 */
public class SearchPresenterHelper extends PresenterHelper<SearchViewFragment, SearchPresenter> {

    private final Application application;

    public SearchPresenterHelper(FragmentActivity activity, SearchViewFragment fragment) {
        // Only the Application is kept, so a presenter made from it refers to no activity.
        application = activity.getApplication();
    }

    @Override
    protected SearchPresenter createPresenter() {
        // Each call yields a new presenter with no query and no results.
        return new SearchPresenter(application);
    }
}
