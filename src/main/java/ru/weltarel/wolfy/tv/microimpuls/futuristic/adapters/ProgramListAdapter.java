package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.micro.dimm.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The programs of a channel under one header per local day. Each item is a row of the program
 * table; the program running now is marked, and notifyDataSetChanged moves the mark on as time
 * passes.
 */
public class ProgramListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final Context context;
    private final List<ContentValues> programs;

    public ProgramListAdapter(Context context, List<ContentValues> programs) {
        this.context = context;
        this.programs = programs;
    }

    @Override
    public int getCount() {
        return programs.size();
    }

    @Override
    public ContentValues getItem(int position) {
        return programs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.program_list_item, parent, false);
        }
        long begin = beginMillis(position);
        long end = getItem(position).getAsLong("programEndTime") * 1000L;
        long now = System.currentTimeMillis();

        ((TextView) convertView.findViewById(R.id.programRowTime)).setText(new SimpleDateFormat("HH:mm").format(begin));
        ((TextView) convertView.findViewById(R.id.programRowName)).setText(getItem(position).getAsString("programName"));
        convertView.findViewById(R.id.programRowNow).setVisibility(begin <= now && now < end ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * The day of the program's begin, e.g. "Monday, 05.05.2025", with the first letter upper-cased
     * as in the archive list.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.archive_header, parent, false);
        }
        String dayText = new SimpleDateFormat("EEEE, dd.MM.yyyy").format(beginMillis(position));
        ((TextView) convertView).setText(dayText.substring(0, 1).toUpperCase() + dayText.substring(1));
        return convertView;
    }

    /**
     * Programs beginning on the same local day share a header; a program running past midnight
     * stays under the day it began.
     */
    @Override
    public long getHeaderId(int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(beginMillis(position));
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }

    private long beginMillis(int position) {
        return getItem(position).getAsLong("programBeginTime") * 1000L;
    }
}
