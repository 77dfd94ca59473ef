package com.google.firebase.events;

/**
 * Stand-in for Firebase's Event: an event of a type; getType() gives the type.
 */
public class Event<T> {

    private final Class<T> type;

    public Event(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }
}
