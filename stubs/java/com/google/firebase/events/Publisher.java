package com.google.firebase.events;

/**
 * Stand-in for Firebase's Publisher: a(event) publishes an event to its subscribers.
 */
public interface Publisher {

    void a(Event<?> event);
}
