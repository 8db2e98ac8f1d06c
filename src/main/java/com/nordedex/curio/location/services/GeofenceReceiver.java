/*
 * Receives geofence broadcasts and passes each intent to
 * GeofencesResultHelper.handlerPedingIntentFromGeofences. On older Android the receiver calls it
 * directly; on Android O and later the intent goes through GeofenceTransitionsJobIntentService.
 */
package com.nordedex.curio.location.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.nordedex.curio.location.helpers.GeofencesResultHelper;

public class GeofenceReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.nordedex.curio.services.ACTION_RECEIVE_GEOFENCE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(GeofenceReceiver.class.getSimpleName(), "onReceive BroadcastReceiver - GeofenceReceiver");

        // From API 26 the intent is queued as JobIntentService work, which runs on a background
        // thread instead of inside this onReceive callback.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            GeofenceTransitionsJobIntentService.enqueueWork(context, intent);
        }else{
            GeofencesResultHelper helper = new GeofencesResultHelper(context);
            helper.handlerPedingIntentFromGeofences(intent);
        }
    }
}
