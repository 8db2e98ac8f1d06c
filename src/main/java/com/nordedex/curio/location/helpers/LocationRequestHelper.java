package com.nordedex.curio.location.helpers;

/**
 * FASTEST_UPDATE_INTERVAL and MAX_WAIT_TIME derive from UPDATE_INTERVAL: 10000 / 2 = 5000 and
 * 10000 * 3 = 30000. Changing UPDATE_INTERVAL moves both.
 */
public class LocationRequestHelper {
    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL = 10000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    public static final long FASTEST_UPDATE_INTERVAL = UPDATE_INTERVAL / 2;

    /**
     * The max wait time for batched location updates.
     */
    public static final long MAX_WAIT_TIME = UPDATE_INTERVAL * 3;

    /**
     * displacement. Unit is meter.
     */
    public static final float MIN_DISPLACEMENT_BETWEEN_LOCATION = 1000;
}
