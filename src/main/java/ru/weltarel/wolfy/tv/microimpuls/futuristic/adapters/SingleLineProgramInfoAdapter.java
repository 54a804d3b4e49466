package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Plain text rows for the program list, such as a loading or error message, with no day
 * headers.
 */
public class SingleLineProgramInfoAdapter<T> extends ArrayAdapter<T> implements StickyListHeadersAdapter {

    public SingleLineProgramInfoAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    /**
     * An empty header, as these rows belong to no day.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : new View(getContext());
    }

    @Override
    public long getHeaderId(int position) {
        return 0;
    }
}
