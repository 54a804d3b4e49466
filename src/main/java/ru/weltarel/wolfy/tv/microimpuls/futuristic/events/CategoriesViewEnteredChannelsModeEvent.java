package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * The categories screen now shows the channels of one category.
 */
public class CategoriesViewEnteredChannelsModeEvent {
}
