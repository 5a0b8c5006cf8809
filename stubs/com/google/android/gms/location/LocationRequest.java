/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: the
 * priority, intervals and smallest displacement that LocationService asks for, read by the
 * stand-in FusedLocationApi when it registers with Android's LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = -1; // not set: no faster than interval
    private float smallestDisplacement = 0;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    int priority() {
        return priority;
    }

    /** The shortest time between two fixes: the fastest interval when set, else the interval. */
    long minTime() {
        return fastestInterval >= 0 ? Math.min(fastestInterval, interval) : interval;
    }

    float smallestDisplacement() {
        return smallestDisplacement;
    }
}
