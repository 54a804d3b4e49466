/*
 * Binds each cursor row of a channel list to a tile view and fills its icon, channel name, current
 * program name and a 0 to 100 progress bar. A recycled view is reused when one is given. A null
 * row blanks the tile. An empty icon URL cancels any pending Picasso load before clearing the
 * image; otherwise IconViewWorker loads the icon, with Picasso's memory cache switched on or off
 * by iconsCacheEnabled.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.app.Application;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;

/**
 * Channel tiles of a category: icon, name, the current program and how much of it has passed.
 * The screen redraws the tiles every 20 s, so the progress follows the clock.
 */
public class AndroidGridViewAdapter extends FasterBaseAdapter {
    private final Application application;
    private final boolean iconsCacheEnabled;

    public AndroidGridViewAdapter(Application application, FasterAdapterDataSource dataSource, boolean iconsCacheEnabled) {
        super(dataSource);
        this.application = application;
        this.iconsCacheEnabled = iconsCacheEnabled;
    }

    @Override
    protected View getView(Cursor row, View convertView, ViewGroup parent) {
        // A recycled tile is reused as is, so every branch below must overwrite each field it
        // shows.
        View tile = convertView != null ? convertView
                : LayoutInflater.from(application).inflate(R.layout.item_channel_tile, parent, false);
        ImageView icon = (ImageView) tile.findViewById(R.id.channelTileIcon);
        TextView name = (TextView) tile.findViewById(R.id.channelTileName);
        TextView program = (TextView) tile.findViewById(R.id.channelTileProgram);
        ProgressBar progress = (ProgressBar) tile.findViewById(R.id.channelTileProgress);
        // A null row clears all four fields, so a reused tile shows nothing from its previous
        // channel.
        if (row == null) {
            name.setText("");
            program.setText("");
            progress.setProgress(0);
            icon.setImageDrawable(null);
            return tile;
        }
        name.setText(row.getString(row.getColumnIndex("channelName")));
        program.setText(row.getString(row.getColumnIndex("programName")));
        progress.setProgress(programProgress(row.getLong(row.getColumnIndex("programBeginTime")),
                row.getLong(row.getColumnIndex("programEndTime"))));

        String iconUrl = row.getString(row.getColumnIndex("icon"));
        if (TextUtils.isEmpty(iconUrl)) {
            // a recycled tile must not keep another channel's icon
            Picasso.with(application).cancelRequest(icon);
            icon.setImageDrawable(null);
        } else {
            // The worker gets no default image, so it sets no placeholder or error image; the icon
            // load runs asynchronously.
            new IconViewWorker(application, iconsCacheEnabled).setIconFromCacheOrReload(icon, iconUrl);
        }
        return tile;
    }

    /**
     * Percent of the program passed now; times are seconds, 0 when they are unknown.
     */
    static int programProgress(long beginSeconds, long endSeconds) {
        // A begin of zero or less, or an end not after the begin, counts as unknown times; this
        // check also keeps the division below from dividing by zero.
        if (beginSeconds <= 0 || endSeconds <= beginSeconds) {
            return 0;
        }
        // Seconds since the program began, by the device clock; this is negative before the
        // program starts.
        long passed = System.currentTimeMillis() / 1000 - beginSeconds;
        // Multiplying before dividing keeps whole percents: begin 1000, end 4600, now 2800 gives
        // 1800 * 100 / 3600 = 50. Before the start the result clamps to 0, and after the end it
        // clamps to 100.
        return (int) Math.max(0, Math.min(100, passed * 100 / (endSeconds - beginSeconds)));
    }
}
