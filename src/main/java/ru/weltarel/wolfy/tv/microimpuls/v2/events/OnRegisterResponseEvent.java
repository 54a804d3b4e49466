/*
 * Holds the register answer. sendSms is fixed at construction, while the error code, abonement and
 * password are set afterwards. Until their setters are called, they read as 0 or null.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Answer to the register request: error code and the login and password of the new account.
 */
public class OnRegisterResponseEvent {
    /**
     * Kept as the raw byte passed to the constructor; no values of it are interpreted here.
     */
    private final byte sendSms;
    private int errorCode;
    private String abonement;
    private String password;

    public OnRegisterResponseEvent(byte sendSms) {
        this.sendSms = sendSms;
    }

    public byte getSendSms() {
        return sendSms;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAbonement() {
        return abonement;
    }

    public String getPassword() {
        return password;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setAbonement(String abonement) {
        this.abonement = abonement;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
