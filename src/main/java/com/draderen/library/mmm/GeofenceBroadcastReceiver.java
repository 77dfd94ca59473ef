/*
 * Turns each geofence broadcast into a GeofencingEvent and passes its triggering geofences to MMM
 * only on enter transitions; exit and dwell transitions are dropped here.
 */
package com.draderen.library.mmm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions through MMM's geofence PendingIntent; entries reach MMM.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            MMM.getInstance().onDidEnterRegions(event.getTriggeringGeofences());
        }
    }
}
