package ru.weltarel.wolfy.tv.microimpuls.futuristic;

/**
 * One recorded program of the archive list: its begin time, name, age rating, day, archive
 * stream URL and telecast id.
 */
public class ArchiveRecyclerItem extends ListItem {
    private final String time;
    private final String name;
    private final String age;
    private final String date;
    private final String streamUrl;
    private final int id;

    public ArchiveRecyclerItem(String time, String name, String age, String date, String streamUrl, int id) {
        this.time = time;
        this.name = name;
        this.age = age;
        this.date = date;
        this.streamUrl = streamUrl;
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getAge() {
        return age;
    }

    public String getDate() {
        return date;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public int getId() {
        return id;
    }
}
