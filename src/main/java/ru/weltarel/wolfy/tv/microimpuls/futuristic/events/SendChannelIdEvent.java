package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Sticky event naming the channel the channel screen shows next; the screen removes it once read.
 */
public class SendChannelIdEvent {
    private final int channelId;

    public SendChannelIdEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
