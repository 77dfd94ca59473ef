package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' GeofencingApi: keeps the geofences added (by request ID) and
 * removes those asked, and reports success. The device's transitions are not simulated here:
 * GeofencingEvent reads them from the intent delivered through the PendingIntent.
 */
public class GeofencingApi {

    public final Map<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
    public PendingIntent pendingIntent;

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                           PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        for (Geofence geofence : request.geofences) {
            geofences.put(geofence.getRequestId(), geofence);
        }
        return new PendingResult<Status>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            geofences.remove(requestId);
        }
        return new PendingResult<Status>(Status.SUCCESS);
    }
}
