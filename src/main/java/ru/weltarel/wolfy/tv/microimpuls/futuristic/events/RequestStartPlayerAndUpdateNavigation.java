package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Tap on a channel in the grid or the search results: asks the main screen to play it.
 */
public class RequestStartPlayerAndUpdateNavigation {
    private final int parentControl;
    private final int channelId;
    private final String url;
    private final String programTitle;

    public RequestStartPlayerAndUpdateNavigation(int parentControl, int channelId, String url, String programTitle) {
        this.parentControl = parentControl;
        this.channelId = channelId;
        this.url = url;
        this.programTitle = programTitle;
    }

    public int getParentControl() {
        return parentControl;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getUrl() {
        return url;
    }

    public String getProgramTitle() {
        return programTitle;
    }
}
