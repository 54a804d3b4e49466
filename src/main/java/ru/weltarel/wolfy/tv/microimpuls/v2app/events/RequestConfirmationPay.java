/*
 * Immutable event that carries three strings, a price, a video id and an action, from whoever
 * posts it to the film screen; each is set once in the constructor and only read back.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * Asks the film screen to confirm a purchase at the price.
 */
public class RequestConfirmationPay {
    private final String price;
    private final String videoId;
    private final String action;

    public RequestConfirmationPay(String price, String videoId, String action) {
        this.price = price;
        this.videoId = videoId;
        this.action = action;
    }

    public String getPrice() {
        return price;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getAction() {
        return action;
    }
}
