/*
 * Asks the server to create a payment for a whole-number amount and parses the reply into a
 * PaymentCreateEvent. The payment template name is read from resources once, in the constructor.
 * It is sent only when that string is non-empty. On a zero payment error the event is posted to
 * the default bus. Otherwise the user sees a toast: the missing-link message for a null result, or
 * the server's own message, and no event is posted. PaymentMerchantUrlLoader starts this loader
 * after its own request succeeds.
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
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentCreateEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncPostJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class PaymentCreateLoader extends AsyncPostJsonInputStreamParse<String, Void, PaymentCreateEvent>
{
    private final int amount;
    private final String paymentTemplate;

    public PaymentCreateLoader(Context context, int amount)
    {
        super(context);

        this.amount = amount;
        paymentTemplate = context.getResources().getString(R.string.namePaymentTemplate);
    }

    @Override
    protected Map<String, String> buildGetRequestParams()
    {
        final Map<String, String> nameValuePairs = new HashMap<>(5);
        nameValuePairs.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        // An empty template keeps the key out of the map rather than sending it blank, so the
        // request carries four or five parameters.
        if (!paymentTemplate.equals(""))
            nameValuePairs.put(context.getString(R.string.paymentTemplate), paymentTemplate);
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        // The amount is sent as decimal text, for example 150 becomes "150".
        nameValuePairs.put(context.getString(R.string.amount), String.valueOf(amount));
        return nameValuePairs;
    }

    @Override
    protected PaymentCreateEvent parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException
    {
        return TvMiddlewareRequestParser.paymentCreateParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(PaymentCreateEvent paymentCreateEvent)
    {
        super.onPostExecute(paymentCreateEvent);

        if(paymentCreateEvent == null)
        {
            Toast.makeText(context, R.string.noPaymentLink, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only a zero error code posts the event, so listeners never receive a failed creation.
        if(paymentCreateEvent.getPaymentError() == 0)
        {
            BusProvider.postDefault(paymentCreateEvent);
        }
        else
        {
            // Joins the alert text and the server's message with a colon, giving "<alert>: <server
            // message>".
            String errorMessage = String.format("%s: %s",
                    context.getString(R.string.serverNotReturnJsonAlert),
                    paymentCreateEvent.getErrorPaymentCreateMessage());

            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
