/*
 * Checks that EventBus holds published events until publishing is enabled, then flushes them in
 * publish order. Each event goes only to the handlers registered for its exact type. Delivery runs
 * on the handler's own executor, or on the bus's default executor when none was given. Each
 * executor logs its name before running the handler, so the log shows which executor carried each
 * delivery.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {

    private final List<String> log = new ArrayList<String>();

    private Executor executor(final String name) {
        return new Executor() {
            public void execute(Runnable command) {
                log.add(name);
                command.run();
            }
        };
    }

    private EventHandler<Object> handler(final String name) {
        return new EventHandler<Object>() {
            public void handle(Event<Object> event) {
                log.add(name + " " + event.getType().getSimpleName());
            }
        };
    }

    @Test
    public void eventsWaitForStartThenGoToEachHandlersExecutor() {
        EventBus bus = new EventBus(executor("default"));
        bus.subscribe(String.class, handler("texto"));
        bus.subscribe(Integer.class, executor("propio"), handler("numero"));

        bus.publish(new Event<String>(String.class));
        bus.publish(new Event<Integer>(Integer.class));
        // No handler is registered for Long, so on flush this event runs no executor and leaves no
        // log entry.
        bus.publish(new Event<Long>(Long.class));
        assertEquals("[]", log.toString());

        bus.enablePublishingAndFlushPending();
        assertEquals("[default, texto String, propio, numero Integer]", log.toString());

        log.clear();
        bus.publish(new Event<String>(String.class));
        assertEquals("[default, texto String]", log.toString());
    }
}
