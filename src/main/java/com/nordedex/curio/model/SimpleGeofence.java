package com.nordedex.curio.model;

import com.google.android.gms.location.Geofence;

/**
 * A store's geofence as kept in SimpleGeofenceStore: the Play services geofence data plus the
 * store's name, its chain (network) and when its last notification was shown.
 */
public class SimpleGeofence {
    private String id;
    private String name;
    private String network;
    private double latitude;
    private double longitude;
    private float radius;
    private long expirationDuration;
    private int transitionType;
    private long didNotificationAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public void setExpirationDuration(long expirationDuration) {
        this.expirationDuration = expirationDuration;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    public long getDidNotificationAt() {
        return didNotificationAt;
    }

    public void setDidNotificationAt(long didNotificationAt) {
        this.didNotificationAt = didNotificationAt;
    }

    /**
     * The Play services geofence, with this id as its request id.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expirationDuration)
                .build();
    }
}
