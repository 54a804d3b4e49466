package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.os.Bundle;

/**
 * Joins a screen to its presenter: creates the presenter on the first resume, reuses the one the
 * screen hands back on later resumes, binds the view and tells the screen which presenter it has;
 * on pause it unbinds the view again.
 */
public abstract class PresenterHelper<V extends PresenterHelper.PresenterConnectedCallback, P extends BasePresenter> {

    public interface PresenterConnectedCallback {
        void onViewBounded(BasePresenter presenter);
    }

    private P presenter;

    protected abstract P createPresenter();

    @SuppressWarnings("unchecked")
    public void onResume(V view, Bundle savedInstanceState, P presenter) {
        if (presenter == null) {
            presenter = this.presenter != null ? this.presenter : createPresenter();
        }
        this.presenter = presenter;
        view.onViewBounded(presenter);
        presenter.bindView(view);
    }

    public void onPause() {
        if (presenter != null) {
            presenter.unbindView();
        }
    }

    /**
     * The presenter lives as long as this helper, so nothing has to be written to the state.
     */
    public void onSaveInstanceState(Bundle outState) {
    }
}
