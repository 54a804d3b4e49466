package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

/**
 * Background request to the middleware: the first execute parameter is the URL, the parameters
 * of buildGetRequestParams go in the query string, and the JSON answer is handed to
 * parseJsonResponseInBackground. Any network or parse failure gives null to onPostExecute.
 */
public abstract class AsyncGetJsonInputStreamParse<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 15 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 30 * 1000;

    protected final Context context;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT_MILLIS;

    public AsyncGetJsonInputStreamParse(Context context) {
        this.context = context;
    }

    protected void setConnectTimeout(int connectTimeoutMillis) {
        this.connectTimeout = connectTimeoutMillis;
    }

    protected abstract Map<String, String> buildGetRequestParams();

    /**
     * The parameters every request sends: client id and device; callers add their own to the
     * returned map.
     */
    protected Map<String, String> clientParams() {
        Map<String, String> nameValuePairs = new HashMap<>();
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        return nameValuePairs;
    }

    /**
     * The parameters of a request of the signed-in session: its auth key besides clientParams.
     */
    protected Map<String, String> sessionParams() {
        Map<String, String> nameValuePairs = clientParams();
        nameValuePairs.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        return nameValuePairs;
    }

    protected abstract Result parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException;

    @Override
    protected Result doInBackground(Params... params) {
        HttpURLConnection connection = null;
        try {
            String query = encodeParams(buildGetRequestParams());
            connection = openConnection(String.valueOf(params[0]), query);
            InputStream inputStream = connection.getInputStream();
            try {
                return parseJsonResponseInBackground(context, inputStream);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            Logger.captureException(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens a GET request with the parameters in the query string.
     */
    protected HttpURLConnection openConnection(String url, String query) throws IOException {
        String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
        prepare(connection);
        return connection;
    }

    protected void prepare(HttpURLConnection connection) {
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", AppVariables.getUserAgent());
    }

    /**
     * Form-encodes the parameters; a parameter without a value is left out.
     */
    static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }
}
