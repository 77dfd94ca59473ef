/*
 * The setters only store their values; Play services rejects a negative displacement or an unknown
 * priority, and this stub does not.
 */
package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: create(), then setPriority,
 * setSmallestDisplacement (meters) and setFastestInterval (milliseconds).
 */
public class LocationRequest {

    public static final int PRIORITY_NO_POWER = 105;

    public int priority;
    public float smallestDisplacement;
    public long fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }
}
