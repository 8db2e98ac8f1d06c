/*
 * Tests of the location-update receiver: a LocationResult batch is broadcast to
 * LocationUpdatesBroadcastReceiver as the app's PendingIntent would deliver it. With location
 * permission and the process-updates action, the stores near the batch's last location are saved
 * in SimpleGeofenceStore and handed on for geofencing. A wrong action, a missing result or a
 * missing permission leads to no lookup and no stored geofence. Completion is read from log lines,
 * since the work ends after the broadcast.
 */
package com.nordedex.curio.location;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.location.services.LocationUpdatesBroadcastReceiver;
import com.nordedex.curio.model.SimpleGeofence;
import com.nordedex.util.SimpleGeofenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A batch of locations from Play services becomes geofences of the stores near the last one. */
@RunWith(RobolectricTestRunner.class)
public class NearbyStoresTest {
    private Application app;

    @Before
    public void setUp() {
        // Prepares the shared fixture services before the application is taken.
        Fixtures.services();
        app = RuntimeEnvironment.getApplication();
    }

    private static Location at(double latitude, double longitude) {
        // The provider name is just a label; only the coordinates matter here.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Plays Play services: the batch goes to the receiver as SplashActivity's PendingIntent sends it. */
    private void sendBatch(String action, boolean withResult) {
        // An explicit intent to the receiver with the given action, so other actions can be tried
        // too.
        Intent intent = new Intent(app, LocationUpdatesBroadcastReceiver.class).setAction(action);
        if (withResult) {
            // The extra LocationResult.extractResult reads.
            intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                    LocationResult.create(Arrays.asList(at(-22.97, -43.18), at(-23.5600, -46.6570))));
        }
        app.sendBroadcast(intent);
        // Runs the receiver's onReceive on the main looper.
        shadowOf(getMainLooper()).idle();
    }

    private static boolean logged(String message) {
        // Searches the logs of every tag, not just one.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void locationBatchStoresNearbyStoresAsGeofences() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sendBatch(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES, true);

        SimpleGeofenceStore store = new SimpleGeofenceStore(app);
        // Waits for the log line of the geofence setup, after which the store has been filled.
        Fixtures.waitFor(() -> logged("configureAllStoreWithGeofences"));
        SimpleGeofence paulista = store.getGeofence("IMD1");
        assertEquals("Loja Paulista", paulista.getName());
        assertEquals("Rede Curió", paulista.getNetwork());
        assertEquals(-23.5614, paulista.getLatitude(), 1e-9);
        assertEquals(-46.6559, paulista.getLongitude(), 1e-9);
        assertEquals(100f, paulista.getRadius(), 0f);
        assertEquals(Geofence.NEVER_EXPIRE, paulista.getExpirationDuration());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, paulista.getTransitionType());
        // A new store is saved with -1 as its last notification time.
        assertEquals(-1L, paulista.getDidNotificationAt());
        assertEquals("Mercado Bom Preço", store.getGeofence("IMD3").getNetwork());
        // Only the last location counts: the Rio store near the first one is out of reach.
        assertNull(store.getGeofence("IMD4"));
        // The request was handed to the geofencing client, which returned (its answer needs Play services).
        assertTrue(logged("Not EMPTY"));
    }

    @Test
    public void otherActionNoResultOrNoPermissionAskNothing() {
        // Permission has not been granted yet, so this batch must ask nothing.
        sendBatch(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission granted, but the action does not match.
        sendBatch("com.nordedex.curio.OTHER", true);
        // Right action, but no location result in the intent.
        sendBatch(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES, false);

        // The receiver ran and logged, yet none of the three batches started a nearby-stores
        // lookup or stored a geofence.
        assertTrue(logged("EQUALS"));
        assertFalse(logged("getNearbyStores init"));
        assertNull(new SimpleGeofenceStore(app).getGeofence("IMD1"));
    }
}
