/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * reads a title, a body and an update flag from the data payload, and lets the notification
 * payload's title and body override them. It then hands the result to sendNotification.
 * sendNotification picks the tap target: the app's store page for updates, and NotiActivity
 * otherwise. It makes sure the channel exists on Android O and later, then posts the notification.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.noti

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.elvaren.base.util.log.Logger
import com.lorrivex.camera.for_.xiaomi.mi11.R

class AppFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        Logger.e("Oskar messageReceived")

        remoteMessage?.let {

            var notificationTitle = ""
            var notificationMessage = ""
            var notificationTimeStamp: Long = 0
            var notificationUpdate = false

            //Check if the message contains data
            if (remoteMessage.data.isNotEmpty()) {

                // Only the key's presence counts, so a value of "false" or an empty string still
                // marks the message as an update.
                if(remoteMessage.data["isUpdate"] != null){
                    notificationUpdate = true
                }
                notificationTitle = (remoteMessage.data["title"] ?: "") as String
                notificationMessage = (remoteMessage.data["body"] ?: "") as String
                // A missing timestamp falls back to "0", while a value that is not a decimal
                // number makes toLong throw NumberFormatException.
                notificationTimeStamp = (remoteMessage.data["timestamp"] ?: "0").toLong()
            }

            //check if the message contains notification
            remoteMessage.notification?.let {
                // Notification payload fields win over the data fields read above, and a null
                // title or body keeps the data value. For example, data title "A" with
                // notification title "B" gives "B".
                it.title?.let { title -> notificationTitle = title }
                it.body?.let { body -> notificationMessage = body }
            }

            // If the message has neither payload, both strings stay empty and a notification with
            // no title or text is still posted.
            sendNotification(notificationUpdate,notificationTitle, notificationMessage)
        }
    }

    private fun sendNotification(notificationUpdate:Boolean,notificationTitle: String, notificationMessage: String) {
        Logger.log("felix sendNotification $notificationTitle / $notificationMessage")
        // This is fixed at 0, so with FLAG_UPDATE_CURRENT, notifications that share a target reuse
        // one PendingIntent, which is updated in place.
        val requestCode = 0

        //intent to open specific page
        val intent = if(notificationUpdate){
            // 마켓 인텐트 생성
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$packageName")
            }
        }else{
            Intent(this, NotiActivity::class.java).apply {
                //flag to clear history
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }

        //create pendingIntent
        val pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val channelId = "candy_default_noti"

        //sound uri for default notification
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_noti)
            .setContentTitle(notificationTitle)
            .setContentText(notificationMessage)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        //create notification channel for android O and above version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing. On O and later, this
            // importance decides how prominent the notification is, not the builder's
            // PRIORITY_MAX.
            val channel = NotificationChannel(channelId, "Default", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        // The id is the current time in milliseconds truncated to Int, so notifications posted at
        // different moments normally stack instead of replacing each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }

}
