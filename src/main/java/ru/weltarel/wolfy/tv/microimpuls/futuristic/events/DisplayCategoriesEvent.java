package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Back on the categories screen: return from a channel list to the categories, or ask to exit from the categories.
 */
public class DisplayCategoriesEvent {
}
