/*
 * Registers nearby stores as geofences around the most recent location. createGeofences first
 * checks fine-location permission and takes the last element of the location list. It then asks
 * CurioApi for nearby stores, passing this object as the Volley response listener. onResponse
 * reads the response's "Data" array into Store objects and saves a SimpleGeofence for each one in
 * SimpleGeofenceStore. It then registers all of them with the GeofencingClient, with a broadcast
 * PendingIntent aimed at GeofenceReceiver. Success and failure of that registration are reported
 * through CurioEventsFabric.
 */
package com.nordedex.curio.location.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.volley.Response;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.nordedex.curio.answers.CurioEventsFabric;
import com.nordedex.curio.location.services.GeofenceReceiver;
import com.nordedex.curio.model.SimpleGeofence;
import com.nordedex.curio.model.Store;
import com.nordedex.util.CurioApi;
import com.nordedex.util.SimpleGeofenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationResultHelper implements Response.Listener<JSONObject> {
    private final String TAG = LocationResultHelper.class.getSimpleName();
    private List<Location> mLocations;
    private Context mContext;

    public LocationResultHelper(final Context context, final List<Location> locations) {
        this.mContext = context;
        this.mLocations = locations;
    }

    public void createGeofences() {
        // Without the fine-location permission, nothing is requested and no geofences change.
        if(permissionGranted())
        {
            // A null or empty location list gives null here, and then no request is sent.
            final Location lastLocation = getLastLocation();
            Log.i(TAG, "getLastLocation");
            if(lastLocation != null) {
                new CurioApi(mContext).getNearbyStores(lastLocation.getLatitude(), lastLocation.getLongitude(), this);
                Log.i("createGeofences", "getNearbyStores init");
            }
        }
    }

    private boolean permissionGranted() {
        return ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public Location getLastLocation() {
        Location lastLocation = null;
        if(mLocations != null && !mLocations.isEmpty()) {
            // Takes the last element as the newest location. For a batch [a, b, c], c is used.
            lastLocation = mLocations.get(mLocations.size()-1);
        }

        return lastLocation;
    }

    /**
     * Deserializes the "Data" array of the given response into objects of the given class.
     *
     * @param jsonObject Response containing the "Data" array
     * @return Deserialized objects
     */
    private <T> ArrayList<T> deserializeArray(JSONObject jsonObject, Class<T> clazz) {
        JSONArray jsonArray;
        final ArrayList<T> objects = new ArrayList<>();

        try {
            // getJSONArray throws JSONException when "Data" is missing or not an array. Then the
            // catch below returns the list still empty.
            jsonArray = jsonObject.getJSONArray("Data");

            if (jsonArray != null) {
                final Gson gson = new Gson();

                T obj;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is sent through its own JSON string to Gson. If element 2 of 5
                    // is not an object, the exception stops the loop and only elements 0 and 1 are
                    // returned.
                    obj = gson.fromJson(jsonArray.getJSONObject(i).toString(), clazz);
                    objects.add(obj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return objects;
    }

    @Override
    public void onResponse(final JSONObject response) {
        Log.i(TAG, "getNearbyStores onResponse");
        final List<Store> arrayStore = deserializeArray(response, Store.class);

        if(arrayStore != null && !arrayStore.isEmpty()) {
            SimpleGeofenceStore sharedPreferenceGeofence = new SimpleGeofenceStore(mContext);
            SimpleGeofence simpleGeofence;
            Geofence geofenceItem;
            final ArrayList<Geofence> geofences = new ArrayList<>();

            for (Store store : arrayStore) {
                simpleGeofence = new SimpleGeofence();
                // The "IMD" prefix on StoreId forms the id saved in the store and passed to
                // toGeofence.
                simpleGeofence.setId("IMD" + store.StoreId);
                simpleGeofence.setName(store.Name);
                simpleGeofence.setNetwork(store.StoreChainName);
                simpleGeofence.setLatitude(store.Latitude);
                simpleGeofence.setLongitude(store.Longitude);
                simpleGeofence.setRadius(store.Radius);
                simpleGeofence.setExpirationDuration(Geofence.NEVER_EXPIRE);
                // Both enter and exit are watched. The result helper notifies only on enter and
                // only logs exits.
                simpleGeofence.setTransitionType(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                // -1 marks the fence as never notified, so the ten-minute throttle lets its first
                // entry through. The saved record also starts with this value whenever the stores
                // are registered again.
                simpleGeofence.setDidNotificationAt(-1L);

                // Each record is saved before registration, so a later transition can find its
                // name and network even if registration fails.
                sharedPreferenceGeofence.setGeofence(simpleGeofence);
                geofenceItem = simpleGeofence.toGeofence();
                geofences.add(geofenceItem);
            }
            configureAllStoreWithGeofences(geofences);
        }
    }

    private void configureAllStoreWithGeofences(final List<Geofence> geofences) {
        // An empty list skips the call to the geofencing client, which needs at least one
        // geofence.
        if(!geofences.isEmpty()) {
            Log.i(TAG, "Not EMPTY");
            LocationServices.getGeofencingClient(mContext).addGeofences(getGeofencingRequest(geofences), getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            CurioEventsFabric.sendResultListenerForGeofences(true, "Tudo certo para Android: "  + Build.VERSION.RELEASE);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                            CurioEventsFabric.sendResultListenerForGeofences(false, "Falha para Android: "  + Build.VERSION.RELEASE + " " + e.getMessage());
                        }
                    });
        }
        Log.i(TAG, "configureAllStoreWithGeofences");
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest(final List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes the service fire an enter event at once for any fence the
        // device is already inside when the fences are added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofences);

        // Return a GeofencingRequest.
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(mContext, GeofenceReceiver.class);

        intent.setAction(GeofenceReceiver.ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, so
        // every registration sends its transitions to the same GeofenceReceiver action.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
