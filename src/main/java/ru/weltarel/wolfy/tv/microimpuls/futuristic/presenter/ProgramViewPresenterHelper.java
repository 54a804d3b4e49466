package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

/**
 * Keeps the program guide presenter of a ProgramFragment across its pauses; it is made in
 * onCreateView, when the fragment already has its activity.
 */
public class ProgramViewPresenterHelper extends PresenterHelper<ProgramFragment, ProgramViewPresenter> {

    private final Context context;

    public ProgramViewPresenterHelper(ProgramFragment fragment) {
        context = fragment.getActivity().getApplicationContext();
    }

    @Override
    protected ProgramViewPresenter createPresenter() {
        return new ProgramViewPresenter(context);
    }
}
