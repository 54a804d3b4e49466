package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Paging state of one genre row of the video library: the page last asked for, the genre's total
 * film count (-1 until the first page is shown), and the row's view and the list its adapter
 * shows.
 */
public class LoadMoreFilmsVideoLibrary {
    private final int genreId;
    private final int filmLimit;
    private int pageNumber;
    private int countFilms;
    private RecyclerView recyclerView;
    private ArrayList<ListItem> listItems;

    public LoadMoreFilmsVideoLibrary(int genreId, int filmLimit, int pageNumber, int countFilms, RecyclerView recyclerView, ArrayList<ListItem> listItems) {
        this.genreId = genreId;
        this.filmLimit = filmLimit;
        this.pageNumber = pageNumber;
        this.countFilms = countFilms;
        this.recyclerView = recyclerView;
        this.listItems = listItems;
    }

    public int getGenreId() {
        return genreId;
    }

    public int getFilmLimit() {
        return filmLimit;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getCountFilms() {
        return countFilms;
    }

    public void setCountFilms(int countFilms) {
        this.countFilms = countFilms;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public ArrayList<ListItem> getListItems() {
        return listItems;
    }

    public void setListItems(ArrayList<ListItem> listItems) {
        this.listItems = listItems;
    }
}
