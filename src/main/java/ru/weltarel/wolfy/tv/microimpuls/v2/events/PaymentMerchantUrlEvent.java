package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Answer to the merchant URL request: the URL template with its %transaction_id% and %session_id%
 * placeholders, or the error. The merchant name is not kept: nothing reads it.
 */
public class PaymentMerchantUrlEvent {
    private final String merchantUrl;
    private final int merchantError;
    private final String errorMessage;

    public PaymentMerchantUrlEvent(String merchantUrl, String merchantName, int merchantError, String errorMessage) {
        this.merchantUrl = merchantUrl;
        this.merchantError = merchantError;
        this.errorMessage = errorMessage;
    }

    public String getMerchantUrl() {
        return merchantUrl;
    }

    public int getMerchantError() {
        return merchantError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
