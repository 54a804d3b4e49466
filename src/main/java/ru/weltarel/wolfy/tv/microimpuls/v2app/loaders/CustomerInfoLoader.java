package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;


import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnCustomerInfoLoadedEvent;

/**
 * Loads the customer's balance, payments and tariffs into AppVariables and the database, then
 * posts OnCustomerInfoLoadedEvent; a failed load posts nothing, so the screen keeps its figures.
 */
public class CustomerInfoLoader extends AsyncGetJsonInputStreamParse<String, Void, Boolean>
{
    public CustomerInfoLoader(Context context)
    {
        super(context);
    }

    @Override
    protected Map<String, String> buildGetRequestParams()
    {
        return sessionParams();
    }

    @Override
    protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException
    {
        return TvMiddlewareRequestParser.customerInfoParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(Boolean isLoaded)
    {
        super.onPostExecute(isLoaded);

        if (Boolean.TRUE.equals(isLoaded))
        {
            BusProvider.postDefault(new OnCustomerInfoLoadedEvent());
        }
    }
}
