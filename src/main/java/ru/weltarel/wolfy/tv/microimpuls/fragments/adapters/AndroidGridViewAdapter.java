package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;

// SKELETON: to be written by the categories job.
public class AndroidGridViewAdapter extends FasterBaseAdapter {
    private final Application application;

    public AndroidGridViewAdapter(Application application, FasterAdapterDataSource dataSource, boolean iconsCacheEnabled) {
        super(dataSource);
        this.application = application;
    }

    @Override
    protected View getView(Cursor row, View convertView, ViewGroup parent) {
        return new TextView(application);
    }
}
