/*
 * A plain mutable holder, with one setter per field, for the account status answer.
 * ActivityTvHelper posts a parsed instance on the default bus only when it is not null. Its
 * subscriber reads none of the fields and uses the event only as the moment to show a stored
 * message.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Account status answer: status, the server clock, whether an operator message is waiting and the reason text.
 */
public class AccountStatusReceivedEvent {
    private int status;
    private long utcTime;
    /**
     * Stays false until it is set, and the helper's subscriber checks the message table whatever
     * its value.
     */
    private boolean messagePresent;
    private String statusReason;


    public int getStatus() {
        return status;
    }

    public long getUtcTime() {
        return utcTime;
    }

    public boolean isMessagePresent() {
        return messagePresent;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
    }

    public void setMessagePresent(boolean messagePresent) {
        this.messagePresent = messagePresent;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }
}
