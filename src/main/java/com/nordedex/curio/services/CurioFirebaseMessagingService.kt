/*
 * Receives Firebase Cloud Messaging events: a new token is only logged, and each incoming message
 * is logged and, when it carries a notification body, shown as a system notification.
 * sendNotification builds that notification so that tapping it opens MainActivity on its ads
 * fragment. On Android O and later it registers the notification channel before posting, because a
 * notification whose channel is not registered is not shown there.
 */
package com.nordedex.curio.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.nordedex.curio.R
import com.nordedex.curio.activities.MainActivity

class CurioFirebaseMessagingService:FirebaseMessagingService(){

    /**
     * The token is only written to the log; nothing here stores or sends it anywhere.
     */
    override fun onNewToken(token: String?) {
        Log.d(javaClass.name, "Refreshed token: " + token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // Both remoteMessage and its sender are forced non-null, so a null in either throws before
        // any other handling.
        Log.d(javaClass.name, "From: " + remoteMessage!!.from!!)

        // Check if message contains a data payload.
        if (remoteMessage.data.size > 0) {
            Log.d(javaClass.name, "Message data payload: " + remoteMessage.data)
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(javaClass.name, "Message Notification Body: " + remoteMessage.notification!!.body)
        }

        // Data-only messages carry no notification body to show.
        val body = remoteMessage.notification?.body
        if (body != null) {
            sendNotification(body)
        }
    }

    fun sendNotification(messageBody:String){
        // The extra tells MainActivity which fragment to show; CLEAR_TOP closes any activities
        // above an existing MainActivity in the task instead of stacking another copy.
        var intent = Intent(applicationContext, MainActivity::class.java)
        intent.putExtra(MainActivity.FRAGMENT_PARAM, MainActivity.ADS_FRAGMENT_PARAM)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this pending intent be sent only once, so the tap action works a
        // single time.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)

        // The builder and the channel created below share this id, so on Oreo and later the
        // notification is shown only while the two match.
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val color = ContextCompat.getColor(this,R.color.purpleFadeCurio)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.curio_ic_notification)
                .setColor(color)
                .setContentTitle(getString(R.string.default_notification_channel_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered before notify on every message, because on Oreo and later
            // a notification that names an unregistered channel is not displayed.
            val channel = NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // With the fixed id 0, each new message replaces the notification already shown instead of
        // adding another one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }



}
