package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import java.util.LinkedHashMap;

/**
 * Client list of the portal: client id to name, in the order of the answer; null when it could not be read.
 */
public class OnChildClientsListLoadedEvent {
    private LinkedHashMap<Integer, String> childClients;


    public LinkedHashMap<Integer, String> getChildClients() {
        return childClients;
    }

    public void setChildClients(LinkedHashMap<Integer, String> childClients) {
        this.childClients = childClients;
    }
}
