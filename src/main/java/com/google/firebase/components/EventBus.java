/*
 * Dispatches each event to the handlers subscribed for its exact class, running every handler on
 * the executor it was subscribed with. Subscriptions are stored per event class in handlerMap, and
 * publish reads them through getHandlers. The pendingEvents queue and handlerMap are guarded by
 * this object's lock. Subscribing the same handler again for a class replaces its executor.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Publisher and Subscriber in one. Events published before enablePublishingAndFlushPending() runs
 * are queued; after that they go straight to each handler's executor.
 */
class EventBus implements Publisher, Subscriber {
    private final Executor defaultExecutor;
    /**
     * Lookup uses event.getType() exactly, so a handler for a supertype does not receive subtype
     * events.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap();
    /**
     * Non-null means publishing is still held back. It becomes null once flushed and is never
     * restored.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque();

    EventBus(Executor executor) {
        this.defaultExecutor = executor;
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = this.handlerMap.get(event.getType());
        // Returns the live entry set; because the inner map is concurrent, iterating it outside
        // the lock is allowed while subscribe adds entries.
        return handlers == null ? Collections.emptySet() : handlers.entrySet();
    }

    // Delivers the events queued so far; afterwards events are dispatched directly
    final void enablePublishingAndFlushPending() {
        Queue<Event<?>> queue = null;
        // The queue is swapped out under the lock, so only the first call flushes and later calls
        // find null and do nothing.
        synchronized (this) {
            if (this.pendingEvents != null) {
                queue = this.pendingEvents;
                this.pendingEvents = null;
            }
        }
        if (queue != null) {
            Iterator<Event<?>> it = queue.iterator();
            while (it.hasNext()) {
                // publish runs outside the lock; with pendingEvents now null, each queued event is
                // dispatched at once, in publish order.
                publish(it.next());
            }
        }
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // Checked under the lock so an event is either queued or dispatched, never both.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        for (Map.Entry entry : getHandlers(event)) {
            ((Executor) entry.getValue()).execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        subscribe(cls, this.defaultExecutor, eventHandler);
    }

    @Override
    public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        Preconditions.checkNotNull(executor);
        if (!this.handlerMap.containsKey(cls)) {
            // Each event class gets its own map on first subscription.
            this.handlerMap.put(cls, new ConcurrentHashMap());
        }
        ((ConcurrentHashMap) this.handlerMap.get(cls)).put(eventHandler, executor);
    }
}
