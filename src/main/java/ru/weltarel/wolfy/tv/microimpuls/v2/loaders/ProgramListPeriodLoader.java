package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ProgramListPeriodLoaderEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

/**
 * Loads the archive programs of a channel for a period into the archive table and posts
 * ProgramListPeriodLoaderEvent with the answer's error code (null when nothing could be read).
 * It is run as execute(url, channelId, oldest boundary, newest boundary), the boundaries in UTC
 * seconds; those values are the ones sent.
 */
public class ProgramListPeriodLoader extends AsyncGetJsonInputStreamParse<String, Void, Integer>
{
    private String channelId;
    private String timeFrom;
    private String timeTo;

    public ProgramListPeriodLoader(Context context, String timeFrom, String timeTo, String channelId)
    {
        super(context);

        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.channelId = channelId;
    }

    @Override
    protected Integer doInBackground(String... params)
    {
        channelId = params[1];
        timeFrom = params[2];
        timeTo = params[3];
        return super.doInBackground(params);
    }

    @Override
    protected Map<String, String> buildGetRequestParams()
    {
        Map<String, String> nameValuePairs = sessionParams();
        nameValuePairs.put(context.getString(R.string.channelIdParamName), channelId);
        nameValuePairs.put(context.getString(R.string.timeFromParamName), timeFrom);
        nameValuePairs.put(context.getString(R.string.timeToParamName), timeTo);
        return nameValuePairs;
    }

    @Override
    protected Integer parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException
    {
        return TvMiddlewareRequestParser.programsListParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(Integer errorCode)
    {
        super.onPostExecute(errorCode);

        BusProvider.postDefault(new ProgramListPeriodLoaderEvent(errorCode));
    }
}
