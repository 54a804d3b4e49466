package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

// SKELETON: to be written by the program guide job.
public class ProgramViewPresenterHelper extends PresenterHelper<ProgramFragment, ProgramViewPresenter> {

    public ProgramViewPresenterHelper(ProgramFragment fragment) {
    }

    @Override
    protected ProgramViewPresenter createPresenter() {
        return new ProgramViewPresenter();
    }
}
