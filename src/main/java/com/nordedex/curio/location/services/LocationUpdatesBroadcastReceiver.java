/*
 * Receives batched location updates and turns them into geofences. Intents whose action is
 * ACTION_PROCESS_UPDATES and that carry a LocationResult have their locations passed to a new
 * LocationResultHelper, which is then asked to create geofences.
 */
package com.nordedex.curio.location.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;
import com.nordedex.curio.location.helpers.LocationResultHelper;

import java.util.List;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_PROCESS_UPDATES =
            "com.nordedex.curio.PROCESS_UPDATES";
    private final static String TAG = LocationUpdatesBroadcastReceiver.class.getSimpleName();



    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        // Null intents and intents with any other action are ignored without logging.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                Log.i(TAG, "EQUALS");
                // extractResult yields null when the intent carries no location result, so such
                // broadcasts are dropped.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    List<Location> locations = result.getLocations();
                    Log.i(TAG,"Total:: "+locations.size());
                    LocationResultHelper helper = new LocationResultHelper(context, result.getLocations());
                    helper.createGeofences();

                }
            }
        }
    }

}
