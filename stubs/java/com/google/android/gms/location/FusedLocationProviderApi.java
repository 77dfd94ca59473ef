package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' FusedLocationProviderApi: requestLocationUpdates registers a
 * listener; setMockLocation passes the location it is given on to every listener.
 */
public class FusedLocationProviderApi {

    public final List<LocationListener> listeners = new ArrayList<LocationListener>();

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    LocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setMockLocation(GoogleApiClient client, Location location) {
        List<LocationListener> copy;
        synchronized (this) {
            copy = new ArrayList<LocationListener>(listeners);
        }
        for (LocationListener listener : copy) {
            listener.onLocationChanged(location);
        }
    }
}
