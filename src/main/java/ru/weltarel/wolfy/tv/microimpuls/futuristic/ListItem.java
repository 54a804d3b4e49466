package ru.weltarel.wolfy.tv.microimpuls.futuristic;

/**
 * Base of the rows of the archive, series and video library lists; each adapter tells its rows
 * apart by their subclass.
 */
public abstract class ListItem {
}
