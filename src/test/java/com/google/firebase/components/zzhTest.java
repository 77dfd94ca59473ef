package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class zzhTest {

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
            public void a(Event<Object> event) {
                log.add(name + " " + event.a().getSimpleName());
            }
        };
    }

    @Test
    public void eventsWaitForStartThenGoToEachHandlersExecutor() {
        zzh bus = new zzh(executor("default"));
        bus.a(String.class, handler("texto"));
        bus.a(Integer.class, executor("propio"), handler("numero"));

        bus.a(new Event<String>(String.class));
        bus.a(new Event<Integer>(Integer.class));
        bus.a(new Event<Long>(Long.class));
        assertEquals("[]", log.toString());

        bus.a();
        assertEquals("[default, texto String, propio, numero Integer]", log.toString());

        log.clear();
        bus.a(new Event<String>(String.class));
        assertEquals("[default, texto String]", log.toString());
    }
}
