package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Event asking to leave fullscreen.
 */
public class OutFullscreenEvent {
}
