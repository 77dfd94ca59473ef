package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Limits the container to what the component declared; anything else throws
 * IllegalArgumentException.
 */
final class zzl extends zza {
    private final Set<Class<?>> a;
    private final Set<Class<?>> b;
    private final Set<Class<?>> c;
    private final ComponentContainer d;

    zzl(Component<?> component, ComponentContainer componentContainer) {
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
        this.a = Collections.unmodifiableSet(directTypes);
        this.b = Collections.unmodifiableSet(providerTypes);
        this.c = component.getPublishedEvents();
        this.d = componentContainer;
    }

    @Override
    public final <T> T get(Class<T> cls) {
        if (!this.a.contains(cls)) {
            throw new IllegalArgumentException(String.format("Requesting %s is not allowed.", new Object[]{cls}));
        }
        T t = this.d.get(cls);
        // A Publisher is handed out wrapped together with the component's published event types.
        return !cls.equals(Publisher.class) ? t : (T) new zzl.zza(this.c, (Publisher) t);
    }

    @Override
    public final <T> Provider<T> getProvider(Class<T> cls) {
        // A type declared only for direct access is refused here.
        if (this.b.contains(cls)) {
            return this.d.getProvider(cls);
        }
        throw new IllegalArgumentException(String.format("Requesting Provider<%s> is not allowed.", new Object[]{cls}));
    }

    /**
     * Publisher handed out by zzl: passes on only events of the declared types.
     */
    private static final class zza implements Publisher {
        private final Set<Class<?>> a;
        private final Publisher b;

        zza(Set<Class<?>> set, Publisher publisher) {
            this.a = set;
            this.b = publisher;
        }

        public final void publish(Event<?> event) {
            if (!this.a.contains(event.getType())) {
                throw new IllegalArgumentException(String.format("Publishing %s is not allowed.", new Object[]{event.getType()}));
            }
            this.b.publish(event);
        }
    }
}
