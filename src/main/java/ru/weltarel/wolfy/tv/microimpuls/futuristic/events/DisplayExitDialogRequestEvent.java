package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Asks the main screen whether the subscriber wants to leave the app.
 */
public class DisplayExitDialogRequestEvent {
}
