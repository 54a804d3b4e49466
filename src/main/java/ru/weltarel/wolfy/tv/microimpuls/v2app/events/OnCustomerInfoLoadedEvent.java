package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * The customer info was loaded and stored in AppVariables.
 */
public class OnCustomerInfoLoadedEvent {
}
