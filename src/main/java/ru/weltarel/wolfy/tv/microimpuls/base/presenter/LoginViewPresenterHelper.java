package ru.weltarel.wolfy.tv.microimpuls.base.presenter;

import android.app.Activity;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

/**
 * Joins the login screen to its presenter, which starts the given screen once signed in.
 */
public class LoginViewPresenterHelper extends PresenterHelper<LoginViewActivity, LoginViewPresenter> {

    private final Activity activity;
    private final Class<? extends Activity> mainScreenClass;

    public LoginViewPresenterHelper(Activity activity, Class<? extends Activity> mainScreenClass) {
        this.activity = activity;
        this.mainScreenClass = mainScreenClass;
    }

    @Override
    protected LoginViewPresenter createPresenter() {
        // The application context, as requests of the presenter may outlive the screen.
        return new LoginViewPresenter(activity.getApplicationContext(), mainScreenClass);
    }
}
