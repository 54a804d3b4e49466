package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.support.v4.app.FragmentActivity;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

/**
 * Joins the categories screen to its presenter, whose model is the session's categorized TV
 * module, so the lists loaded for an earlier categories screen are drawn at once.
 */
public class CategoriesPresenterHelper extends PresenterHelper<ProgramCategoriesViewFragment, BasePresenter> {
    private final FragmentActivity activity;

    public CategoriesPresenterHelper(FragmentActivity activity, ProgramCategoriesViewFragment fragment) {
        this.activity = activity;
    }

    /**
     * Only one categories screen exists at a time, so the newest presenter is the one the module
     * calls back.
     */
    @Override
    protected BasePresenter createPresenter() {
        ProgramCategoriesPresenter presenter = new ProgramCategoriesPresenter(activity.getApplication());
        ServiceModuleCategorizedTv module = ServiceModuleCategorizedTv.getSessionModule(activity);
        presenter.setModel(module);
        module.setCallback(presenter);
        return presenter;
    }
}
