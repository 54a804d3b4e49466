package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * The balance is too low for a purchase at this price: top up first.
 */
public class RequestNavigateToPayment {
    private final String price;

    public RequestNavigateToPayment(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
