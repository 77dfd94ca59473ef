package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallback: receives the result of a request.
 */
public interface ResultCallback<R> {

    void onResult(R result);
}
