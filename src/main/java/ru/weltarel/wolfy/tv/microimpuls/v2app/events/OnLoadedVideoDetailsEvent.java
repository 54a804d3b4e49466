package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * The film details were loaded; -1 means they could not be read.
 */
public class OnLoadedVideoDetailsEvent {
    private final int errorCode;

    public OnLoadedVideoDetailsEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
