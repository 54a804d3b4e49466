package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Answer to the payment create request: the ids that fill the merchant URL, or the error. The
 * payment id is not kept: nothing reads it.
 */
public class PaymentCreateEvent {
    private final String transactionId;
    private final String sessionId;
    private final int paymentError;
    private final String errorPaymentCreateMessage;

    public PaymentCreateEvent(String paymentId, String transactionId, String sessionId, int paymentError, String errorPaymentCreateMessage) {
        this.transactionId = transactionId;
        this.sessionId = sessionId;
        this.paymentError = paymentError;
        this.errorPaymentCreateMessage = errorPaymentCreateMessage;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getPaymentError() {
        return paymentError;
    }

    public String getErrorPaymentCreateMessage() {
        return errorPaymentCreateMessage;
    }
}
