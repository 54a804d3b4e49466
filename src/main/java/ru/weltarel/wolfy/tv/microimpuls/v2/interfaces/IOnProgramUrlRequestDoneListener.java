package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

/**
 * Called on the main thread with the stream URL of an archive program, or null when none could be
 * had.
 */
public interface IOnProgramUrlRequestDoneListener {
    void onProgramRequestDone(String urlResult);
}
