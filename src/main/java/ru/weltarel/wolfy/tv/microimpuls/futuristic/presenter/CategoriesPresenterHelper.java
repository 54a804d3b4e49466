package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.support.v4.app.FragmentActivity;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

// SKELETON: to be written by the categories job.
public class CategoriesPresenterHelper extends PresenterHelper<ProgramCategoriesViewFragment, BasePresenter> {
    private final FragmentActivity activity;

    public CategoriesPresenterHelper(FragmentActivity activity, ProgramCategoriesViewFragment fragment) {
        this.activity = activity;
    }

    @Override
    protected BasePresenter createPresenter() {
        return new ProgramCategoriesPresenter(activity.getApplication());
    }
}
