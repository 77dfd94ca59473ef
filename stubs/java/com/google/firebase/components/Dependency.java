package com.google.firebase.components;

/**
 * Stand-in for Firebase's Dependency: a() gives the type, c() is true when it is injected
 * directly rather than through a Provider.
 */
public final class Dependency {

    private final Class<?> type;
    private final boolean direct;

    public Dependency(Class<?> type, boolean direct) {
        this.type = type;
        this.direct = direct;
    }

    public final Class<?> a() {
        return type;
    }

    public final boolean c() {
        return direct;
    }
}
