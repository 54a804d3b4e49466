package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.support.v4.app.FragmentActivity;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

// SKELETON: to be written by the search job.
public class SearchPresenterHelper extends PresenterHelper<SearchViewFragment, SearchPresenter> {

    public SearchPresenterHelper(FragmentActivity activity, SearchViewFragment fragment) {
    }

    @Override
    protected SearchPresenter createPresenter() {
        return new SearchPresenter();
    }
}
