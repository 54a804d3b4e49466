/*
 * Requests one page of films for a genre, limited to filmLimit entries, with the package and
 * announcement filters set to 0 and the system language attached, then parses the reply into an
 * OnLoadedVideoListEvent. The genre id and the page number go both into the request and to the
 * parser. After parsing, onPostExecute posts an event to the default bus in every case and shows a
 * toast when the page failed.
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
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedVideoListEvent;

/**
 * Loads one page of films for a genre and posts its event, with the error code when the page
 * failed.
 */
public class VideoListLoader extends AsyncGetJsonInputStreamParse<String, Void, OnLoadedVideoListEvent>
{
    private int genreId;
    /**
     * This is the page size and the next field is the page index. Both are sent as decimal text,
     * so a limit of 20 on page 3 sends "20" and "3".
     */
    private int filmLimit;
    private int videoListPage;

    public VideoListLoader(Context context, int genreId, int filmLimit, int videoListPage)
    {
        super(context);

        this.genreId = genreId;
        this.filmLimit = filmLimit;
        this.videoListPage = videoListPage;
    }

    @Override
    protected Map<String, String> buildGetRequestParams()
    {
        final Map<String, String> nameValuePairs = new HashMap<>(9);

        nameValuePairs.put(context.getString(R.string.filmLimit), String.valueOf(filmLimit));
        nameValuePairs.put(context.getString(R.string.videoListPage), String.valueOf(videoListPage));
        nameValuePairs.put(context.getString(R.string.genreId), String.valueOf(genreId));
        nameValuePairs.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        // Both filters are sent as "0" on every request, and no constructor argument changes them.
        nameValuePairs.put(context.getString(R.string.packageFilmFilter), String.valueOf(0));
        nameValuePairs.put(context.getString(R.string.announcementFilmFilter), String.valueOf(0));
        nameValuePairs.put(context.getString(R.string.langParamName), AppVariables.getSystemLang());

        return nameValuePairs;
    }

    @Override
    protected OnLoadedVideoListEvent parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException
    {
        // The parser receives the same genre and page values that were sent in the request.
        return TvMiddlewareRequestParser.videoListParseJackson(context, inputStream, genreId, videoListPage);
    }

    @Override
    protected void onPostExecute(OnLoadedVideoListEvent onLoadedVideoListEvent)
    {
        super.onPostExecute(onLoadedVideoListEvent);

        // The genre's event is always posted, with -1 for a null result, so the library hears
        // that a page failed. A null result and a non-zero error code are handled the same way:
        // a toast is shown.
        BusProvider.postDefault(onLoadedVideoListEvent != null ? onLoadedVideoListEvent : new OnLoadedVideoListEvent(genreId, -1, 0));
        // The check reads the original result, not the fallback that was posted. A null result
        // therefore still counts as a failure and shows the toast.
        if(onLoadedVideoListEvent == null || onLoadedVideoListEvent.getErrorCode() != 0)
        {
            Toast.makeText(context, R.string.connectionEstablishingError, Toast.LENGTH_SHORT).show();
        }
    }
}
