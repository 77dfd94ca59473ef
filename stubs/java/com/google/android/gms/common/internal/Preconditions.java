package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' Preconditions (common.internal), named as the Firebase
 * component code calls it: a(T) is a null check.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
