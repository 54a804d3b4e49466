/*
 * Lists the episodes of a video series as buttons and binds each SeriesRecyclerItem's label, id,
 * action, URL, price and duration into its holder. On a tap, the holder's action decides what
 * happens. The two playable actions open the video player with the stream and an end time. Any
 * other action posts a payment-confirmation request on the event bus for a subscriber to handle.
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

import ru.weltarel.wolfy.tv.microimpuls.futuristic.ListItem;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.PlayVideoActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.SeriesRecyclerItem;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestConfirmationPay;

public class SeriesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final List<ListItem> listItems;

    public SeriesListAdapter(List<ListItem> listItems, Context context) {
        this.listItems = listItems;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_library_series_item, parent, false);
        return new VHItem(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Every element must be a SeriesRecyclerItem, since there is a single view type and no
        // type check before the cast.
        SeriesRecyclerItem currentItem = (SeriesRecyclerItem) listItems.get(position);
        VHItem viewHolderItem = (VHItem) holder;
        viewHolderItem.seriesNumber.setText(currentItem.getTextButton());
        viewHolderItem.videoId = currentItem.getVideoId();
        viewHolderItem.action = currentItem.getAction();
        viewHolderItem.streamUrl = currentItem.getUrl();
        viewHolderItem.price = currentItem.getPrice();
        viewHolderItem.durationMinutes = currentItem.getDuration();
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout linearLayout;
        TextView seriesNumber;
        String streamUrl;
        String videoId;
        String action;
        String price;
        int durationMinutes;

        public VHItem(View itemView) {
            super(itemView);
            seriesNumber = itemView.findViewById(R.id.seriesNumber);
            linearLayout = itemView.findViewById(R.id.seriesButton);
            linearLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only these two action values start playback directly; every other value goes to the
            // payment branch.
            if (action.equals("get_video_url") || action.equals("get_trailer_url")) {
                Intent intent = new Intent(context, PlayVideoActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("streamUrl", streamUrl);
                // videoId is kept as a string but must hold a decimal integer here, or parseInt
                // throws NumberFormatException.
                bundle.putInt("filmId", Integer.parseInt(videoId));
                // Converts minutes to milliseconds for the player's end time: 90 minutes gives 90
                // * 60 * 1000 = 5,400,000.
                int durationMs = durationMinutes * 60 * 1000;
                bundle.putInt("videoEndTime", durationMs);

                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            } else {
                // Hands the price, video id and action to whichever subscriber handles
                // RequestConfirmationPay on the default bus; this branch starts no activity
                // itself.
                BusProvider.postDefault(new RequestConfirmationPay(price, videoId, action));
            }
        }
    }
}
