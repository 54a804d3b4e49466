/*
 * Shows a video library as one titled, horizontally scrolling row of films per genre, loaded page
 * by page. Creating the view starts a genre list fetch. Its bus event starts a first-page film
 * load for each genre stored in the database and records a paging entry for it in
 * loadMoreFilmsVideoLibraries. Each film-list event finds its entry by genre id, then either
 * builds the row from page 1 or appends the next page, reading rows from the database. Scrolling a
 * row makes its LoadMore callback add a null placeholder and start the next page's load. Events
 * arrive only between onStart and onStop, while the fragment is on the bus.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import im.micro.dimm.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.ListItem;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoadMoreFilmsVideoLibrary;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.VideoLibraryRecyclerItem;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.LoadMore;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.VideoLibraryAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedGenreListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedVideoListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.GenreListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.VideoListLoader;

public class VideoLibraryFragment extends Fragment {

    /**
     * Films per page. It is passed to every video list loader, and it is the modulus that tells a
     * list ending in a placeholder from a list of whole pages.
     */
    int limitFilmsOnPage = 10;

    LinearLayout linearLayoutRecyclerView;
    ProgressBar spinner;

    TextView nullGenres;

    /**
     * countGenres counts the first-page loads started. countContentGenres counts every film-list
     * event, including later pages and failures.
     */
    int countGenres = 0;
    int countContentGenres = 0;

    /**
     * One paging entry per genre, kept in database order and found by genre id. Each entry holds
     * the page number, the film count, the row's RecyclerView and its item list.
     */
    ArrayList<LoadMoreFilmsVideoLibrary> loadMoreFilmsVideoLibraries = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.video_library, container, false);

        linearLayoutRecyclerView = (LinearLayout) v.findViewById(R.id.videoLibraryRecyclerView);

        spinner = (ProgressBar) v.findViewById(R.id.spinner);

        nullGenres = (TextView) v.findViewById(R.id.nullGenres);

        // Loading starts as each view is created, and the genre answer comes back through the bus.
        // The rows of an earlier view are gone with it, so their genre entries and counts go too.
        loadMoreFilmsVideoLibraries.clear();
        countGenres = 0;
        countContentGenres = 0;
        downloadGenreList();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The spinner stays until the first genre row is added or the empty-library message
        // replaces it.
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Only starts the fetch. The result comes back later as an OnLoadedGenreListEvent. It reads a
     * string through getActivity, so it must run while the fragment is attached.
     */
    private void downloadGenreList(){
        String url = AppVariables.getGenresListUrl();
        String categoriesByGenres = getActivity().getResources().getString(R.string.categoriesByGenres);
        GenreListLoader genreListLoader = new GenreListLoader(getContext(), categoriesByGenres);
        genreListLoader.execute(url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedGenreListEvent event) {

        // An error code of -1 starts the fetch again at once, with no delay or attempt count.
        // Every other code goes on to read genres from the database.
        if (event.getErrorCode() == -1) {
            downloadGenreList();

        } else {

            // The shared connection is left open: the genres' page loaders write to it in the
            // background meanwhile, and closing it under them loses their pages.
            DBHelper dbHelper = DBHelper.getInstance();

            if (dbHelper != null) {

                Cursor filmGenres = dbHelper.getFilmGenres();

                if (filmGenres != null) {
                    // The cursor is moved to its first row before the count is checked, so the
                    // loop below starts on row one.
                    filmGenres.moveToFirst();

                    if (filmGenres.getCount() > 0) {

                        while (!filmGenres.isAfterLast()) {

                            int genreId = filmGenres.getInt(filmGenres.getColumnIndex("id"));

                            String url = AppVariables.getVideosListUrl();

                            // The entry is added before its loader starts, on the main thread. The
                            // matching event, also handled on the main thread, therefore finds an
                            // index.
                            loadMoreFilmsVideoLibraries.add(new LoadMoreFilmsVideoLibrary(genreId, limitFilmsOnPage, 1, -1, null, null));
                            VideoListLoader videoListLoader = new VideoListLoader(getContext(), genreId, limitFilmsOnPage, 1);
                            videoListLoader.execute(url);

                            filmGenres.moveToNext();
                            // Counts only genres whose load was started. It is compared with
                            // countContentGenres when an empty answer arrives.
                            countGenres++;

                        }

                    } else {

                        spinner.setVisibility(View.GONE);
                        nullGenres.setVisibility(View.VISIBLE);
                        nullGenres.setText(R.string.moviesUnavailable);
                    }

                    // The cursor is closed on both paths, empty or not.
                    filmGenres.close();
                }
            }

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onEvent(OnLoadedVideoListEvent event) {

        // Raised before any check, so error and later-page events also add to it.
        countContentGenres++;

        int errorCode = event.getErrorCode();

        // This is -1 when no entry has the event's genre id.
        int indexRecyclerView = getIndexLoadMoreRecyclerView(event.getVideoGenreId());

        LoadMoreFilmsVideoLibrary loadMoreFilms = indexRecyclerView != -1
                ? loadMoreFilmsVideoLibraries.get(indexRecyclerView) : null;

        // Any other non-zero code adds an error header for that genre, and the spinner is left
        // unchanged. A failed next page takes its loading placeholder and page number back, so
        // the genre can ask for that page again.
        if (errorCode != 0) {

            linearLayoutRecyclerView.addView(getHeader(getString(R.string.connectionEstablishingError)));

            // A null last item is the placeholder added by onLoadMore. A failed first page has no
            // item list yet, so nothing is rolled back.
            if (loadMoreFilms != null && loadMoreFilms.getListItems() != null
                    && loadMoreFilms.getListItems().get(loadMoreFilms.getListItems().size() - 1) == null) {
                loadMoreFilms.getListItems().remove(loadMoreFilms.getListItems().size() - 1);
                loadMoreFilms.setPageNumber(loadMoreFilms.getPageNumber() - 1);
                VideoLibraryAdapter adapter = (VideoLibraryAdapter) loadMoreFilms.getRecyclerView().getAdapter();
                // The removed position equals the new size. For example, 10 films plus a
                // placeholder drop from 11 to 10 items, and position 10 is reported removed.
                adapter.notifyItemRemoved(loadMoreFilms.getListItems().size());
                adapter.setLoaded();
            }

        } else {
            if(event.getCountFilms() == 0){
                // The empty-library message appears when the genre that answered last had zero
                // films and no genre row was added before it.
                if(countGenres == countContentGenres && linearLayoutRecyclerView.getChildCount() == 0) {
                    spinner.setVisibility(View.GONE);
                    nullGenres.setVisibility(View.VISIBLE);
                    nullGenres.setText(R.string.moviesUnavailable);
                }
                return;
            }

            DBHelper dbHelper;

            // A film count of -1 marks a genre whose row has not been built yet. The event's count
            // is stored first, because onLoadMore stops asking for pages once the list reaches it.
            if(indexRecyclerView != -1 && loadMoreFilms.getCountFilms() == -1) {
                dbHelper = DBHelper.getInstance();

                if (dbHelper != null) {

                    String nameGenre = dbHelper.getNameVideoGenre(event.getVideoGenreId());

                    {   // create new RecyclerView by Adapter
                        loadMoreFilms.setCountFilms(event.getCountFilms());
                        // The row's first page is read from the database, not from the event,
                        // using the entry's page number.
                        RecyclerView recyclerView = createViewAdapter(loadMoreFilms);

                        // The first successful genre hides the spinner. Later rows are added under
                        // it in the order their answers arrive, not in genre order.
                        spinner.setVisibility(View.GONE);
                        linearLayoutRecyclerView.addView(getHeader(nameGenre));
                        linearLayoutRecyclerView.addView(recyclerView);
                    }


                }

            } else if(indexRecyclerView != -1) {

                /*
                    Этот блок выполняется, когда для жанра уже существует установленный адаптер
                */
                if (loadMoreFilms.getListItems().size() % limitFilmsOnPage != 0) {
                    loadMoreFilms.getListItems().remove(loadMoreFilms.getListItems().size() - 1);
                    loadMoreFilms.getRecyclerView().getAdapter().notifyItemRemoved(loadMoreFilms.getListItems().size());
                } // Если кол-во элементов в массиве не делится на кол-во фильмов
                  // на одной странице, то этот блок сработает.
                  // Именно тут мы удаляем элемент загрузки - прогрессбар

                getMoreListItem(loadMoreFilms.getListItems(), event.getVideoGenreId(), loadMoreFilms.getPageNumber());
                // For example, with 10 films plus a placeholder, 11 % 10 is 1, so the placeholder
                // is dropped. Page 2's rows are then appended, which makes 20 when that page is
                // full.
                VideoLibraryAdapter adapter = (VideoLibraryAdapter) loadMoreFilms.getRecyclerView().getAdapter();
                adapter.notifyDataSetChanged();
                adapter.setLoaded();
            }




        }
    }

    /**
     * Builds a plain white text label of size 20 (scaled pixels, by TextView's default unit). It
     * serves both as a genre title and as the connection error line.
     */
    private TextView getHeader(String nameGenre) {
        TextView genreTextView = new TextView(getContext());
        genreTextView.setText(nameGenre);
        genreTextView.setTextColor(Color.WHITE);
        genreTextView.setTextSize(20);
        return genreTextView;
    }

    /**
     * Linear search that returns the first entry with the genre id, or -1 when there is none.
     */
    private int getIndexLoadMoreRecyclerView(int genreId){
        for(int i = 0; i < loadMoreFilmsVideoLibraries.size(); i++){
            if(loadMoreFilmsVideoLibraries.get(i).getGenreId() == genreId){
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a genre's horizontal row from its current page and stores the row view and item list
     * in the genre's entry. It also installs the LoadMore callback that asks for later pages.
     */
    private RecyclerView createViewAdapter(LoadMoreFilmsVideoLibrary recyclerViewItemLoader) {

        final int genreId = recyclerViewItemLoader.getGenreId();

        RecyclerView recyclerViewVideo = new RecyclerView(getContext());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        final ArrayList<ListItem> listItems = getList(recyclerViewItemLoader.getGenreId(), recyclerViewItemLoader.getPageNumber());

        recyclerViewVideo.setLayoutManager(linearLayoutManager);
        VideoLibraryAdapter videoLibraryAdapter = new VideoLibraryAdapter(recyclerViewVideo, getContext(), listItems);
        recyclerViewVideo.setAdapter(videoLibraryAdapter);

        int index = getIndexLoadMoreRecyclerView(genreId);
        loadMoreFilmsVideoLibraries.get(index).setRecyclerView(recyclerViewVideo);
        // The entry keeps the same list object that the callback below tests. Pages appended
        // through the entry therefore raise the size checked there.
        loadMoreFilmsVideoLibraries.get(index).setListItems(listItems);


        final VideoLibraryAdapter adapter = videoLibraryAdapter;

        final LoadMoreFilmsVideoLibrary recyclerViewLoader = loadMoreFilmsVideoLibraries.get(getIndexLoadMoreRecyclerView(genreId));

        adapter.setLoadMore(new LoadMore() {
            @Override
            public void onLoadMore() {
                // More is requested only while fewer items than the genre's film count are held. A
                // pending placeholder counts as one item.
                if (listItems.size() < recyclerViewLoader.getCountFilms()) {
                    listItems.add(null);
                    adapter.notifyItemInserted(listItems.size() - 1);

                    int indexRecyclerView = getIndexLoadMoreRecyclerView(genreId);

                    // The page number goes up before the loader starts, so the loader asks for the
                    // new page. A failed answer takes it back down.
                    loadMoreFilmsVideoLibraries.get(indexRecyclerView).setPageNumber(
                            loadMoreFilmsVideoLibraries.get(indexRecyclerView).getPageNumber() + 1);


                    LoadMoreFilmsVideoLibrary item = loadMoreFilmsVideoLibraries.get(getIndexLoadMoreRecyclerView(genreId));


                    String url = AppVariables.getVideosListUrl();

                    VideoListLoader videoListLoader = new VideoListLoader(getContext(),
                            item.getGenreId(),
                            item.getFilmLimit(),
                            item.getPageNumber());
                    videoListLoader.execute(url);

                }
                // Tested after any placeholder is added. For example, with a count of 11 and 10
                // films, the placeholder makes 11 and the page is 2, so the toast shows while that
                // page is still loading. Page 1 never shows it.
                if (listItems.size() >= recyclerViewLoader.getCountFilms()){
                    if(recyclerViewLoader.getPageNumber() != 1) {
                        Toast.makeText(getContext(), R.string.moviesUploaded, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return recyclerViewVideo;

    }

    /**
     * Returns a new list holding one page of the genre's films from the database, or an empty list
     * when there are none.
     */
    private ArrayList<ListItem> getList(int genreId, int pageNumber) {
        ArrayList<ListItem> arrayList = new ArrayList<>();

        getMoreListItem(arrayList, genreId, pageNumber);

        return arrayList;
    }

    /**
     * Appends, in cursor order, one item per database row of the given genre and page. Nothing is
     * appended when the helper or cursor is null or the page has no rows. The cursor is closed
     * once read.
     */
    private void getMoreListItem(ArrayList<ListItem> arrayList, int genreId, int pageNumber) {
        DBHelper dbHelper = DBHelper.getInstance();

        if (dbHelper != null) {
            Cursor getVideo = dbHelper.getVideoInfo(genreId, pageNumber);

            if (getVideo != null) {
                getVideo.moveToFirst();
                if (getVideo.getCount() > 0) {

                    while (!getVideo.isAfterLast()) {

                        String videoProvider = getVideo.getString(getVideo.getColumnIndex("provider"));
                        String previewImage = getVideo.getString(getVideo.getColumnIndex("thumbnailSmall"));
                        String nameFilm = getVideo.getString(getVideo.getColumnIndex("name"));
                        int yearFilm = getVideo.getInt(getVideo.getColumnIndex("year"));
                        String genreFilm = getVideo.getString(getVideo.getColumnIndex("genres"));
                        final int filmId = getVideo.getInt(getVideo.getColumnIndex("videoId"));

                        VideoLibraryRecyclerItem recyclerItem = new VideoLibraryRecyclerItem(previewImage, nameFilm, videoProvider, yearFilm, genreFilm, filmId);

                        arrayList.add(recyclerItem);

                        getVideo.moveToNext();

                    }
                }

                getVideo.close();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here means genre and page answers that arrive while the fragment is stopped
        // are not delivered to it.
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        BusProvider.unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        for(int i = 0; i < loadMoreFilmsVideoLibraries.size(); i++){

            LoadMoreFilmsVideoLibrary loadMoreFilms = loadMoreFilmsVideoLibraries.get(i);

            // This clears a placeholder left when a page answer arrived while the fragment was
            // stopped and unregistered. The size above the page limit skips a single short first
            // page, and only a null last entry is a placeholder: 21 entries ending in one drop
            // it, while a genre fully loaded with 25 films keeps them all.
            if (loadMoreFilms.getListItems() != null
                    && loadMoreFilms.getListItems().size() % limitFilmsOnPage != 0
                    && loadMoreFilms.getListItems().size() > limitFilmsOnPage
                    && loadMoreFilms.getListItems().get(loadMoreFilms.getListItems().size() - 1) == null) {
                loadMoreFilms.getListItems().remove(loadMoreFilms.getListItems().size() - 1);
                // As on error, the removed position is the new size.
                loadMoreFilms.getRecyclerView().getAdapter().notifyItemRemoved(loadMoreFilms.getListItems().size());

                VideoLibraryAdapter adapter = (VideoLibraryAdapter) loadMoreFilms.getRecyclerView().getAdapter();
                adapter.notifyDataSetChanged();
                // The whole row is redrawn and its loading state is ended. The page number is
                // kept, so scrolling asks for the following page.
                adapter.setLoaded();
            }
        }

        super.onResume();
    }
}
