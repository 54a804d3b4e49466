package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Application;
import android.content.pm.PackageManager;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;

/**
 * Opens the app's database and sets the version name that the user agent sends before any screen
 * starts.
 */
public class TvApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DBHelper.initDbHelper(this);
        new AppVariables(versionName());
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
