/*
 * Turns geofence transition broadcasts into user notifications, with at most one notification per
 * geofence every ten minutes. An incoming intent is parsed into a GeofencingEvent. Errors and exit
 * transitions are only logged. For each entered geofence, the stored SimpleGeofence is loaded into
 * mSimpleGeofence and showNotification reads it. After a notification is posted, the record is
 * saved back to SimpleGeofenceStore with the new time. The constructor creates the notification
 * channel on Android O and later, so the builder's channel id is valid before anything is posted.
 */
package com.nordedex.curio.location.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.SplashActivity;
import com.nordedex.curio.answers.CurioEventsFabric;
import com.nordedex.curio.model.SimpleGeofence;
import com.nordedex.util.SimpleGeofenceStore;

import java.util.Date;

public class GeofencesResultHelper {
    private static final String TAG = GeofencesResultHelper.class.getSimpleName();
    /**
     * 60 * 1000 * 10 = 600000 ms. A fence notified at t = 1,000,000 stays silent until the clock
     * passes 1,600,000.
     */
    private static final long NOTIFICATION_THRESHOLD_IN_TEN_MINUTES = (60 * 1000) * 10;  // 10 minutes

    private static final String PRIMARY_CHANNEL = "default";

    private final Context mContext;
    private NotificationManager mNotificationManager;
    /**
     * Set by whenEnterGeofence and then read by showNotification and canSendNotification, so those
     * two must only run after it is assigned.
     */
    private SimpleGeofence mSimpleGeofence;

    public GeofencesResultHelper(final Context context) {
        this.mContext = context;
        configureNotificationChannelWhenAndroidOreo();
    }

    private void configureNotificationChannelWhenAndroidOreo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel  = new NotificationChannel(
                    PRIMARY_CHANNEL,
                    mContext.getString(R.string.NOTIFICAION_CHANNEL_DEFAULT),
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(notificationChannel);
        }
    }

    private NotificationManager getNotificationManager() {
        // The manager is looked up once and then cached. The constructor's channel setup and later
        // notify calls share the same instance.
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    private Notification.Builder getNotificationBuilderConfigured() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, the builder must name a channel that already exists. This is the one
            // created in the constructor.
            return new Notification.Builder(mContext, PRIMARY_CHANNEL);
        } else {
            return new Notification.Builder(mContext);
        }
    }

    private void showNotification() {
        // One timestamp serves both the throttle check and the value stored on the geofence, so
        // the saved time matches the one just compared.
        long didNotificationAt = new Date().getTime();

        if (canSendNotification(didNotificationAt)) {
            // Get the PendingIntent for the notification response
            Intent intent = new Intent(mContext, SplashActivity.class);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all these
            // notifications, and each tap opens SplashActivity.
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(mContext,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            /**Builder Notification*/
            Notification.Builder notificationBuilder = getNotificationBuilderConfigured()
                    .setContentTitle(mSimpleGeofence.getNetwork())
                    .setContentText(mSimpleGeofence.getName())
                    .setSmallIcon(R.drawable.statusbar_icon)
                    .setAutoCancel(true)
                    .setContentIntent(notificationPendingIntent);

            // Issue the notification.
            getNotificationManager().notify(0, notificationBuilder.build());
            // The new time is saved only when a notification was posted, so a suppressed entry
            // does not restart the ten-minute window.
            this.mSimpleGeofence.setDidNotificationAt(didNotificationAt);
            new SimpleGeofenceStore(mContext).setGeofence(this.mSimpleGeofence);
        }
    }

    private boolean canSendNotification(long didNotificationAt) {
        // A stored value of -1 makes the difference about the current epoch time, far above
        // 600000, so a fence that has never notified always passes.
        return (didNotificationAt - mSimpleGeofence.getDidNotificationAt()) > NOTIFICATION_THRESHOLD_IN_TEN_MINUTES;
    }


    /**
     * Respond to ACTION_GEOFENCE_TRANSITION events by showing notifications.
     * @see {@link Geofence.GEOFENCE_TRANSITION_ENTER}
     * @param intent Geofence
     */
    public void handlerPedingIntentFromGeofences(final Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // On error the failure is logged and reported, and no geofence in the event is processed.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(mContext, geofencingEvent.getErrorCode());
            Log.i(TAG, errorMessage);
            CurioEventsFabric.handlerStatesGeofences("GeofencingEvent", errorMessage);
            return;
        }

        final int geofenceTransition = geofencingEvent.getGeofenceTransition();

        for (int i=0; i < geofencingEvent.getTriggeringGeofences().size(); i++) {
            final String geofence_id = geofencingEvent.getTriggeringGeofences().get(i).getRequestId();

            // The event carries one transition type for all its geofences. So in one event, either
            // every geofence goes through the enter path or every one is only logged as an exit.
            if(Geofence.GEOFENCE_TRANSITION_ENTER == geofenceTransition) {
                Log.i(TAG, "transition enter " + geofence_id);
                whenEnterGeofence(geofence_id);
            }
            else if(Geofence.GEOFENCE_TRANSITION_EXIT == geofenceTransition) {
                Log.i(TAG, "transition exit " + geofence_id);
                CurioEventsFabric.handlerStatesGeofences("TransitionExit ", "Exite Geofences: " + geofence_id);
            }
        }
    }

    private void whenEnterGeofence(String geofence_id) {
        // Looks up the stored record by the geofence's request id. A fence with no stored record
        // is skipped without a notification.
        mSimpleGeofence = new SimpleGeofenceStore(mContext).getGeofence(geofence_id);
        if(mSimpleGeofence != null) {
            Log.i(TAG, "name: " + mSimpleGeofence.getName() + "Network: " + mSimpleGeofence.getNetwork());
            CurioEventsFabric.handlerStatesGeofences("TransitionEnter ", "Notification for: " + mSimpleGeofence.getName() + " Android Version: " + Build.VERSION.RELEASE);
            showNotification();
        }
    }
}
