package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;

// SKELETON: to be written by the search job.
public class SearchPresenter extends BasePresenter<Object, SearchViewFragment> {

    @Override
    protected void initView() {
    }

    public void setSearchQuery(String query) {
    }

    public void onSearchCancelled() {
    }

    @Subscribe
    public void onEvent(OutFullscreenEvent event) {
    }
}
