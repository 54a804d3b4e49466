package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Static facade over the one default EventBus of the app; every screen, loader and presenter posts
 * and subscribes through it.
 */
public final class BusProvider {

    private BusProvider() {
    }

    public static EventBus getDefault() {
        return EventBus.getDefault();
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    /**
     * Registers only when the subscriber is not registered yet, so a second call is harmless.
     */
    public static void registerIfNotExists(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    /**
     * Unregistering an object that is not registered does nothing.
     */
    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void postDefault(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    public static <T> T getStickyEvent(Class<T> eventType) {
        return EventBus.getDefault().getStickyEvent(eventType);
    }

    /**
     * Removes the given sticky event; null removes every sticky event, so a reader that has
     * consumed its event can drop it without naming it.
     */
    public static void removeStickyEvent(Object event) {
        if (event == null) {
            EventBus.getDefault().removeAllStickyEvents();
        } else {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }
}
