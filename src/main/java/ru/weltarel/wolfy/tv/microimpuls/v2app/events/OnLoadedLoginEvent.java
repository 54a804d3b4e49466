package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * Answer to the login request: its error code and the status reason of the account.
 */
public class OnLoadedLoginEvent {
    private final int errorCode;
    private String statusReason;

    public OnLoadedLoginEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }
}
