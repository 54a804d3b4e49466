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
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedGenreListEvent;

/**
 * Fetches the genre list for the given category filter and posts an OnLoadedGenreListEvent with
 * its error code to the default bus.
 */
public class GenreListLoader extends AsyncGetJsonInputStreamParse<String,Void,OnLoadedGenreListEvent>
{
    private final String categoriesByGenres;

    public GenreListLoader(Context context, String categoriesByGenres)
    {
        super(context);

        this.categoriesByGenres = categoriesByGenres;
    }

    @Override
    protected Map<String, String> buildGetRequestParams()
    {
        // Request parameter names come from string resources, so renaming a resource changes the
        // query sent to the server.
        final Map<String, String> nameValuePairs = new HashMap<>(5);

        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        nameValuePairs.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        // The category filter is sent exactly as the caller passed it; this loader does no parsing
        // or checking of it.
        nameValuePairs.put(context.getString(R.string.filmCategories), categoriesByGenres);
        nameValuePairs.put(context.getString(R.string.langParamName), AppVariables.getSystemLang());
        return nameValuePairs;
    }

    @Override
    protected OnLoadedGenreListEvent parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException
    {
        return TvMiddlewareRequestParser.genreListParseJackson(context, inputStream);
    }

    @Override
    protected void onPostExecute(OnLoadedGenreListEvent onLoadedGenreListEvent)
    {
        super.onPostExecute(onLoadedGenreListEvent);

        // A null result means the response could not be read or parsed; listeners still get an
        // event with code -1 so they can stop waiting.
        if(onLoadedGenreListEvent == null)
        {
            BusProvider.postDefault(new OnLoadedGenreListEvent(-1));
            Toast.makeText(context, R.string.connectionEstablishingError, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the error code is forwarded in a new event; the parsed event object itself is not
        // posted. A non-zero server code is posted too, so listeners stop waiting, and shows a
        // toast.
        BusProvider.postDefault(new OnLoadedGenreListEvent(onLoadedGenreListEvent.getErrorCode()));
        if(onLoadedGenreListEvent.getErrorCode() != 0)
        {
            Toast.makeText(context, R.string.connectionEstablishingError, Toast.LENGTH_SHORT).show();
        }
    }
}
