/*
 * Declares the click callback that receives the ChannelRow of the chosen channel.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

/**
 * A view that lists channels.
 */
public interface IChannelsListViewContent {

    interface OnChannelsItemClickListener {
        void onItemClick(ChannelRow channelRow);
    }
}
