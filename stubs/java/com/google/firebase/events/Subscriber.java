package com.google.firebase.events;

import java.util.concurrent.Executor;

/**
 * Stand-in for Firebase's Subscriber: subscribe registers a handler for an event type, run on the given
 * executor or the subscriber's own.
 */
public interface Subscriber {

    <T> void subscribe(Class<T> type, EventHandler<? super T> handler);

    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
