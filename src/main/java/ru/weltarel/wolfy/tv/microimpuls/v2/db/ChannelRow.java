package ru.weltarel.wolfy.tv.microimpuls.v2.db;

import android.database.Cursor;

/**
 * A channel row copied out of a cursor of the channels or programCategoryChannelList table, so
 * it stays usable after the cursor is closed.
 */
public class ChannelRow {
    private final int channelId;
    private final String channelName;
    private final String url;
    private final int parentControl;

    /**
     * Reads the cursor's current row, moving to the first one when it stands before it.
     */
    public ChannelRow(Cursor cursor) {
        if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }
        channelId = cursor.getInt(cursor.getColumnIndex(DBHelper.CHANNELS_KEY_CHANNEL_ID));
        channelName = cursor.getString(cursor.getColumnIndex(DBHelper.CHANNELS_KEY_CHANNEL_NAME));
        url = cursor.getString(cursor.getColumnIndex(DBHelper.CHANNELS_KEY_CHANNEL_URL));
        parentControl = cursor.getInt(cursor.getColumnIndex(DBHelper.CHANNELS_KEY_PARENT_CONTROL));
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getUrl() {
        return url;
    }

    public int getParentControl() {
        return parentControl;
    }
}
