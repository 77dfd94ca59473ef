package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest, named as MMM calls it: a() creates, a(int)
 * sets the priority, a(float) the smallest displacement in meters, a(long) the fastest interval.
 */
public class LocationRequest {

    public static final int PRIORITY_NO_POWER = 105;

    public int priority;
    public float smallestDisplacement;
    public long fastestInterval;

    public static LocationRequest a() {
        return new LocationRequest();
    }

    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest a(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    public LocationRequest a(long millis) {
        this.fastestInterval = millis;
        return this;
    }
}
