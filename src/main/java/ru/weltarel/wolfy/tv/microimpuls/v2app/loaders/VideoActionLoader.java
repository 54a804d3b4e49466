/*
 * Sends an action for one film, together with the film id, the action string, the auth key, the
 * device name and the client id. It then maps the parsed integer reply to a UI outcome. Code 0
 * posts OnLoadedVideoActionEvent and shows a success toast. Code 1 shows a payment error toast.
 * Code 2 posts RequestNavigateToPayment carrying the price given to the constructor. Code 3 shows
 * the early-purchase toast. A null reply or any other code does nothing.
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
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedVideoActionEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestNavigateToPayment;

public class VideoActionLoader extends AsyncGetJsonInputStreamParse<String, Void, Integer>
{
    private int videoId;
    private String action;
    /**
     * The price is not part of the request and is used only when the reply is 2, where it is
     * handed to RequestNavigateToPayment.
     */
    private String price;

    public VideoActionLoader(Context context, int videoId, String action, String price)
    {
        super(context);

        this.videoId = videoId;
        this.action  = action;
        this.price   = price;
    }

    @Override
    protected Map<String, String> buildGetRequestParams()
    {
        final Map<String, String> nameValuePairs = new HashMap<>(5);

        nameValuePairs.put(context.getString(R.string.videoFilmId), String.valueOf(videoId));
        nameValuePairs.put(context.getString(R.string.actionRequestParamName), action);
        nameValuePairs.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        return nameValuePairs;
    }

    @Override
    protected Integer parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException
    {
        return TvMiddlewareRequestParser.videoActionParseJackson(context, inputStream);
    }

    @Override
    protected void onPostExecute(Integer videoActionRequestResponse)
    {
        super.onPostExecute(videoActionRequestResponse);

        // A null reply means nothing was parsed, and it is ignored without a toast or an event.
        if(videoActionRequestResponse == null)
        {
            return;
        }

        // Unboxing cannot throw here because null has already returned. Codes outside 0 to 3 match
        // no case and have no effect.
        switch (videoActionRequestResponse)
        {
            case 0:
                BusProvider.postDefault(new OnLoadedVideoActionEvent());
                Toast.makeText(context, R.string.successfulPaymentMess, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(context, R.string.errorPaymentMess, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // No toast is shown on this code, only the navigation request, and the action
                // itself is not sent again by this class.
                BusProvider.postDefault(new RequestNavigateToPayment(price));
                break;
            case 3:
                Toast.makeText(context, R.string.earlyPurchaseError, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
