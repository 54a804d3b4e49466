package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * Asks the categorized TV module to load the categories.
 */
public class RequestLoadCategorizedTvCategoriesEvent {
}
