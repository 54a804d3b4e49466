package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

// SKELETON: to be written by the categories job.
public class ServiceModuleCategorizedTv {

    public enum State {
        NOT_LOADED, LOADING, CATEGORIES_LIST_LOADED, ALL_LISTS_LOADED
    }

    public interface ServiceModuleCategorizedTvCallback {
        void onCategoriesListLoaded();

        void onChannelsListLoaded(int loadedCategoryId);

        void onChannelsListLoadingStart(boolean showLoadingAnim);
    }

    private State state = State.NOT_LOADED;

    public State getState() {
        return state;
    }
}
