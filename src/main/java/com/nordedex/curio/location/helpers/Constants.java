/*
 * Holds shared constants for the geofence helpers: sentinel values of -999 for float, int and long
 * fields that have no valid value, and extras keys. Each key is built by adding a field suffix to
 * one shared prefix, so every key stays distinct within the same namespace.
 */
package com.nordedex.curio.location.helpers;

/**
 * Constants used by the geofence helpers.
 */
public final class Constants {
    static public final float INVALID_FLOAT_VALUE = -999.f;
    static public final int INVALID_INT_VALUE = -999;
    static public final long INVALID_LONG_VALUE = -999l;

    /**Keys*/
    public final static String KEY_PREFIX = "com.nordedex.curio.services.KEY";
    public final static String KEY_ID = KEY_PREFIX + "_ID";
    public final static String KEY_NAME = KEY_PREFIX + "_NAME";
    public final static String KEY_NETWORK = KEY_PREFIX + "_NETWORK";
    public final static String KEY_LATITUDE = KEY_PREFIX + "_LATITUDE";
    public final static String KEY_LONGITUDE = KEY_PREFIX + "_LONGITUDE";
    public final static String KEY_RADIUS = KEY_PREFIX + "_RADIUS";
    public final static String KEY_EXPIRATION_DURATION = KEY_PREFIX + "_EXPIRATION_DURATION";
    public final static String KEY_TRANSITION_TYPE = KEY_PREFIX + "_TRANSITION_TYPE";
    /**It Used to determine if have to disparate notification*/
    public final static String KEY_DIDNOTIFICATIONAT = KEY_PREFIX + "_DIDNOTIFICATIONAT";

    private Constants() {}
}
