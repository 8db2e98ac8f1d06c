package com.nordedex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordedex.curio.model.SimpleGeofence;

import static com.nordedex.curio.location.helpers.Constants.INVALID_FLOAT_VALUE;
import static com.nordedex.curio.location.helpers.Constants.INVALID_INT_VALUE;
import static com.nordedex.curio.location.helpers.Constants.INVALID_LONG_VALUE;
import static com.nordedex.curio.location.helpers.Constants.KEY_DIDNOTIFICATIONAT;
import static com.nordedex.curio.location.helpers.Constants.KEY_EXPIRATION_DURATION;
import static com.nordedex.curio.location.helpers.Constants.KEY_LATITUDE;
import static com.nordedex.curio.location.helpers.Constants.KEY_LONGITUDE;
import static com.nordedex.curio.location.helpers.Constants.KEY_NAME;
import static com.nordedex.curio.location.helpers.Constants.KEY_NETWORK;
import static com.nordedex.curio.location.helpers.Constants.KEY_RADIUS;
import static com.nordedex.curio.location.helpers.Constants.KEY_TRANSITION_TYPE;

/**
 * Keeps SimpleGeofences in SharedPreferences, one key per field and geofence id.
 */
public class SimpleGeofenceStore {
    private static final String SHARED_PREFERENCES = "SimpleGeofenceStore";

    private final SharedPreferences mPrefs;

    public SimpleGeofenceStore(Context context) {
        mPrefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The stored geofence with this id, or null when any of its fields is missing.
     */
    public SimpleGeofence getGeofence(String id) {
        String name = mPrefs.getString(getKey(id, KEY_NAME), null);
        String network = mPrefs.getString(getKey(id, KEY_NETWORK), null);
        // Coordinates are kept as the bits of the double, so they come back exactly.
        double latitude = Double.longBitsToDouble(mPrefs.getLong(getKey(id, KEY_LATITUDE), Double.doubleToLongBits(INVALID_FLOAT_VALUE)));
        double longitude = Double.longBitsToDouble(mPrefs.getLong(getKey(id, KEY_LONGITUDE), Double.doubleToLongBits(INVALID_FLOAT_VALUE)));
        float radius = mPrefs.getFloat(getKey(id, KEY_RADIUS), INVALID_FLOAT_VALUE);
        long expirationDuration = mPrefs.getLong(getKey(id, KEY_EXPIRATION_DURATION), INVALID_LONG_VALUE);
        int transitionType = mPrefs.getInt(getKey(id, KEY_TRANSITION_TYPE), INVALID_INT_VALUE);
        long didNotificationAt = mPrefs.getLong(getKey(id, KEY_DIDNOTIFICATIONAT), INVALID_LONG_VALUE);

        if (name == null || network == null || latitude == INVALID_FLOAT_VALUE || longitude == INVALID_FLOAT_VALUE
                || radius == INVALID_FLOAT_VALUE || expirationDuration == INVALID_LONG_VALUE
                || transitionType == INVALID_INT_VALUE || didNotificationAt == INVALID_LONG_VALUE) {
            return null;
        }

        SimpleGeofence geofence = new SimpleGeofence();
        geofence.setId(id);
        geofence.setName(name);
        geofence.setNetwork(network);
        geofence.setLatitude(latitude);
        geofence.setLongitude(longitude);
        geofence.setRadius(radius);
        geofence.setExpirationDuration(expirationDuration);
        geofence.setTransitionType(transitionType);
        geofence.setDidNotificationAt(didNotificationAt);
        return geofence;
    }

    /**
     * Stores the geofence under its id, replacing what was stored for it.
     */
    public void setGeofence(SimpleGeofence geofence) {
        String id = geofence.getId();
        mPrefs.edit()
                .putString(getKey(id, KEY_NAME), geofence.getName())
                .putString(getKey(id, KEY_NETWORK), geofence.getNetwork())
                .putLong(getKey(id, KEY_LATITUDE), Double.doubleToLongBits(geofence.getLatitude()))
                .putLong(getKey(id, KEY_LONGITUDE), Double.doubleToLongBits(geofence.getLongitude()))
                .putFloat(getKey(id, KEY_RADIUS), geofence.getRadius())
                .putLong(getKey(id, KEY_EXPIRATION_DURATION), geofence.getExpirationDuration())
                .putInt(getKey(id, KEY_TRANSITION_TYPE), geofence.getTransitionType())
                .putLong(getKey(id, KEY_DIDNOTIFICATIONAT), geofence.getDidNotificationAt())
                .apply();
    }

    private String getKey(String id, String fieldKey) {
        return fieldKey + "_" + id;
    }
}
