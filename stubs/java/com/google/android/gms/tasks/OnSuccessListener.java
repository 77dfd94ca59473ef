package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnSuccessListener: hears the result of a successful Task.
 */
public interface OnSuccessListener<T> {

    void onSuccess(T result);
}
