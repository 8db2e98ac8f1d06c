package com.nordedex.curio.location.helpers;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Texts for the geofencing error codes.
 */
public class GeofenceErrorMessages {

    private GeofenceErrorMessages() {}

    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence indisponível: a localização está desativada ou o serviço não está disponível.";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Geofences demais registradas pelo aplicativo.";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "PendingIntents demais registrados para geofences.";
            default:
                return "Erro desconhecido de geofence: " + errorCode;
        }
    }
}
