package ru.weltarel.wolfy.tv.microimpuls.base.presenter;

import android.app.Activity;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

// SKELETON: to be written by the sign-in job.
public class LoginViewPresenterHelper extends PresenterHelper<LoginViewActivity, LoginViewPresenter> {

    public LoginViewPresenterHelper(Activity activity, Class<? extends Activity> mainScreenClass) {
    }

    @Override
    protected LoginViewPresenter createPresenter() {
        return new LoginViewPresenter();
    }
}
