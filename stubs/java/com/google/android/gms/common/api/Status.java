package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status: the outcome of a request; the stand-ins always succeed.
 */
public final class Status {

    public static final Status SUCCESS = new Status();
}
