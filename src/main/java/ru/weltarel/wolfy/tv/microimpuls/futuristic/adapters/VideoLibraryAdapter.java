/*
 * Displays the video library as a paged list of films, with a spinner row while more entries load.
 * The constructor attaches a scroll listener that calls the LoadMore callback once the last
 * visible row comes within visibleThreshold of the end. It then sets isLoading so it fires only
 * once per page, and the owner must call setLoaded to re-arm it. A null list element stands for
 * the spinner row. Film rows get a Picasso-loaded poster, a title and a year/provider/genre line,
 * and a tap opens the film info screen with the film's name and id.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import java.util.List;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.ListItem;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.VideoFilmInfo;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.VideoLibraryRecyclerItem;

public class VideoLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Refreshed from the layout manager on each scroll event and only read within that same event.
     */
    int lastVisibleItem, totalItemCount;
    /**
     * True from the moment a page is requested until setLoaded is called, and blocks further
     * requests in between.
     */
    boolean isLoading;
    LoadMore loadMore;
    /**
     * How many rows from the end trigger a request; with 1, the last row becoming visible is
     * enough.
     */
    int visibleThreshold = 1;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private final Context context;
    private final List<ListItem> listItems;

    @Override
    public int getItemViewType(int position) {
        // A null element is the only thing that selects the spinner row; any non-null element is
        // treated as a film and cast to VideoLibraryRecyclerItem when bound.
        return listItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public VideoLibraryAdapter(RecyclerView recyclerView, Context context, List<ListItem> listItems) {
        this.context = context;
        this.listItems = listItems;

        // The RecyclerView must already have a LinearLayoutManager set before this constructor
        // runs, since the cast and the listener depend on it.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // Ask for the next page once the end of the list comes within visibleThreshold items
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: with 20 rows and the last visible at position 19, 20 <= 19 + 1 triggers
                // a request; at position 18, 20 <= 19 does not.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (loadMore != null) {
                        loadMore.onLoadMore();
                    }
                    // Set after the callback so scroll events that arrive during the load do not
                    // request the same page again.
                    isLoading = true;
                }
            }
        });
    }

    public void setLoadMore(LoadMore loadMore) {
        this.loadMore = loadMore;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_video_library, parent, false);
            viewHolder = new VHItem(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_loading, parent, false);
            viewHolder = new VHLoading(view);
        }
        return viewHolder;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof VHItem) {
            VideoLibraryRecyclerItem currentItem = (VideoLibraryRecyclerItem) listItems.get(position);
            VHItem viewHolderItem = (VHItem) holder;

            downloadWithPicasso(viewHolderItem.moviePreviewImage, currentItem.getPreviewImage());

            viewHolderItem.movieTitle.setText(currentItem.getNameFilm());

            // An empty provider drops its slot from the line: year 2010 and genre "Drama" give
            // "2010, Drama", while provider "X" gives "2010, X, Drama". The %d is formatted with
            // the default locale, which the SuppressLint above allows.
            if (currentItem.getVideoProvider().equals("")) {
                viewHolderItem.filmInfo.setText(String.format("%d, %s", currentItem.getYear(), currentItem.getGenreFilm()));
            } else {
                viewHolderItem.filmInfo.setText(String.format("%d, %s, %s", currentItem.getYear(), currentItem.getVideoProvider(), currentItem.getGenreFilm()));
            }

            viewHolderItem.filmId = currentItem.getFilmId();
        } else if (holder instanceof VHLoading) {
            VHLoading loadingHolder = (VHLoading) holder;
            // Indeterminate mode lets the bar animate without a known progress value.
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * The owner must call this once the requested page has been added; until then the scroll
     * listener requests no further page.
     */
    public void setLoaded() {
        isLoading = false;
    }

    class VHLoading extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public VHLoading(View v) {
            super(v);
            progressBar = v.findViewById(R.id.spinnerLoading);
        }
    }

    private class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView moviePreviewImage;
        TextView movieTitle, filmInfo;
        LinearLayout linearLayout;
        int filmId;

        public VHItem(View itemView) {
            super(itemView);
            moviePreviewImage = itemView.findViewById(R.id.moviePreviewImage);
            movieTitle = itemView.findViewById(R.id.movieTitle);
            filmInfo = itemView.findViewById(R.id.filmInfo);
            linearLayout = itemView.findViewById(R.id.filmsLinearLayout);
            linearLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, VideoFilmInfo.class);

            Bundle bundle = new Bundle();
            // The name is read back from the bound title view, and the id comes from the holder
            // field set in onBindViewHolder.
            bundle.putString("nameFilm", movieTitle.getText().toString());
            bundle.putInt("filmId", filmId);

            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void downloadWithPicasso(final ImageView imageView, final String url) {

        // With either one missing there is nowhere to load into, so the call returns without doing
        // anything.
        if (context == null || imageView == null) {
            return;
        }

        Callback picassoCallback = new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                Log.v("Picasso", "Could not fetch image for video film");
                // On failure the poster shows a placeholder drawable instead of staying blank.
                imageView.setImageResource(R.drawable.vod_placeholder_wrong);
            }

        };

        // With an empty or null URL no load starts, and the recycled ImageView keeps whatever
        // image it showed before.
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context).load(url).into(imageView, picassoCallback);
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Layout and adapter positions can differ while adapter updates are pending; both are only
        // logged here.
        int layoutPos = holder.getLayoutPosition();
        Log.d("ContentValues", "onViewAttachedToWindow: getayoutPosition = " + layoutPos);
        int adapterPos = holder.getAdapterPosition();
        Log.d("ContentValues", "onViewAttachedToWindow: getAdapterPosition = " + adapterPos);

    }

}
