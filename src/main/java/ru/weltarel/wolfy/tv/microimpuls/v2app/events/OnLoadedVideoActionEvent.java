package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * A video action succeeded, so the film details are to be reloaded.
 */
public class OnLoadedVideoActionEvent {
}
