/*
 * Turns the rows that its data source yields into category cards. The base adapter passes getView
 * one row cursor per position, and this class only inflates or reuses a card and fills it.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.app.Application;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;

/**
 * Category cards of the categories screen: each card shows the category's name.
 */
public class ProgramCategoriesCardAdapter extends FasterBaseAdapter {
    private final Application application;

    public ProgramCategoriesCardAdapter(Application application, FasterAdapterDataSource dataSource) {
        super(dataSource);
        this.application = application;
    }

    @Override
    protected View getView(Cursor row, View convertView, ViewGroup parent) {
        // A reused view is cast without a check, so the root of item_category_card must stay a
        // TextView.
        TextView card = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(application).inflate(R.layout.item_category_card, parent, false));
        // A null row leaves the card blank.
        card.setText(row == null ? "" : row.getString(row.getColumnIndex("name")));
        return card;
    }
}
