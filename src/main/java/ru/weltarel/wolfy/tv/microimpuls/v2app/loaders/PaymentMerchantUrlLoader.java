/*
 * Asks the server for a merchant payment URL for a given amount. When the reply carries a zero
 * merchant error, it starts a PaymentCreateLoader for the same amount and then posts the
 * PaymentMerchantUrlEvent to the default bus. A null result shows the missing-link toast. A
 * non-zero error shows the server's message. In both failure cases neither the second request nor
 * the event happens, so the chain stops at this step.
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
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentMerchantUrlEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncPostJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class PaymentMerchantUrlLoader extends AsyncPostJsonInputStreamParse<String, Void, PaymentMerchantUrlEvent>
{
    private final int amount;

    public PaymentMerchantUrlLoader(Context context, int amount)
    {
        super(context);

        this.amount = amount;
    }

    @Override
    protected Map<String, String> buildGetRequestParams()
    {
        final Map<String, String> nameValuePairs = new HashMap<>(4);
        nameValuePairs.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        nameValuePairs.put(context.getString(R.string.amount), String.valueOf(amount));

        return nameValuePairs;
    }

    @Override
    protected PaymentMerchantUrlEvent parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException
    {
        return TvMiddlewareRequestParser.paymentMerchantUrlParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(PaymentMerchantUrlEvent paymentMerchantUrlEvent)
    {
        super.onPostExecute(paymentMerchantUrlEvent);

        if(paymentMerchantUrlEvent == null)
        {
            Toast.makeText(context, R.string.noPaymentLink, Toast.LENGTH_SHORT).show();
            return;
        }

        if(paymentMerchantUrlEvent.getMerchantError() == 0)
        {
            // The second request reuses this loader's amount, and its URL comes from
            // AppVariables.getPaymentCreate().
            final PaymentCreateLoader paymentCreateLoader = new PaymentCreateLoader(context, amount);
            final String url = AppVariables.getPaymentCreate();
            paymentCreateLoader.execute(url);
            // The event is posted right after the create request is started, not when it finishes,
            // so listeners get the merchant URL before any creation reply arrives.
            BusProvider.postDefault(paymentMerchantUrlEvent);
        }
        else
        {
            // Formatted like PaymentCreateLoader's error, as "<alert>: <server message>".
            String errorMessage = String.format("%s: %s", context.getString(R.string.serverNotReturnJsonAlert), paymentMerchantUrlEvent.getErrorMessage());
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
