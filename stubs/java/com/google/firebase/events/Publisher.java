package com.google.firebase.events;

/**
 * Stand-in for Firebase's Publisher: publish(event) publishes an event to its subscribers.
 */
public interface Publisher {

    void publish(Event<?> event);
}
