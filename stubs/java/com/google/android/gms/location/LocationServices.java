package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' LocationServices, named as MMM calls it: a is the API,
 * b the fused location provider, c the geofencing API.
 */
public class LocationServices {

    public static final Api a = new Api();
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();
    public static final GeofencingApi c = new GeofencingApi();
}
