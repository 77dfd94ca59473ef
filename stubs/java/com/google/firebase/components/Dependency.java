package com.google.firebase.components;

/**
 * Stand-in for Firebase's Dependency: getInterface() gives the type, isDirectInjection() is true when
 * it is injected directly rather than through a Provider.
 */
public final class Dependency {

    private final Class<?> type;
    private final boolean direct;

    public Dependency(Class<?> type, boolean direct) {
        this.type = type;
        this.direct = direct;
    }

    public final Class<?> getInterface() {
        return type;
    }

    public final boolean isDirectInjection() {
        return direct;
    }
}
