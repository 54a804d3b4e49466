/*
 * Shows a channel's archived programmes as a scrolling list in which date header rows are mixed
 * with programme rows, all taken from one shared list of items. getItemViewType picks each row's
 * kind from the runtime class of its list element. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder copies the element's values into the holder. A programme row keeps
 * its date, id and stream URL in the holder, so a tap can open the archive info screen with those
 * values plus the adapter's channel id.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.micro.dimm.R;

import java.util.List;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveInfoActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveRecyclerHeader;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveRecyclerItem;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ListItem;

public class ArchiveListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private final Context context;
    private final int channelId;
    /**
     * Held by reference, not copied. Every element must be an ArchiveRecyclerHeader or an
     * ArchiveRecyclerItem, because binding casts to one of these two classes.
     */
    private final List<ListItem> listItems;

    public ArchiveListAdapter(List<ListItem> listItems, int channelId, Context context) {
        this.listItems = listItems;
        this.channelId = channelId;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_header, parent, false);
            viewHolder = new VHHeader(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_list_item, parent, false);
            viewHolder = new VHItem(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VHHeader) {
            // The holder kind was chosen from this same position's class in getItemViewType, so
            // this cast matches as long as the list is not changed without notifying the adapter.
            ArchiveRecyclerHeader currentItem = (ArchiveRecyclerHeader) listItems.get(position);
            VHHeader headerHolder = (VHHeader) holder;
            headerHolder.textDate.setText(currentItem.getTextDate());
        } else if (holder instanceof VHItem) {
            ArchiveRecyclerItem currentItem = (ArchiveRecyclerItem) listItems.get(position);
            VHItem viewHolderItem = (VHItem) holder;
            viewHolderItem.programAge.setText(currentItem.getAge());
            viewHolderItem.programName.setText(currentItem.getName());
            viewHolderItem.programTime.setText(currentItem.getTime());
            // Stored on the recycled holder because the click handler reads them later; each
            // rebind overwrites them, so a tap uses the row's current item.
            viewHolderItem.currentDate = currentItem.getDate();
            viewHolderItem.programId = currentItem.getId();
            viewHolderItem.streamUrl = currentItem.getStreamUrl();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderItemPosition(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * A row counts as a header only when its element is an ArchiveRecyclerHeader; every other
     * element is treated as a programme row.
     */
    private boolean isHeaderItemPosition(int position) {
        return listItems.get(position) instanceof ArchiveRecyclerHeader;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        String currentDate;
        int programId;
        String streamUrl;
        LinearLayout linearLayout;
        TextView programTime;
        TextView programName;
        TextView programAge;

        public VHItem(View itemView) {
            super(itemView);
            programTime = itemView.findViewById(R.id.programStartTime);
            programName = itemView.findViewById(R.id.programName);
            programAge = itemView.findViewById(R.id.programRatingTextView);
            linearLayout = itemView.findViewById(R.id.openPvrPlayer);
            linearLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ArchiveInfoActivity.class);

            Bundle bundle = new Bundle();
            // For name "News", date "Mon" and time "10:00" the summary becomes "News , Mon 10:00".
            // The name and time are read back from the bound text views, not from the item.
            bundle.putString("infoProgram", programName.getText() + " , " + currentDate + " " + programTime.getText());
            bundle.putInt("programId", programId);
            bundle.putString("programDay", currentDate);
            bundle.putString("streamUrl", streamUrl);
            bundle.putInt("channelId", channelId);

            intent.putExtras(bundle);
            // Needed because context may not be an Activity, and starting an activity from a
            // non-Activity context without a new-task flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private class VHHeader extends RecyclerView.ViewHolder {
        TextView textDate;

        public VHHeader(View itemView) {
            super(itemView);
            textDate = itemView.findViewById(R.id.pvrDateText);
        }
    }
}
