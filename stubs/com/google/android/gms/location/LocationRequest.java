/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: how often
 * and how precisely a LocationClient asks for updates.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long mInterval = 60 * 60 * 1000L;
    long mFastestInterval = 10 * 60 * 1000L;
    int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mFastestInterval = millis;
        return this;
    }

    /**
     * Any value is accepted here; the library throws IllegalArgumentException for an unknown
     * priority.
     */
    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
