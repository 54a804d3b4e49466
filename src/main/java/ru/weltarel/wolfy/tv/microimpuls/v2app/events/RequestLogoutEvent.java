package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * The subscriber confirmed logout; the password is already cleared.
 */
public class RequestLogoutEvent {
}
