package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * The archive program list of a channel was loaded; a null or 0 error code is success.
 */
public class ProgramListPeriodLoaderEvent {
    private final Integer errorCode;

    public ProgramListPeriodLoaderEvent(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Integer getErrorCode() {
        return errorCode;
    }
}
