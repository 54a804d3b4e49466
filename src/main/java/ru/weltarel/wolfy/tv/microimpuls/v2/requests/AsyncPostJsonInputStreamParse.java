/*
 * Changes only how the connection opens. The same form-encoded string that the parent builds for
 * the query is written to the request body, and the parent then reads the response from the
 * returned connection.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The same request as its parent, but the parameters of buildGetRequestParams are sent as a
 * form in the POST body.
 */
public abstract class AsyncPostJsonInputStreamParse<Params, Progress, Result> extends AsyncGetJsonInputStreamParse<Params, Progress, Result> {

    public AsyncPostJsonInputStreamParse(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection openConnection(String url, String query) throws IOException {
        // The URL is used exactly as given, and nothing is appended to it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        prepare(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Getting the output stream starts the request, so the timeouts, method and headers must
        // be set before it.
        OutputStream outputStream = connection.getOutputStream();
        try {
            outputStream.write(query.getBytes("UTF-8"));
        } finally {
            outputStream.close();
        }
        return connection;
    }
}
