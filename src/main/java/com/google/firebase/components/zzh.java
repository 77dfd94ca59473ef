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
 * Publisher and Subscriber in one. Events published before a() runs are queued; after that they go
 * straight to each handler's executor.
 */
class zzh implements Publisher, Subscriber {
    private final Executor c;
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a = new HashMap();
    private Queue<Event<?>> b = new ArrayDeque();

    zzh(Executor executor) {
        this.c = executor;
    }

    /**
     * Returns the live entry set of the type's ConcurrentHashMap, so iterating it outside this
     * lock tolerates concurrent registration. Types with no handlers get an empty set.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> b(Event event) {
        Map map = (Map) this.a.get(event.getType());
        return map == null ? Collections.emptySet() : map.entrySet();
    }

    // Delivers the events queued so far; afterwards events are dispatched directly
    final void a() {
        Queue queue = null;
        // Swapping the queue out under the lock means later publishes skip queueing. Draining
        // happens outside the lock, so an event published during the drain may run before older
        // queued ones.
        synchronized (this) {
            if (this.b != null) {
                queue = this.b;
                this.b = null;
            }
        }
        if (queue != null) {
            Iterator it = queue.iterator();
            while (it.hasNext()) {
                publish((Event) it.next());
            }
        }
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }
        // Each handler runs on its own executor, so there is no ordering between handlers.
        for (Map.Entry entry : b(event)) {
            ((Executor) entry.getValue()).execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        subscribe(cls, this.c, eventHandler);
    }

    @Override
    public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        Preconditions.checkNotNull(executor);
        // Handlers are map keys, so registering the same handler again only replaces its executor.
        if (!this.a.containsKey(cls)) {
            this.a.put(cls, new ConcurrentHashMap());
        }
        ((ConcurrentHashMap) this.a.get(cls)).put(eventHandler, executor);
    }
}
