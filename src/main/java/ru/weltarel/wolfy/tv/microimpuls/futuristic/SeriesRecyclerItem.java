package ru.weltarel.wolfy.tv.microimpuls.futuristic;

/**
 * One action of a film's series list (an episode to play or a purchase): its button caption,
 * action name, stream URL, price and duration in minutes.
 */
public class SeriesRecyclerItem extends ListItem {
    private final String fileId;
    private final String videoId;
    private final String action;
    private final String caption;
    private final String price;
    private final String url;
    private final int duration;

    public SeriesRecyclerItem(String fileId, String videoId, String action, String caption, String price, String url, int duration) {
        this.fileId = fileId;
        this.videoId = videoId;
        this.action = action;
        this.caption = caption;
        this.price = price;
        this.url = url;
        this.duration = duration;
    }

    public String getTextButton() {
        return caption;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public String getPrice() {
        return price;
    }

    public int getDuration() {
        return duration;
    }
}
