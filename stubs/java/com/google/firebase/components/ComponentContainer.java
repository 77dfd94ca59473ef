package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Stand-in for Firebase's ComponentContainer: a(type) hands out an instance, b(type) a provider.
 */
public interface ComponentContainer {

    <T> T a(Class<T> type);

    <T> Provider<T> b(Class<T> type);
}
