package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Answer to the merchant URL request: the URL template, merchant name, or the error.
 */
public class PaymentMerchantUrlEvent {
    private final String merchantUrl;
    private final String merchantName;
    private final int merchantError;
    private final String errorMessage;

    public PaymentMerchantUrlEvent(String merchantUrl, String merchantName, int merchantError, String errorMessage) {
        this.merchantUrl = merchantUrl;
        this.merchantName = merchantName;
        this.merchantError = merchantError;
        this.errorMessage = errorMessage;
    }

    public String getMerchantUrl() {
        return merchantUrl;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public int getMerchantError() {
        return merchantError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
