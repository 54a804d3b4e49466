package ru.weltarel.wolfy.tv.microimpuls.futuristic;

/**
 * Day header of the archive list; it also carries the list's one-line messages.
 */
public class ArchiveRecyclerHeader extends ListItem {
    private final String textDate;

    public ArchiveRecyclerHeader(String textDate) {
        this.textDate = textDate;
    }

    public String getTextDate() {
        return textDate;
    }
}
