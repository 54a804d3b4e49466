package ru.weltarel.wolfy.tv.microimpuls;

import android.content.Context;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;

/**
 * Playing a channel: the stream URL of a channel is not stored, the middleware gives it for each
 * play.
 */
public final class PlayAction {

    public interface ChannelUrlRedirectCallback {
        /**
         * Runs on the main thread with the channel's stream URL, or null when none was given.
         */
        void onResolve(String url);
    }

    private PlayAction() {
    }

    public static void resolveChannelUrlRedirect(Context context, final int channelId, final ChannelUrlRedirectCallback callback) {
        new AsyncGetJsonInputStreamParse<String, Void, String>(context) {
            @Override
            protected Map<String, String> buildGetRequestParams() {
                Map<String, String> nameValuePairs = sessionParams();
                nameValuePairs.put(context.getString(R.string.channelIdParamName), String.valueOf(channelId));
                return nameValuePairs;
            }

            @Override
            protected String parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
                return TvMiddlewareRequestParser.channelUrlParseJackson(inputStream);
            }

            @Override
            protected void onPostExecute(String url) {
                callback.onResolve(url);
            }
        }.execute(AppVariables.getChannelUrl());
    }
}
