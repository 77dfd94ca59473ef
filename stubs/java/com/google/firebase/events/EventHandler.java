package com.google.firebase.events;

/**
 * Stand-in for Firebase's EventHandler: handle(event) handles one event.
 */
public interface EventHandler<T> {

    void handle(Event<T> event);
}
