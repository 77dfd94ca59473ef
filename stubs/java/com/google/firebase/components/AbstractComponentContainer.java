package com.google.firebase.components;

/**
 * Stand-in for Firebase's AbstractComponentContainer, the base that RestrictedComponentContainer extends.
 */
public abstract class AbstractComponentContainer implements ComponentContainer {
}
