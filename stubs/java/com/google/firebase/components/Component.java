package com.google.firebase.components;

import java.util.Set;

/**
 * Stand-in for Firebase's Component: getDependencies() gives its dependencies, getPublishedEvents() the
 * event types it publishes.
 */
public final class Component<T> {

    private final Set<Dependency> dependencies;
    private final Set<Class<?>> publishedEvents;

    public Component(Set<Dependency> dependencies, Set<Class<?>> publishedEvents) {
        this.dependencies = dependencies;
        this.publishedEvents = publishedEvents;
    }

    public final Set<Dependency> getDependencies() {
        return dependencies;
    }

    public final Set<Class<?>> getPublishedEvents() {
        return publishedEvents;
    }
}
