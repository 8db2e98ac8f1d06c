/*
 * Tests of the geofence transition path: an intent shaped like Play services' transition intent is
 * broadcast to GeofenceReceiver. The receiver enqueues a job for
 * GeofenceTransitionsJobIntentService, whose work deliver runs by reflection with the same intent.
 * setUp resets JobIntentService's static queues and stores one geofence, which the service looks
 * up by id. The first entry posts a notification with the stored network and name and records the
 * time. A second entry right after, an exit or an error posts nothing and only logs.
 */
package com.nordedex.curio.location;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.nordedex.curio.location.helpers.GeofenceErrorMessages;
import com.nordedex.curio.location.services.GeofenceReceiver;
import com.nordedex.curio.location.services.GeofenceTransitionsJobIntentService;
import com.nordedex.curio.model.SimpleGeofence;
import com.nordedex.util.SimpleGeofenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play services reports a geofence transition; entering a stored store notifies once per ten minutes. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceEntryTest {
    /**
     * Recreated by Robolectric for every test, so the state stored in setUp starts fresh each
     * time.
     */
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // JobIntentService keeps each service's job queue (and the JobScheduler it holds) in a static map, which
        // outlives the application Robolectric makes anew for every test.
        Field queues = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private, so reflection has to open it before it can be read.
        queues.setAccessible(true);
        ((Map<?, ?>) queues.get(null)).clear();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // What the nearby-stores update stores for a store near the user.
        SimpleGeofence paulista = new SimpleGeofence();
        paulista.setId("IMD1");
        paulista.setName("Loja Paulista");
        paulista.setNetwork("Rede Curió");
        paulista.setLatitude(-23.5614);
        paulista.setLongitude(-46.6559);
        paulista.setRadius(100);
        paulista.setExpirationDuration(Geofence.NEVER_EXPIRE);
        paulista.setTransitionType(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        // With this stored value, the first entry in the first test posts its notification.
        paulista.setDidNotificationAt(-1L);
        // The stored entry is what the service matches by the request id "IMD1".
        new SimpleGeofenceStore(app).setGeofence(paulista);
    }

    /** The intent Play services sends to the app's PendingIntent, with the extras GeofencingEvent.fromIntent reads. */
    private Intent event(int transition, int errorCode) {
        // An explicit intent with the receiver's action, as the app's PendingIntent would carry
        // it.
        Intent intent = new Intent(app, GeofenceReceiver.class).setAction(GeofenceReceiver.ACTION);
        // An error event carries only the error code, which GeofencingEvent reads as an error; no
        // transition or geofence list is added.
        if (errorCode != -1) {
            intent.putExtra("gms_error_code", errorCode);
            return intent;
        }
        // Same request id and region as the stored geofence, so the service can match the event to
        // it.
        Geofence geofence = new Geofence.Builder().setRequestId("IMD1").setCircularRegion(-23.5614, -46.6559, 100)
                .setTransitionTypes(transition).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // Play services sends each triggering geofence as marshalled parcel bytes in a list, so
        // the geofence is written to a parcel, marshalled and then recycled.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        return intent;
    }

    /** Broadcasts the event, then plays the job scheduler: runs the queued job's work in its service. */
    private void deliver(Intent intent) throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clears jobs left by an earlier deliver, so get(0) below is this event's job.
        jobs.cancelAll();
        app.sendBroadcast(intent);
        // Runs the receiver, which enqueues the work.
        shadowOf(getMainLooper()).idle();
        // Throws if the receiver queued no job; the job must also target the transitions service.
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(GeofenceTransitionsJobIntentService.class.getName(), job.getService().getClassName());

        GeofenceTransitionsJobIntentService service =
                Robolectric.buildService(GeofenceTransitionsJobIntentService.class).create().get();
        // onHandleWork is protected on JobIntentService; invoking it through the base class runs
        // the service's own override directly, with no job scheduler involved.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, intent);
    }

    @Test
    public void enteringStoredStorePostsOneNotification() throws Exception {
        // Taken before delivery, so the recorded notification time must be at least this.
        long before = System.currentTimeMillis();
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, -1));

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Rede Curió", shadowOf(notification).getContentTitle());
        assertEquals("Loja Paulista", shadowOf(notification).getContentText());
        assertTrue(new SimpleGeofenceStore(app).getGeofence("IMD1").getDidNotificationAt() >= before);
    }

    @Test
    public void repeatedEntryExitAndErrorPostNothing() throws Exception {
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, -1));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // A second entry straight after the first must not notify again.
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, -1));
        deliver(event(Geofence.GEOFENCE_TRANSITION_EXIT, -1));
        // Transition 0 with an error code goes down the error path.
        deliver(event(0, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));

        assertEquals(0, notifications.size());
        // The service logs the same message GeofenceErrorMessages builds for this code.
        String message = GeofenceErrorMessages.getErrorString(app, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
        assertTrue(ShadowLog.getLogsForTag("GeofencesResultHelper").stream().anyMatch(l -> l.msg.equals(message)));
        assertTrue(ShadowLog.getLogsForTag("GeofencesResultHelper").stream().anyMatch(l -> l.msg.equals("transition exit IMD1")));
    }
}
