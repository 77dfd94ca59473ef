/*
 * Checks that RestrictedComponentContainer passes a request through to the backing container only
 * when the component declares it. Direct dependencies are allowed through get, provider
 * dependencies through getProvider, and publishing only for declared event types. The fake
 * container answers String with a fixed value and any provider request with one shared Long
 * provider. It answers Publisher with a publisher that records events in published, so the test
 * can see what got through.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class RestrictedComponentContainerTest {

    private final List<Event<?>> published = new ArrayList<Event<?>>();
    /**
     * An empty anonymous Provider; only its identity matters, and it is checked with assertSame.
     */
    private final Provider<Long> longProvider = new Provider<Long>() {
    };
    private final ComponentContainer container = new ComponentContainer() {
        @SuppressWarnings("unchecked")
        public <T> T get(Class<T> type) {
            if (type == Publisher.class) {
                return (T) new Publisher() {
                    public void publish(Event<?> event) {
                        published.add(event);
                    }
                };
            }
            return type == String.class ? (T) "servicio" : null;
        }

        @SuppressWarnings("unchecked")
        public <T> Provider<T> getProvider(Class<T> type) {
            return (Provider<T>) longProvider;
        }
    };

    /**
     * Passes only if the request throws IllegalArgumentException. Any other exception propagates
     * and fails the test.
     */
    private static void refused(Runnable request) {
        try {
            request.run();
            fail("not refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void handsOutOnlyDeclaredTypesAndEvents() {
        final RestrictedComponentContainer limited = new RestrictedComponentContainer(new Component<Object>(
                new HashSet<Dependency>(Arrays.asList(new Dependency(String.class, true), new Dependency(Long.class, false))),
                Collections.<Class<?>>singleton(Integer.class)), container);

        assertEquals("servicio", limited.get(String.class));
        assertSame(longProvider, limited.getProvider(Long.class));
        // Long is declared only as a provider dependency, so a direct get is refused. String is
        // declared direct-only, so getProvider is refused. Double is not declared at all.
        refused(new Runnable() { public void run() { limited.get(Long.class); } });
        refused(new Runnable() { public void run() { limited.getProvider(String.class); } });
        refused(new Runnable() { public void run() { limited.get(Double.class); } });

        final Publisher publisher = limited.get(Publisher.class);
        Event<Integer> declared = new Event<Integer>(Integer.class);
        publisher.publish(declared);
        assertEquals(Arrays.asList(declared), published);
        // String is not a declared published event, so the restricted publisher throws before
        // reaching the fake, leaving published with one entry.
        refused(new Runnable() { public void run() { publisher.publish(new Event<String>(String.class)); } });
        assertEquals(1, published.size());

        final RestrictedComponentContainer silent = new RestrictedComponentContainer(new Component<Object>(Collections.<Dependency>emptySet(),
                Collections.<Class<?>>emptySet()), container);
        // With no published events declared, even asking for a Publisher is refused.
        refused(new Runnable() { public void run() { silent.get(Publisher.class); } });
    }
}
