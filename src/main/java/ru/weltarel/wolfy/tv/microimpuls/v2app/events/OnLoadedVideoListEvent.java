package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * A page of films of a genre was loaded; countFilms is the total count of the genre.
 */
public class OnLoadedVideoListEvent {
    private final int videoGenreId;
    private final int errorCode;
    private final int countFilms;

    public OnLoadedVideoListEvent(int videoGenreId, int errorCode, int countFilms) {
        this.videoGenreId = videoGenreId;
        this.errorCode = errorCode;
        this.countFilms = countFilms;
    }

    public int getVideoGenreId() {
        return videoGenreId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCountFilms() {
        return countFilms;
    }
}
