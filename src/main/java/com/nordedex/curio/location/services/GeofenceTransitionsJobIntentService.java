/*
 * Runs geofence handling as background work: enqueueWork queues the intent under one fixed job id,
 * and onHandleWork later passes it to GeofencesResultHelper with the service as context.
 */
package com.nordedex.curio.location.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.nordedex.curio.location.helpers.GeofencesResultHelper;

public class GeofenceTransitionsJobIntentService extends JobIntentService {
    private static final int JOB_ID = 573;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GeofenceTransitionsJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        GeofencesResultHelper helper = new GeofencesResultHelper(this);
        helper.handlerPedingIntentFromGeofences(intent);
    }
}
