package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingEvent: reads a transition and the request IDs of the
 * triggering geofences from the intent sent through the geofences' PendingIntent.
 */
public class GeofencingEvent {

    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.transition";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.request_ids";

    private final int transition;
    private final List<Geofence> triggering = new ArrayList<Geofence>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                triggering.add(new Geofence.Builder().setRequestId(id).setTransitionTypes(transition).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
