/*
 * Requests the details of one film with the external-API parameter set to 1 and receives the
 * parsed integer status. A null result posts OnLoadedVideoDetailsEvent with -1. Status 0 posts it
 * with 0. Any other status shows a connection error toast and posts no event. Only the status code
 * reaches this class; the parsing is done by TvMiddlewareRequestParser.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;
import android.widget.Toast;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedVideoDetailsEvent;

public class VideoDetailLoader extends AsyncGetJsonInputStreamParse<String, Void, Integer>
{
    private int filmId;

    public VideoDetailLoader(Context context, int filmId)
    {
        super(context);

        this.filmId = filmId;
    }

    @Override
    protected Map<String, String> buildGetRequestParams()
    {
        final Map<String, String> nameValuePairs = new HashMap<>(5);

        nameValuePairs.put(context.getString(R.string.videoFilmId), String.valueOf(filmId));
        // The flag is sent as the text "1" on every request, and the film id is sent as decimal
        // text in the same way.
        nameValuePairs.put(context.getString(R.string.externalApiRequestParamName), String.valueOf(1));
        nameValuePairs.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));

        return nameValuePairs;
    }

    @Override
    protected Integer parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException
    {
        return TvMiddlewareRequestParser.videoDetailParseJackson(context, inputStream);
    }

    @Override
    protected void onPostExecute(Integer videoDetailParseJacksonResponse)
    {
        super.onPostExecute(videoDetailParseJacksonResponse);

        if(videoDetailParseJacksonResponse == null)
        {
            // Null becomes -1 so listeners still get an answer. A non-zero status, in contrast,
            // posts nothing and leaves them waiting.
            BusProvider.postDefault(new OnLoadedVideoDetailsEvent(-1));
        }
        else if(videoDetailParseJacksonResponse == 0)
        {
            BusProvider.postDefault(new OnLoadedVideoDetailsEvent(videoDetailParseJacksonResponse));
        }
        else
        {
            Toast.makeText(context, R.string.connectionEstablishingError, Toast.LENGTH_SHORT).show();
        }
    }
}
