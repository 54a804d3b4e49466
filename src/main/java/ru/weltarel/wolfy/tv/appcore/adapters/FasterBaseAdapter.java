package ru.weltarel.wolfy.tv.appcore.adapters;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter over a table that keeps only the row ids in memory: the ids come from the first column
 * of the data source's id cursor, and each item is a fresh one-row cursor that its caller closes.
 * The ids are queried again after every data change notice.
 */
public abstract class FasterBaseAdapter extends BaseAdapter {

    public interface FasterAdapterDataSource {
        Cursor getRowIds();

        Cursor getRowById(long rowId);
    }

    private final FasterAdapterDataSource dataSource;
    private long[] rowIds;

    protected FasterBaseAdapter(FasterAdapterDataSource dataSource) {
        this.dataSource = dataSource;
    }

    private long[] rowIds() {
        if (rowIds == null) {
            Cursor idsCursor = dataSource.getRowIds();
            if (idsCursor == null) {
                return new long[0];
            }
            long[] ids = new long[idsCursor.getCount()];
            for (int i = 0; idsCursor.moveToPosition(i); i++) {
                ids[i] = idsCursor.getLong(0);
            }
            idsCursor.close();
            rowIds = ids;
        }
        return rowIds;
    }

    @Override
    public int getCount() {
        return rowIds().length;
    }

    @Override
    public long getItemId(int position) {
        return rowIds()[position];
    }

    /**
     * A new cursor on the row at the position; the caller closes it.
     */
    @Override
    public Cursor getItem(int position) {
        return dataSource.getRowById(getItemId(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor row = getItem(position);
        try {
            return getView(row != null && row.moveToFirst() ? row : null, convertView, parent);
        } finally {
            if (row != null) {
                row.close();
            }
        }
    }

    /**
     * Draws one row; the cursor stands on it, or is null when the row is gone.
     */
    protected abstract View getView(Cursor row, View convertView, ViewGroup parent);

    @Override
    public void notifyDataSetChanged() {
        rowIds = null;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        rowIds = null;
        super.notifyDataSetInvalidated();
    }
}
