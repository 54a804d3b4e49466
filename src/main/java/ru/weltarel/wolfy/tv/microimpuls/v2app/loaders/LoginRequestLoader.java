/*
 * Sends the subscriber's login and password as a GET request, together with the device name,
 * device id, client id and API key, and parses the reply into an OnLoadedLoginEvent. A parsed
 * event is posted to the default bus unchanged. A null result posts nothing and shows no toast.
 * The connect timeout is set in the constructor, so it is already in place when the request is
 * started.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;
import android.content.SharedPreferences;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.DeviceIdGenerator;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;

public class LoginRequestLoader extends AsyncGetJsonInputStreamParse<String, Void, OnLoadedLoginEvent>
{
    private final String login;
    private final String password;

    public LoginRequestLoader(Context context, String login, String password)
    {
        super(context);

        this.login = login;
        this.password = password;

        // The timeout is set here rather than in buildGetRequestParams so it is fixed before the
        // request begins.
        super.setConnectTimeout(5 * 1000);
    }

    @Override
    protected Map<String, String> buildGetRequestParams()
    {
        // The preferences are read only so that DeviceIdGenerator can produce the device id sent
        // below.
        SharedPreferences settings = AppVariables.getAppSharedPreferences(context);

        Map<String, String> nameValuePairs = new HashMap<>(6);
        nameValuePairs.put(context.getString(R.string.abonementParamName), login);
        nameValuePairs.put(context.getString(R.string.passwordParamName), password);
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        nameValuePairs.put(context.getString(R.string.deviceIdParamName), DeviceIdGenerator.getDeviceId(context, settings));
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        nameValuePairs.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        return nameValuePairs;
    }

    @Override
    protected OnLoadedLoginEvent parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException
    {
        return TvMiddlewareRequestParser.loginResponseParseJackson(context, inputStream);
    }

    @Override
    protected void onPostExecute(OnLoadedLoginEvent onLoadedLoginRequestEvent)
    {
        super.onPostExecute(onLoadedLoginRequestEvent);

        // Unlike GenreListLoader, which posts a -1 event, a null login result is dropped silently,
        // and whoever waits for the login event receives nothing.
        if(onLoadedLoginRequestEvent != null)
        {
            BusProvider.postDefault(onLoadedLoginRequestEvent);
        }
    }
}
