/*
 * Asks for the stream URL of one archive program on the parent task's background thread and passes
 * the parsed string to the listener. The URL to call is the first execute parameter, which the
 * parent reads; every request value comes from the constructor. Unlike ProgramListPeriodLoader, it
 * sends the auth key given to it on top of clientParams, not the session's key from sessionParams.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;
import android.text.TextUtils;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.IOnProgramUrlRequestDoneListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;

/**
 * Asks for the stream URL of an archive program starting at the given UTC second and hands it to
 * the listener on the main thread; an empty answer counts as no URL.
 */
public class ProgramUrlLoader extends AsyncGetJsonInputStreamParse<String, Void, String>
{
    private final int channelId;
    private final String authKey;
    private final long programId;
    private final long startUtcSeconds;
    private final IOnProgramUrlRequestDoneListener listener;

    public ProgramUrlLoader(Context context, int channelId, String authKey, long programId, long startUtcSeconds, IOnProgramUrlRequestDoneListener listener)
    {
        super(context);

        this.channelId = channelId;
        this.authKey = authKey;
        this.programId = programId;
        this.startUtcSeconds = startUtcSeconds;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> buildGetRequestParams()
    {
        // Starts from the client id and device only, so the constructor's auth key is the one
        // sent.
        final Map<String, String> nameValuePairs = clientParams();
        nameValuePairs.put(context.getString(R.string.authkey), authKey);
        nameValuePairs.put(context.getString(R.string.channelIdParamName), String.valueOf(channelId));
        nameValuePairs.put(context.getString(R.string.programIdParamName), String.valueOf(programId));
        nameValuePairs.put(context.getString(R.string.startTimeParamName), String.valueOf(startUtcSeconds));
        return nameValuePairs;
    }

    @Override
    protected String parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException
    {
        return TvMiddlewareRequestParser.programUrlRequestParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(String url)
    {
        super.onPostExecute(url);

        // Runs on the main thread. The parent turns any network or parse failure into null, and
        // the parser may return an empty string. Both reach the listener as null, so it only ever
        // sees null or a non-empty URL.
        listener.onProgramRequestDone(TextUtils.isEmpty(url) ? null : url);
    }
}
