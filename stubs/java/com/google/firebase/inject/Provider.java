package com.google.firebase.inject;

/**
 * Stand-in for Firebase's inject Provider: a deferred handle on an instance of T.
 */
public interface Provider<T> {
}
