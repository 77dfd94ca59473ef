/*
 * Gives one component a view of a container limited to what it declared. Direct-injection
 * dependencies may be fetched with get and all other dependencies only through getProvider. The
 * constructor splits the component's dependencies into these two sets. A Publisher obtained here
 * is wrapped so the component can publish only the event types it declared. Any other request
 * throws IllegalArgumentException.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class RestrictedComponentContainer extends AbstractComponentContainer {
    /**
     * Types the component may request through get; this also includes Publisher whenever it
     * publishes events.
     */
    private final Set<Class<?>> directTypes;
    private final Set<Class<?>> providerTypes;
    private final Set<Class<?>> publishedEvents;
    /**
     * The container that actually supplies instances once a request passes the checks.
     */
    private final ComponentContainer delegate;

    RestrictedComponentContainer(Component<?> component, ComponentContainer componentContainer) {
        Set directTypes = new HashSet();
        Set providerTypes = new HashSet();
        for (Dependency dependency : component.getDependencies()) {
            // Direct-injection dependencies may be requested directly; all others only as providers.
            if (dependency.isDirectInjection()) {
                directTypes.add(dependency.getInterface());
            } else {
                providerTypes.add(dependency.getInterface());
            }
        }
        // Publisher becomes requestable even when undeclared, whenever the component publishes events.
        if (!component.getPublishedEvents().isEmpty()) {
            directTypes.add(Publisher.class);
        }
        this.directTypes = Collections.unmodifiableSet(directTypes);
        this.providerTypes = Collections.unmodifiableSet(providerTypes);
        this.publishedEvents = component.getPublishedEvents();
        this.delegate = componentContainer;
    }

    @Override
    public final <T> T get(Class<T> cls) {
        // An undeclared type, or one declared only as a provider, is rejected before the container
        // is consulted.
        if (!this.directTypes.contains(cls)) {
            throw new IllegalArgumentException(String.format("Requesting %s is not allowed.", new Object[]{cls}));
        }
        T instance = this.delegate.get(cls);
        // A Publisher is handed out wrapped together with the component's published event types.
        return !cls.equals(Publisher.class) ? instance : (T) new RestrictedPublisher(this.publishedEvents, (Publisher) instance);
    }

    @Override
    public final <T> Provider<T> getProvider(Class<T> cls) {
        // A type declared only for direct injection cannot be fetched as a provider.
        if (this.providerTypes.contains(cls)) {
            return this.delegate.getProvider(cls);
        }
        throw new IllegalArgumentException(String.format("Requesting Provider<%s> is not allowed.", new Object[]{cls}));
    }

    /**
     * Publisher handed out by RestrictedComponentContainer: passes on only events of the declared types.
     */
    private static final class RestrictedPublisher implements Publisher {
        private final Set<Class<?>> publishedEvents;
        private final Publisher delegate;

        RestrictedPublisher(Set<Class<?>> publishedEvents, Publisher publisher) {
            // Holds the component's declared event types, used to check each published event.
            this.publishedEvents = publishedEvents;
            this.delegate = publisher;
        }

        public final void publish(Event<?> event) {
            // An event with an undeclared type throws IllegalArgumentException and is never
            // forwarded.
            if (!this.publishedEvents.contains(event.getType())) {
                throw new IllegalArgumentException(String.format("Publishing %s is not allowed.", new Object[]{event.getType()}));
            }
            this.delegate.publish(event);
        }
    }
}
