package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingRequest. Builder: a(int) initial trigger, a(list)
 * adds geofences, a() builds.
 */
public class GeofencingRequest {

    public final List<Geofence> geofences;

    GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<Geofence>();

        public Builder a(int initialTrigger) {
            return this;
        }

        public Builder a(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest a() {
            return new GeofencingRequest(geofences);
        }
    }
}
