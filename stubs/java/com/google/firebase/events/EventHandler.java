package com.google.firebase.events;

/**
 * Stand-in for Firebase's EventHandler: a(event) handles one event.
 */
public interface EventHandler<T> {

    void a(Event<T> event);
}
