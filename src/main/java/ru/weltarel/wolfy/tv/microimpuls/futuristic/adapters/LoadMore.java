/*
 * Callback the video library adapter fires when scrolling nears the end.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

public interface LoadMore {
    void onLoadMore();
}
