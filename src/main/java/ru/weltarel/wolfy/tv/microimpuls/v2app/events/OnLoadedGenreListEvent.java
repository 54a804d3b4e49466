package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * The genre list was loaded; -1 means it could not be read.
 */
public class OnLoadedGenreListEvent {
    private final int errorCode;

    public OnLoadedGenreListEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
