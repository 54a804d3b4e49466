package ru.weltarel.wolfy.tv.microimpuls.base.presenter;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.base.view.ILoginView;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;

// SKELETON: to be written by the sign-in job.
public class LoginViewPresenter extends BasePresenter<Object, ILoginView> {

    @Override
    protected void initView() {
    }

    public void performLogin() {
    }

    public boolean handleBackPressed() {
        return false;
    }

    @Subscribe
    public void onEvent(OnLoadedLoginEvent event) {
    }
}
