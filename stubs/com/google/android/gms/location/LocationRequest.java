package com.google.android.gms.location;

import android.os.WorkSource;

/**
 * Stand-in for Google Play services' location request (the fused location provider is a device
 * service, absent here). It keeps what FusedLocationClient reads from it.
 */
public final class LocationRequest {
    public final int priority;
    public final long intervalMillis;
    public final float minUpdateDistanceMeters;

    public LocationRequest(int priority, long intervalMillis, long minUpdateIntervalMillis,
                           long maxUpdateDelayMillis, long durationMillis, long expireAtMillis,
                           int maxUpdates, float minUpdateDistanceMeters, boolean waitForAccurateLocation,
                           long maxUpdateAgeMillis, int granularity, int throttleBehavior,
                           boolean bypass, WorkSource workSource, Object impersonatedUser) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
        this.minUpdateDistanceMeters = minUpdateDistanceMeters;
    }
}
