package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * Asks the categorized TV module to load the channels of a category.
 */
public class RequestLoadCategorizedTvChannelCategoryEvent {
    private final int categoryId;
    private final boolean showLoadingAnim;

    public RequestLoadCategorizedTvChannelCategoryEvent(int categoryId, boolean showLoadingAnim) {
        this.categoryId = categoryId;
        this.showLoadingAnim = showLoadingAnim;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isShowLoadingAnim() {
        return showLoadingAnim;
    }
}
