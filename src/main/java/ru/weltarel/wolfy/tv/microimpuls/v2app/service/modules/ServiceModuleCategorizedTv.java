package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;

/**
 * Loads the categorized TV lists into the database tables the categories screen reads, and tells
 * its presenter. One module serves a whole session (one auth key): the categories screen is made
 * anew each time it is shown, and the lists loaded before stay valid for it. A new sign-in gets a
 * new module, so no list of another account or operator is taken as loaded.
 */
public class ServiceModuleCategorizedTv {

    public enum State {
        NOT_LOADED, LOADING, CATEGORIES_LIST_LOADED, ALL_LISTS_LOADED
    }

    public interface ServiceModuleCategorizedTvCallback {
        void onCategoriesListLoaded();

        void onChannelsListLoaded(int loadedCategoryId);

        void onChannelsListLoadingStart(boolean showLoadingAnim);
    }

    private static ServiceModuleCategorizedTv sessionModule;

    private final Context context;
    private final String authKey;
    private State state = State.NOT_LOADED;
    private ServiceModuleCategorizedTvCallback callback;

    private ServiceModuleCategorizedTv(Context context, String authKey) {
        this.context = context;
        this.authKey = authKey;
    }

    /**
     * The module of the signed-in session, on the bus. Registering again on each call keeps it
     * on the bus when the bus has been replaced.
     */
    public static ServiceModuleCategorizedTv getSessionModule(Context context) {
        String authKey = AppVariables.getAuthKey();
        if (sessionModule == null || !TextUtils.equals(sessionModule.authKey, authKey)) {
            if (sessionModule != null) {
                BusProvider.unregister(sessionModule);
            }
            sessionModule = new ServiceModuleCategorizedTv(context.getApplicationContext(), authKey);
        }
        BusProvider.registerIfNotExists(sessionModule);
        return sessionModule;
    }

    public State getState() {
        return state;
    }

    public void setCallback(ServiceModuleCategorizedTvCallback callback) {
        this.callback = callback;
    }

    /**
     * A failed load goes back to NOT_LOADED without a callback: the presenter would ask again at
     * once. Showing the screen again retries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLoadCategorizedTvCategoriesEvent event) {
        state = State.LOADING;
        new CategorizedTvRequest(context, null) {
            @Override
            protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
                return TvMiddlewareRequestParser.categorizedCategoriesListParseJackson(context, inputStream);
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                if (!Boolean.TRUE.equals(loaded)) {
                    state = State.NOT_LOADED;
                    showLoadError();
                    return;
                }
                state = State.CATEGORIES_LIST_LOADED;
                if (callback != null) {
                    callback.onCategoriesListLoaded();
                }
            }
        }.execute(AppVariables.getProgramCategoryListUrl());
    }

    /**
     * The channel table holds one category at a time, so it counts as not loaded until the asked
     * one is in. Requests run one after another (AsyncTask's serial executor), so the table ends
     * with the category asked last.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLoadCategorizedTvChannelCategoryEvent event) {
        final int categoryId = event.getCategoryId();
        if (state == State.ALL_LISTS_LOADED) {
            state = State.CATEGORIES_LIST_LOADED;
        }
        if (callback != null) {
            callback.onChannelsListLoadingStart(event.isShowLoadingAnim());
        }
        new CategorizedTvRequest(context, String.valueOf(categoryId)) {
            @Override
            protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
                return TvMiddlewareRequestParser.categorizedChannelsListParseJackson(context, inputStream, categoryId);
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                if (Boolean.TRUE.equals(loaded)) {
                    state = State.ALL_LISTS_LOADED;
                } else {
                    showLoadError();
                }
                if (callback != null) {
                    callback.onChannelsListLoaded(categoryId);
                }
            }
        }.execute(AppVariables.getProgramCategoryChannelsListUrl());
    }

    private void showLoadError() {
        Toast.makeText(context, R.string.noConnection, Toast.LENGTH_SHORT).show();
    }

    /**
     * A request of the session: auth key, client id, device, and the category when one is given.
     */
    private abstract static class CategorizedTvRequest extends AsyncGetJsonInputStreamParse<String, Void, Boolean> {
        private final String categoryId;

        CategorizedTvRequest(Context context, String categoryId) {
            super(context);
            this.categoryId = categoryId;
        }

        @Override
        protected Map<String, String> buildGetRequestParams() {
            Map<String, String> nameValuePairs = sessionParams();
            nameValuePairs.put(context.getString(R.string.categoryIdParamName), categoryId);
            return nameValuePairs;
        }
    }
}
